/*
 * Loads and shows one interstitial ad at a time for an Activity. refreshConfig chooses the slot
 * and starts a background load. showIfAllowed checks the placement, premium and frequency rules,
 * shows the preloaded ad if one is ready, and calls the continuation at most once. The daily count
 * and last-shown time are kept in SharedPreferences, so the limits apply across instances. The
 * loading and loaded fields each hold at most one ad, and listeners compare identity so they
 * ignore ads abandoned by reset. release is final because nothing clears the released flag.
 */
package com.example.bondvpn.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.bondvpn.data.model.AdsConfig
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VkAdsManager(
    private val activity: Activity
) {
    enum class Placement {
        CONNECT,
        DISCONNECT
    }

    /**
     * The keys "date", "count" and "last_shown" in this store hold the frequency state that
     * withinLimits reads and markShown writes.
     */
    private val preferences: SharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val telemetry = AdTelemetry(activity.applicationContext)

    /**
     * Null means ads are inactive, and preload returns without requesting anything.
     */
    private var currentSlot: Int? = null
    private var loaded: InterstitialAd? = null
    /**
     * This is the request still in flight. preload starts nothing while this or loaded is set.
     */
    private var loading: InterstitialAd? = null
    private var released = false

    fun refreshConfig(config: AdsConfig) {
        // Text that is not numeric, or a value of zero or below, becomes null. For example, "abc"
        // or "0" turns ads off.
        val slot = config.vkInterstitialSlotId.toIntOrNull()?.takeIf { it > 0 }
        val active = config.enabled && config.provider.equals("vk", ignoreCase = true) && slot != null
        if (!active) {
            reset()
            return
        }
        // A new slot drops any ad from the old one. The same slot keeps the ready ad, so repeated
        // refreshes do not reload it.
        if (slot != currentSlot) {
            reset()
            currentSlot = slot
        }
        preload()
    }

    /**
     * Locale.US keeps the digits stable for string comparison. The device time zone means the day
     * rolls over at local midnight.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun shownToday(): Int {
        val date = preferences.getString("date", "") ?: ""
        // A count stored on an earlier day reads as zero, so the daily limit resets without any
        // cleanup.
        return if (date == today()) preferences.getInt("count", 0) else 0
    }

    private fun withinLimits(config: AdsConfig): Boolean {
        // A maxAdsPerDay of zero or less blocks every ad.
        val dailyLimitOk = config.maxAdsPerDay > 0 && shownToday() < config.maxAdsPerDay
        val lastShown = preferences.getLong("last_shown", 0L)
        // The gap is at least 30 seconds even if the config asks for less. A setting of 10 gives
        // 30000 ms. With no stored time (0), the first ad passes.
        val secondsOk = System.currentTimeMillis() - lastShown >= config.minSecondsBetweenAds.coerceAtLeast(30) * 1_000L
        return dailyLimitOk && secondsOk
    }

    private fun markShown() {
        val date = today()
        // The count is read before writing, so on a new day it restarts at 1.
        val previous = shownToday()
        preferences.edit()
            .putString("date", date)
            .putInt("count", previous + 1)
            .putLong("last_shown", System.currentTimeMillis())
            .apply()
    }

    /**
     * Shows a real VK interstitial when it is already preloaded. If the ad is not
     * ready, the VPN continuation is not delayed and a new request is started for
     * the user's next action.
     */
    fun showIfAllowed(
        config: AdsConfig,
        placement: Placement,
        isPremium: Boolean,
        onFinished: () -> Unit
    ): Boolean {
        // The continuation can be reached from several listener callbacks and the catch block, and
        // this flag makes only the first call run it.
        var finished = false
        fun continueOnce() {
            if (finished) return
            finished = true
            // onFinished runs on the UI thread, and an exception it throws is logged instead of
            // escaping into the ad callbacks.
            activity.runOnUiThread {
                try {
                    onFinished()
                } catch (error: Throwable) {
                    Log.e(TAG, "Continuation failed", error)
                }
            }
        }

        val enabledForPlacement = when (placement) {
            Placement.CONNECT -> config.showOnConnect
            Placement.DISCONNECT -> config.showOnDisconnect
        }
        // Premium users see ads only when showForPremium is set.
        val eligible = config.enabled &&
            config.provider.equals("vk", ignoreCase = true) &&
            enabledForPlacement &&
            (config.showForPremium || !isPremium) &&
            withinLimits(config)
        if (!eligible) {
            continueOnce()
            return false
        }

        // If no ad is ready, the user is never made to wait. A request starts for a later action.
        val ad = loaded
        if (ad == null) {
            preload()
            Log.d(TAG, "Interstitial not ready; continuing VPN without delay")
            telemetry.send("ad_not_ready", "vk", placement.name.lowercase(Locale.ROOT))
            continueOnce()
            return false
        }
        // loaded is cleared before showing so the same ad cannot be shown twice, and so preload
        // can fetch a replacement.
        loaded = null
        // This replaces the loading listener set in preload. These callbacks drive the
        // continuation.
        ad.setListener2(object : InterstitialAd.InterstitialAdListener2 {
            override fun onNoAd(reason: IAdLoadingError, interstitialAd: InterstitialAd) {
                Log.w(TAG, "Interstitial unavailable: ${reason.message}")
                preload()
                continueOnce()
            }

            override fun onDisplay(interstitialAd: InterstitialAd) {
                // Only an actual display counts toward the limits. A failed show does not.
                markShown()
                telemetry.send(
                    "ad_shown",
                    "vk",
                    placement.name.lowercase(Locale.ROOT),
                    isPremium = isPremium
                )
                Log.i(TAG, "VK interstitial displayed")
            }

            override fun onFailedToShow(interstitialAd: InterstitialAd) {
                Log.w(TAG, "VK interstitial failed to show")
                telemetry.send("ad_show_failed", "vk", placement.name.lowercase(Locale.ROOT), isPremium = isPremium)
                preload()
                continueOnce()
            }

            override fun onClose(interstitialAd: InterstitialAd) {
                telemetry.send("ad_dismissed", "vk", placement.name.lowercase(Locale.ROOT), isPremium = isPremium)
                preload()
                continueOnce()
            }

            override fun onLoad(interstitialAd: InterstitialAd) = Unit
        })
        // true means the ad was shown. The continuation comes later from onClose, onFailedToShow
        // or onNoAd.
        return try {
            ad.show()
            true
        } catch (error: Throwable) {
            Log.e(TAG, "VK interstitial show exception", error)
            preload()
            continueOnce()
            false
        }
    }

    private fun preload() {
        if (released || loaded != null || loading != null) return
        val slot = currentSlot ?: return
        val ad = InterstitialAd(slot, activity)
        loading = ad
        ad.setListener2(object : InterstitialAd.InterstitialAdListener2 {
            override fun onLoad(interstitialAd: InterstitialAd) {
                // A mismatch means reset dropped this request, for example after a slot change, so
                // the result is discarded.
                if (released || loading !== interstitialAd) return
                loading = null
                loaded = interstitialAd
                Log.i(TAG, "VK interstitial loaded, slot=$slot")
                telemetry.send("ad_loaded", "vk")
            }

            override fun onNoAd(reason: IAdLoadingError, interstitialAd: InterstitialAd) {
                // On no fill, this clears loading so the next refreshConfig or show attempt can
                // retry.
                if (loading !== interstitialAd) return
                loading = null
                Log.w(TAG, "VK interstitial no fill: ${reason.message}")
                telemetry.send("ad_load_failed", "vk", errorMessage = reason.message)
            }
        })
        telemetry.send("ad_load_request", "vk")
        try {
            ad.load()
        } catch (error: Throwable) {
            // loading is cleared so a later preload can start a new request.
            if (loading === ad) loading = null
            Log.e(TAG, "VK interstitial load exception", error)
        }
    }

    /**
     * The in-flight request is forgotten rather than cancelled, and its callbacks then fail the
     * identity check. A ready ad is dismissed.
     */
    private fun reset() {
        loading = null
        loaded?.dismiss()
        loaded = null
        currentSlot = null
    }

    fun release() {
        released = true
        reset()
        telemetry.release()
    }

    companion object {
        private const val TAG = "BondVkAds"
        private const val PREFS = "bond_vk_ads_prefs"
    }
}
