package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing key starts an empty set; re-adding a domain changes nothing.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun addBypassDomainEdit(clean: String): suspend (MutablePreferences) -> Unit = { prefs ->
    val current = prefs[AppPreferences.BYPASS_DOMAINS].orEmpty()
    prefs[AppPreferences.BYPASS_DOMAINS] = current + clean
}
