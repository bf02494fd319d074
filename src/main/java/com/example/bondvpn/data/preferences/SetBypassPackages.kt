package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBypassPackages(preferences: MutablePreferences, packages: Set<String>) {
    // Blank-after-normalization packages are dropped; duplicates merge after normalization.
    preferences[AppPreferences.BYPASS_PACKAGES] = packages
        .map { AppPreferences.normalizePackage(it) }
        .filter { it.isNotBlank() }
        .toSet()
}
