package com.example.bondvpn.vpn

import com.example.bondvpn.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first

internal suspend fun loadRemoteBypassDomains(preferences: AppPreferences): Set<String> {
    // Suspends until the flow emits, then returns that first set only.
    return preferences.remoteDirectDomainsFlow.first()
}
