package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Remote direct and social lists are kept; only the local lists and the mode reset.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearLocalRoutingSettingsEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.BYPASS_PACKAGES] = emptySet()
    prefs[AppPreferences.BYPASS_DOMAINS] = emptySet()
    prefs[AppPreferences.SOCIAL_ALLOWED_PACKAGES] = emptySet()
    prefs[AppPreferences.ROUTING_MODE] = "NORMAL"
}
