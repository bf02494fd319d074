/*
 * Writes one info line under the BondBanner tag that shows the computed banner visibility next to
 * the activity's current ads config and the profile's subscription flag, so each decision can be
 * checked against its inputs.
 */
package com.example.bondvpn

import android.util.Log
import com.example.bondvpn.viewmodel.HomeUiState

/**
 * Logs the inputs that decide whether the banner is shown.
 */
internal class BannerGateLogger(
    private val canDisplayBanner: Boolean,
    private val activity: MainActivity,
    private val state: HomeUiState,
) {
    fun log() {
        // premium prints null when profileState is absent.
        Log.i(
            "BondBanner",
            "Banner visibility gate: visible=$canDisplayBanner, " +
                "enabled=${activity.adsConfig.enabled}, showBanner=${activity.adsConfig.showBanner}, " +
                "bannerProvider=${activity.adsConfig.bannerProvider}, bannerId=${activity.adsConfig.bannerAdUnitId}, " +
                "premium=${state.profileState?.subscriptionActive}, showForPremium=${activity.adsConfig.showForPremium}",
        )
    }
}
