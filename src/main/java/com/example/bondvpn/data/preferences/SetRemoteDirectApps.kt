package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRemoteDirectApps(preferences: MutablePreferences, packages: Set<String>) {
    // Same normalization as bypass packages: blanks dropped, normalized duplicates merged.
    preferences[AppPreferences.REMOTE_DIRECT_APPS] = packages
        .map { AppPreferences.normalizePackage(it) }
        .filter { it.isNotBlank() }
        .toSet()
}
