package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears the local and remote routing lists and sets mode NORMAL, storing empty sets rather than
 * removing keys.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearAllRoutingSettingsEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.BYPASS_PACKAGES] = emptySet()
    prefs[AppPreferences.BYPASS_DOMAINS] = emptySet()
    prefs[AppPreferences.SOCIAL_ALLOWED_PACKAGES] = emptySet()

    prefs[AppPreferences.REMOTE_DIRECT_APPS] = emptySet()
    prefs[AppPreferences.REMOTE_DIRECT_DOMAINS] = emptySet()
    prefs[AppPreferences.REMOTE_SOCIAL_ALLOWED_APPS] = emptySet()

    prefs[AppPreferences.ROUTING_MODE] = "NORMAL"
}
