package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.example.bondvpn.data.model.AdsConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdsConfigFlow(
    private val upstream: Flow<Preferences>
) : Flow<AdsConfig> {
    override suspend fun collect(collector: FlowCollector<AdsConfig>) {
        // Collection is cold: each collector restarts upstream and gets one AdsConfig per
        // snapshot.
        upstream.collect(AdsConfigFlowCollector(collector))
    }
}
