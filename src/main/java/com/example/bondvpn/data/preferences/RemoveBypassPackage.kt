package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun removeBypassPackage(preferences: MutablePreferences, clean: String) {
    // A missing key reads as empty; removing an absent package changes nothing.
    val current = preferences[AppPreferences.BYPASS_PACKAGES].orEmpty()
    preferences[AppPreferences.BYPASS_PACKAGES] = current - clean
}
