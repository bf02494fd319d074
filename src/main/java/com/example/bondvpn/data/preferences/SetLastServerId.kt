package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores any Int exactly as given, with no range check.
 */
internal fun setLastServerId(preferences: MutablePreferences, serverId: Int) {
    preferences[AppPreferences.LAST_SERVER_ID] = serverId
}
