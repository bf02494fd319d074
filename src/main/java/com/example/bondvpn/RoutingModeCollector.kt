package com.example.bondvpn

import com.example.bondvpn.data.model.VpnRoutingMode

internal class RoutingModeCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<VpnRoutingMode> {
    override suspend fun emit(value: VpnRoutingMode) {
        // Every emitted mode is passed straight to the activity's routingMode.
        activity.routingMode = value
    }
}
