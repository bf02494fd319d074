package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores an empty set instead of removing the key.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearBypassPackagesEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.BYPASS_PACKAGES] = emptySet()
}
