package com.example.bondvpn.vpn

import com.example.bondvpn.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first

internal suspend fun loadLocalBypassDomains(preferences: AppPreferences): Set<String> {
    // Reads only the current set once; later changes are ignored here.
    return preferences.bypassDomainsFlow.first()
}
