package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Local bypass lists and the routing mode are left as they are.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearRemoteRoutingRulesEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.REMOTE_DIRECT_APPS] = emptySet()
    prefs[AppPreferences.REMOTE_DIRECT_DOMAINS] = emptySet()
    prefs[AppPreferences.REMOTE_SOCIAL_ALLOWED_APPS] = emptySet()
}
