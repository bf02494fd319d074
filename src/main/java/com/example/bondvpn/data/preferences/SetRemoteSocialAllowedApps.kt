package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setRemoteSocialAllowedApps(preferences: MutablePreferences, packages: Set<String>) {
    // Replaces the stored set; blank normalized entries are dropped, duplicates merged.
    preferences[AppPreferences.REMOTE_SOCIAL_ALLOWED_APPS] =
        packages.map(AppPreferences.Companion::normalizePackage).filter(String::isNotBlank).toSet()
}
