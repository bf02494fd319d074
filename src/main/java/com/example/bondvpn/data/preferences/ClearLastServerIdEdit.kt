package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes the key outright, so later reads see null, not a default.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearLastServerIdEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.remove(AppPreferences.LAST_SERVER_ID)
}
