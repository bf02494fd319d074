package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets routing back to NORMAL and clears the social allow-list together.
 */
internal fun resetRouting(preferences: MutablePreferences) {
    preferences[AppPreferences.ROUTING_MODE] = "NORMAL"
    preferences[AppPreferences.SOCIAL_ALLOWED_PACKAGES] = emptySet()
}
