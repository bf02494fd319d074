package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bondvpn.data.model.RoutingRules

/**
 * Replaces all three remote sets in one edit; entries that normalize to blank are dropped, and
 * equal normalized entries merge.
 */
internal suspend fun setRemoteRoutingRules(preferences: MutablePreferences, rules: RoutingRules) {
    preferences[AppPreferences.REMOTE_DIRECT_APPS] =
        rules.normalDirectApps.map(AppPreferences.Companion::normalizePackage).filter(String::isNotBlank).toSet()
    preferences[AppPreferences.REMOTE_DIRECT_DOMAINS] =
        rules.normalDirectDomains.map(AppPreferences.Companion::normalizeDomain).filter(String::isNotBlank).toSet()
    preferences[AppPreferences.REMOTE_SOCIAL_ALLOWED_APPS] =
        rules.socialAllowedApps.map(AppPreferences.Companion::normalizePackage).filter(String::isNotBlank).toSet()
}
