package com.example.bondvpn

import android.util.Log
import com.example.bondvpn.data.model.AdsConfig

internal class AdsConfigCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<AdsConfig> {
    override suspend fun emit(value: AdsConfig) {
        // The activity is updated first and then logged, and the ad managers then refresh on
        // every emission.
        activity.adsConfig = value
        Log.i(
            "BondBanner",
            "Ads configuration observed: enabled=${value.enabled}, showBanner=${value.showBanner}, " +
                "provider=${value.provider}, bannerId=${value.bannerAdUnitId}, showForPremium=${value.showForPremium}",
        )
        // Each provider refreshes whichever provider the config names.
        activity.adMobManager.refreshConfig(value)
        activity.yandexAdsManager.refreshConfig(value)
        activity.vkAdsManager.refreshConfig(value)
    }
}
