/*
 * Loads and shows AdMob interstitial ads according to an AdsConfig, limited by a per-day count and
 * a minimum gap stored in SharedPreferences. refreshConfig and preload start a load. showIfAllowed
 * checks the config, then the rate limit, then whether an ad is ready, and either shows the ad or
 * calls onFinished at once. At most one ad is held at a time, tied to the unit id it was loaded
 * for, and every show attempt starts loading the next one. The count and time are recorded only
 * when the SDK reports that the ad is on screen.
 */
package com.example.bondvpn.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.example.bondvpn.data.model.AdsConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdMobManager(private val activity: Activity) {
    enum class Placement {
        CONNECT,
        DISCONNECT
    }

    companion object {
        private const val TAG = "BondAds"
        private const val PREFS_NAME = "bond_ads_prefs"
        private const val KEY_LAST_AD_TIME_MS = "last_ad_time_ms"
        private const val KEY_AD_DATE = "ad_date"
        private const val KEY_AD_COUNT = "ad_count"
    }

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var interstitialAd: InterstitialAd? = null
    private var isLoading = false
    /**
     * This is the unit id of the held or loading ad. Load callbacks compare it with their own id
     * to drop results for a unit that has since changed.
     */
    private var currentAdUnitId: String = ""

    init {
        MobileAds.initialize(activity) {
            Log.d(TAG, "MobileAds initialized")
        }
    }

    fun refreshConfig(config: AdsConfig) {
        if (!config.enabled) {
            clearAdState()
            Log.d(TAG, "Ads disabled")
            return
        }

        if (!config.provider.equals("admob", ignoreCase = true)) {
            clearAdState()
            Log.d(TAG, "AdMob is not selected: ${config.provider}")
            return
        }

        val adUnitId = config.interstitialAdUnitId.trim()
        if (adUnitId.isBlank()) {
            clearAdState()
            Log.w(TAG, "Interstitial ad unit id is blank")
            return
        }

        // A new unit id drops the held ad and frees the loading flag so a fresh load can start. An
        // unchanged id keeps any loaded or in-flight ad.
        if (currentAdUnitId != adUnitId) {
            interstitialAd = null
            isLoading = false
            currentAdUnitId = adUnitId
        }

        loadInterstitialIfNeeded(config)
    }

    fun showIfAllowed(
        config: AdsConfig,
        placement: Placement,
        hasActiveSubscription: Boolean,
        onFinished: () -> Unit
    ): Boolean {
        // This flag is shared by every return path and by the SDK callbacks, so onFinished runs
        // once even if more than one of the show, dismiss, failure or catch paths fires.
        var callbackCalled = false

        // Runs onFinished on the UI thread at most once.
        fun completeOnce() {
            if (callbackCalled) return
            callbackCalled = true
            activity.runOnUiThread {
                // An exception thrown by the continuation is logged and does not propagate out of
                // the UI-thread runnable.
                runCatching { onFinished() }
                    .onFailure { Log.e(TAG, "Ad continuation failed", it) }
            }
        }

        if (!canShowByConfig(config, placement, hasActiveSubscription)) {
            completeOnce()
            return false
        }

        if (!canShowByRateLimit(config)) {
            Log.d(TAG, "Ad blocked by rate limit")
            completeOnce()
            return false
        }

        val ad = interstitialAd
        // With no ad ready, the caller does not wait: a load starts for a later call and
        // onFinished runs straight away.
        if (ad == null) {
            Log.d(TAG, "Interstitial is not loaded yet; continue without ad")
            loadInterstitialIfNeeded(config)
            completeOnce()
            return false
        }

        // The ad is taken out before it is shown, since an interstitial is used once. This leaves
        // loadInterstitialIfNeeded free to load a replacement.
        interstitialAd = null

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                markShown()
                Log.d(TAG, "Interstitial showed: $placement")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial dismissed")
                loadInterstitialIfNeeded(config)
                completeOnce()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.w(TAG, "Interstitial failed to show: ${adError.message}")
                loadInterstitialIfNeeded(config)
                completeOnce()
            }
        }

        // The result is true only when show was called without throwing. In that case onFinished
        // waits for the dismiss or failure callback.
        return try {
            ad.show(activity)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Interstitial show crashed", t)
            loadInterstitialIfNeeded(config)
            completeOnce()
            false
        }
    }

    fun preload(config: AdsConfig) {
        loadInterstitialIfNeeded(config)
    }

    private fun loadInterstitialIfNeeded(config: AdsConfig) {
        if (!config.enabled) return
        if (!config.provider.equals("admob", ignoreCase = true)) return

        val adUnitId = config.interstitialAdUnitId.trim()
        if (adUnitId.isBlank()) return
        // Only one ad is held and only one load runs at a time, so a ready ad or a pending load
        // ends this call.
        if (interstitialAd != null || isLoading) return

        isLoading = true
        currentAdUnitId = adUnitId

        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            adUnitId,
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The unit id changed or was cleared while this load was in flight. The result
                    // is dropped so an ad from the old unit is never shown.
                    // The loading flag was reset then and now belongs to any load for the new
                    // unit, so it is left alone.
                    if (currentAdUnitId != adUnitId) {
                        Log.d(TAG, "Ignoring stale interstitial")
                        return
                    }

                    interstitialAd = ad
                    isLoading = false
                    Log.d(TAG, "Interstitial loaded")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // A failed load for an old unit leaves the new unit's ad and load alone.
                    if (currentAdUnitId != adUnitId) return
                    interstitialAd = null
                    isLoading = false
                    Log.w(TAG, "Interstitial failed to load: ${loadAdError.message}")
                }
            }
        )
    }

    private fun canShowByConfig(
        config: AdsConfig,
        placement: Placement,
        isPremium: Boolean
    ): Boolean {
        if (!config.enabled) return false
        if (!config.provider.equals("admob", ignoreCase = true)) return false
        if (config.interstitialAdUnitId.isBlank()) return false
        // isPremium carries the caller's hasActiveSubscription. Subscribers see ads only when
        // showForPremium is set.
        if (isPremium && !config.showForPremium) return false

        return when (placement) {
            Placement.CONNECT -> config.showOnConnect
            Placement.DISCONNECT -> config.showOnDisconnect
        }
    }

    private fun canShowByRateLimit(config: AdsConfig): Boolean {
        resetDailyCounterIfNeeded()

        // A negative limit counts as zero, and zero blocks every ad.
        val maxAds = config.maxAdsPerDay.coerceAtLeast(0)
        if (maxAds <= 0) return false

        val currentCount = prefs.getInt(KEY_AD_COUNT, 0)
        if (currentCount >= maxAds) return false

        // The gap is never shorter than 30 s, so a configured 10 becomes 30. If the last ad was 25
        // s ago, 25 < 30 and the ad is blocked.
        val minSeconds = config.minSecondsBetweenAds.coerceAtLeast(30)
        val lastAdTime = prefs.getLong(KEY_LAST_AD_TIME_MS, 0L)

        if (lastAdTime <= 0L) return true

        // Integer division truncates, so 29,999 ms gives 29 s, which is still under a 30 s gap.
        val elapsedSeconds = (System.currentTimeMillis() - lastAdTime) / 1000L
        return elapsedSeconds >= minSeconds
    }

    private fun markShown() {
        // Resetting first means the first ad of a new day is counted as 1, not as yesterday's
        // count plus one.
        resetDailyCounterIfNeeded()

        val nextCount = prefs.getInt(KEY_AD_COUNT, 0) + 1

        prefs.edit()
            .putLong(KEY_LAST_AD_TIME_MS, System.currentTimeMillis())
            .putString(KEY_AD_DATE, todayKey())
            .putInt(KEY_AD_COUNT, nextCount)
            .apply()
    }

    private fun resetDailyCounterIfNeeded() {
        val today = todayKey()
        val storedDate = prefs.getString(KEY_AD_DATE, "")

        // Any mismatch with today's local yyyyMMdd key, including a missing date, sets the count
        // to zero. The last ad time is kept, so the minimum gap still applies across midnight.
        if (storedDate != today) {
            prefs.edit()
                .putString(KEY_AD_DATE, today)
                .putInt(KEY_AD_COUNT, 0)
                .apply()
        }
    }

    private fun todayKey(): String {
        // Locale.US keeps the key's digits the same whatever the device locale, so stored and
        // current keys compare reliably.
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private fun clearAdState() {
        interstitialAd = null
        isLoading = false
        // The unit id is emptied as well, so a load still in flight finds a mismatch in its
        // callback and discards its result.
        currentAdUnitId = ""
    }
}
