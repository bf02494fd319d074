package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing key starts an empty set; re-adding a package changes nothing.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun addBypassPackageEdit(clean: String): suspend (MutablePreferences) -> Unit = { prefs ->
    val current = prefs[AppPreferences.BYPASS_PACKAGES].orEmpty()
    prefs[AppPreferences.BYPASS_PACKAGES] = current + clean
}
