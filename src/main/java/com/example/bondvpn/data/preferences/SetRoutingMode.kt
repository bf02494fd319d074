package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bondvpn.data.model.VpnRoutingMode

internal suspend fun setRoutingMode(preferences: MutablePreferences, mode: VpnRoutingMode) {
    // Stored by enum name; renaming a constant changes the persisted value.
    preferences[AppPreferences.ROUTING_MODE] = mode.name
}
