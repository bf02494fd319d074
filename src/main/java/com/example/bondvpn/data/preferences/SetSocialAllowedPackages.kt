package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSocialAllowedPackages(preferences: MutablePreferences, packages: Set<String>) {
    // Replaces the whole set; entries blank after normalizing are never stored.
    preferences[AppPreferences.SOCIAL_ALLOWED_PACKAGES] =
        packages.map(AppPreferences.Companion::normalizePackage).filter(String::isNotBlank).toSet()
}
