package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.example.bondvpn.data.model.AdsConfig
import kotlinx.coroutines.flow.FlowCollector

class AdsConfigFlowCollector(
    private val collector: FlowCollector<AdsConfig>
) : FlowCollector<Preferences> {
    /**
     * Every absent key falls back to a default, so an empty store yields ads disabled, provider
     * admob, 180 seconds between ads and at most 10 per day.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            AdsConfig(
                enabled = value[AppPreferences.ADS_ENABLED] ?: false,
                provider = value[AppPreferences.ADS_PROVIDER] ?: "admob",
                showForPremium = value[AppPreferences.ADS_SHOW_FOR_PREMIUM] ?: false,
                showOnConnect = value[AppPreferences.ADS_SHOW_ON_CONNECT] ?: false,
                showOnDisconnect = value[AppPreferences.ADS_SHOW_ON_DISCONNECT] ?: false,
                interstitialAdUnitId = value[AppPreferences.ADS_INTERSTITIAL_AD_UNIT_ID] ?: "",
                bannerAdUnitId = value[AppPreferences.ADS_BANNER_AD_UNIT_ID] ?: "",
                showBanner = value[AppPreferences.ADS_SHOW_BANNER] ?: false,
                bannerProvider = value[AppPreferences.ADS_BANNER_PROVIDER] ?: "",
                vkBannerSlotId = value[AppPreferences.ADS_VK_BANNER_SLOT_ID] ?: "",
                vkInterstitialSlotId = value[AppPreferences.ADS_VK_INTERSTITIAL_SLOT_ID] ?: "",
                minSecondsBetweenAds = value[AppPreferences.ADS_MIN_SECONDS_BETWEEN_ADS] ?: 180,
                maxAdsPerDay = value[AppPreferences.ADS_MAX_ADS_PER_DAY] ?: 10,
                // Only read the premium flag when it was explicitly stored
                premiumEnabled = if (value[AppPreferences.ADS_PREMIUM_ENABLED_PRESENT] == true) {
                    // Still null if the presence flag is set but the value key is missing.
                    value[AppPreferences.ADS_PREMIUM_ENABLED]
                } else {
                    // Null means never set, which is kept distinct from a stored false.
                    null
                },
                updatedAt = value[AppPreferences.ADS_UPDATED_AT] ?: ""
            )
        )
    }
}
