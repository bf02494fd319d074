package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores an empty set, so the key stays present.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearBypassDomainsEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.BYPASS_DOMAINS] = emptySet()
}
