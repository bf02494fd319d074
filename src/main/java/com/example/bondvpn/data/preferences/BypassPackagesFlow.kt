package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-subscribes upstream; unchanged sets are emitted again per snapshot.
 */
class BypassPackagesFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(BypassPackagesCollector(collector))
    }
}
