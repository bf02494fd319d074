package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBypassDomains(preferences: MutablePreferences, domains: Set<String>) {
    // Entries that normalize to blank are dropped; normalized duplicates collapse to one.
    preferences[AppPreferences.BYPASS_DOMAINS] = domains
        .map { AppPreferences.normalizeDomain(it) }
        .filter { it.isNotBlank() }
        .toSet()
}
