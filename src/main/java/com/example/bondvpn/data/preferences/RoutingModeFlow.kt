package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.example.bondvpn.data.model.VpnRoutingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoutingModeFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences
) : Flow<VpnRoutingMode> {
    override suspend fun collect(collector: FlowCollector<VpnRoutingMode>) {
        // Each collection wraps the caller in a new collector, so every Preferences snapshot
        // produces exactly one routing mode.
        upstream.collect(RoutingModeFlowCollector(collector, preferences))
    }
}
