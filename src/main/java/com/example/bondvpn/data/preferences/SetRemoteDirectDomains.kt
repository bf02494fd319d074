package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRemoteDirectDomains(preferences: MutablePreferences, domains: Set<String>) {
    // Same normalization as bypass domains: blanks dropped, normalized duplicates merged.
    preferences[AppPreferences.REMOTE_DIRECT_DOMAINS] = domains
        .map { AppPreferences.normalizeDomain(it) }
        .filter { it.isNotBlank() }
        .toSet()
}
