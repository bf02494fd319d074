package com.example.bondvpn

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.ads.AdMobManager
import com.example.bondvpn.ads.YandexAdsManager
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private enum class AdPlacement {
        CONNECT,
        DISCONNECT
    }

    private lateinit var viewModel: HomeViewModel
    private lateinit var appPreferences: AppPreferences
    lateinit var adMobManager: AdMobManager
    lateinit var yandexAdsManager: YandexAdsManager

    private var vpnStartPending = false
    private var isAdFlowRunning = false

    private fun runAfterInterstitialAd(
        placement: AdPlacement,
        action: () -> Unit
    ) {
        // A second request while an ad is showing is dropped, not queued, so a repeated tap cannot
        // run the action twice.
        if (isAdFlowRunning) {
            Log.d("BondAds", "Ad flow is already running: $placement")
            return
        }

        isAdFlowRunning = true

        var continued = false

        // Runs the action at most once, whichever way the ad flow ends.
        fun continueOnce() {
            if (continued) return

            continued = true
            // The flag is cleared before the action runs, so the action may start another ad flow,
            // and it is cleared even if the action throws.
            isAdFlowRunning = false

            runCatching {
                action()
            }.onFailure { error ->
                if (placement == AdPlacement.CONNECT) {
                    // A failed connect must not leave a start marked pending, or the status would
                    // stay stuck.
                    vpnStartPending = false
                    viewModel.setVpnStatus("Не удалось подключиться")
                }

                Log.e("BondAds", "Action after ad failed: $placement", error)
            }
        }

        // A missing profile state counts as no subscription.
        val hasActiveSubscription = viewModel.state.profileState?.subscriptionActive ?: false

        // The provider is trimmed and lowercased before matching; any other value skips ads and
        // runs the action at once.
        when (val provider = adsConfig.provider.trim().lowercase()) {
            "admob" -> {
                // onFinished goes through continueOnce, so a repeated callback from a manager
                // cannot rerun the action.
                adMobManager.showIfAllowed(
                    config = adsConfig,
                    placement = when (placement) {
                        AdPlacement.CONNECT -> AdMobManager.Placement.CONNECT
                        AdPlacement.DISCONNECT -> AdMobManager.Placement.DISCONNECT
                    },
                    hasActiveSubscription = hasActiveSubscription,
                    onFinished = ::continueOnce
                )
            }

            "yandex" -> {
                yandexAdsManager.showIfAllowed(
                    config = adsConfig,
                    placement = when (placement) {
                        AdPlacement.CONNECT -> YandexAdsManager.Placement.CONNECT
                        AdPlacement.DISCONNECT -> YandexAdsManager.Placement.DISCONNECT
                    },
                    hasActiveSubscription = hasActiveSubscription,
                    onFinished = ::continueOnce
                )
            }

            else -> {
                Log.d("BondAds", "Ads skipped, provider=$provider")
                continueOnce()
            }
        }
    }


    private fun updateBypassPackage(packageName: String, enabled: Boolean) {
        // Routing mode is reset to NORMAL and the list is saved before the changes are applied, so
        // the applied setup sees the new list.
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)

            if (enabled) {
                appPreferences.addBypassPackage(packageName)
            } else {
                appPreferences.removeBypassPackage(packageName)
            }

            applySplitTunnelingChanges()
        }
    }

    private fun clearBypassPackages() {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.clearBypassPackages()
            applySplitTunnelingChanges()
        }
    }

    private fun addBypassDomain(domain: String) {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.addBypassDomain(domain)
            applySplitTunnelingChanges()
        }
    }

    private fun removeBypassDomain(domain: String) {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.removeBypassDomain(domain)
            applySplitTunnelingChanges()
        }
    }

    companion object
}
