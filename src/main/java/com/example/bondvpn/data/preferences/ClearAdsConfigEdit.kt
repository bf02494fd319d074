package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Resets ads to fixed defaults: every display flag off, ids blank, 180 seconds between ads, 10 per
 * day. The premium keys are removed rather than set, so both read as absent.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun clearAdsConfigEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.ADS_ENABLED] = false
    prefs[AppPreferences.ADS_PROVIDER] = "admob"
    prefs[AppPreferences.ADS_SHOW_FOR_PREMIUM] = false
    prefs[AppPreferences.ADS_SHOW_ON_CONNECT] = false
    prefs[AppPreferences.ADS_SHOW_ON_DISCONNECT] = false
    prefs[AppPreferences.ADS_INTERSTITIAL_AD_UNIT_ID] = ""
    prefs[AppPreferences.ADS_BANNER_AD_UNIT_ID] = ""
    prefs[AppPreferences.ADS_SHOW_BANNER] = false
    prefs[AppPreferences.ADS_BANNER_PROVIDER] = ""
    prefs[AppPreferences.ADS_VK_BANNER_SLOT_ID] = ""
    prefs[AppPreferences.ADS_VK_INTERSTITIAL_SLOT_ID] = ""
    prefs[AppPreferences.ADS_MIN_SECONDS_BETWEEN_ADS] = 180
    prefs[AppPreferences.ADS_MAX_ADS_PER_DAY] = 10
    prefs.remove(AppPreferences.ADS_PREMIUM_ENABLED_PRESENT)
    prefs.remove(AppPreferences.ADS_PREMIUM_ENABLED)
    prefs[AppPreferences.ADS_UPDATED_AT] = ""
}
