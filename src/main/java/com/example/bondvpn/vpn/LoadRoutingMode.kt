package com.example.bondvpn.vpn

import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first

internal suspend fun loadRoutingMode(preferences: AppPreferences): VpnRoutingMode {
    // One snapshot of the mode; the flow is not observed further.
    return preferences.routingModeFlow.first()
}
