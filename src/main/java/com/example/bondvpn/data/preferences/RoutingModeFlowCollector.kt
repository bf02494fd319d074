package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.example.bondvpn.data.model.VpnRoutingMode
import kotlinx.coroutines.flow.FlowCollector

class RoutingModeFlowCollector(
    private val collector: FlowCollector<VpnRoutingMode>,
    private val preferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as NORMAL's name, so valueOf succeeds even when nothing was stored.
        val raw = value[AppPreferences.ROUTING_MODE] ?: VpnRoutingMode.NORMAL.name
        // Unknown stored values fall back to NORMAL
        collector.emit(runCatching { VpnRoutingMode.valueOf(raw) }.getOrDefault(VpnRoutingMode.NORMAL))
    }
}
