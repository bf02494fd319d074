package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes an empty set, so the key remains present afterwards.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearSocialAllowedPackagesEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.SOCIAL_ALLOWED_PACKAGES] = emptySet()
}
