package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bondvpn.data.model.AdsConfig

internal fun setAdsConfig(
    preferences: MutablePreferences,
    config: AdsConfig,
) {
    preferences[AppPreferences.ADS_ENABLED] = config.enabled
    // A blank or whitespace-only provider falls back to admob.
    preferences[AppPreferences.ADS_PROVIDER] = config.provider.trim().ifBlank { "admob" }
    preferences[AppPreferences.ADS_SHOW_FOR_PREMIUM] = config.showForPremium
    preferences[AppPreferences.ADS_SHOW_ON_CONNECT] = config.showOnConnect
    preferences[AppPreferences.ADS_SHOW_ON_DISCONNECT] = config.showOnDisconnect
    preferences[AppPreferences.ADS_INTERSTITIAL_AD_UNIT_ID] = config.interstitialAdUnitId.trim()
    preferences[AppPreferences.ADS_BANNER_AD_UNIT_ID] = config.bannerAdUnitId.trim()
    preferences[AppPreferences.ADS_SHOW_BANNER] = config.showBanner
    // Unlike ADS_PROVIDER, this is lowercased and has no fallback.
    preferences[AppPreferences.ADS_BANNER_PROVIDER] = config.bannerProvider.trim().lowercase()
    preferences[AppPreferences.ADS_VK_BANNER_SLOT_ID] = config.vkBannerSlotId.trim()
    preferences[AppPreferences.ADS_VK_INTERSTITIAL_SLOT_ID] = config.vkInterstitialSlotId.trim()
    // The gap is floored at 30 seconds, so 5 is stored as 30.
    preferences[AppPreferences.ADS_MIN_SECONDS_BETWEEN_ADS] = config.minSecondsBetweenAds.coerceAtLeast(30)
    // Clamped to 0..100, so 250 stores 100 and -1 stores 0.
    preferences[AppPreferences.ADS_MAX_ADS_PER_DAY] = config.maxAdsPerDay.coerceIn(0, 100)
    // Null removes both keys; the PRESENT flag separates an explicit false from unset.
    if (config.premiumEnabled == null) {
        preferences.remove(AppPreferences.ADS_PREMIUM_ENABLED_PRESENT)
        preferences.remove(AppPreferences.ADS_PREMIUM_ENABLED)
    } else {
        preferences[AppPreferences.ADS_PREMIUM_ENABLED_PRESENT] = true
        preferences[AppPreferences.ADS_PREMIUM_ENABLED] = config.premiumEnabled
    }
    preferences[AppPreferences.ADS_UPDATED_AT] = config.updatedAt.trim()
}
