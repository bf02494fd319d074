package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing key ends up stored as an empty set; an absent domain changes nothing.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun removeBypassDomainEdit(clean: String): suspend (MutablePreferences) -> Unit = { prefs ->
    val current = prefs[AppPreferences.BYPASS_DOMAINS].orEmpty()
    prefs[AppPreferences.BYPASS_DOMAINS] = current - clean
}
