package com.example.bondvpn.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.example.bondvpn.data.model.AdsConfig
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Yandex counterpart of AdMobManager: one interstitial for provider "yandex", preloaded from
 * interstitialAdUnitId and shown before connect or disconnect within the day cap and the minimum gap
 * (own counters in bond_yandex_ads_prefs).
 */
class YandexAdsManager(private val activity: Activity) {
    enum class Placement {
        CONNECT,
        DISCONNECT
    }

    companion object {
        private const val TAG = "BondYandexAds"
        private const val PREFS_NAME = "bond_yandex_ads_prefs"
        private const val KEY_LAST_AD_TIME_MS = "last_ad_time_ms"
        private const val KEY_AD_DATE = "ad_date"
        private const val KEY_AD_COUNT = "ad_count"
    }

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var interstitialAd: InterstitialAd? = null
    private var adLoader: InterstitialAdLoader? = null
    private var currentAdUnitId: String = ""
    private var released = false

    init {
        MobileAds.initialize(activity) {
            Log.d(TAG, "Yandex MobileAds initialized")
        }
    }

    fun refreshConfig(config: AdsConfig) {
        if (!config.enabled || !config.provider.equals("yandex", ignoreCase = true)) {
            clearAdState()
            return
        }

        val adUnitId = config.interstitialAdUnitId.trim()
        if (adUnitId.isBlank()) {
            clearAdState()
            Log.w(TAG, "Interstitial ad unit id is blank")
            return
        }

        // A new unit id drops the cached ad and the load in flight, so a load for the new id can
        // start at once.
        if (currentAdUnitId != adUnitId) {
            clearAdState()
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
        // Runs onFinished on the UI thread at most once, whichever callback or error path ends the
        // flow. Its exceptions are logged, not rethrown.
        var callbackCalled = false
        fun completeOnce() {
            if (callbackCalled) return
            callbackCalled = true
            activity.runOnUiThread {
                runCatching { onFinished() }
                    .onFailure { Log.e(TAG, "Ad continuation failed", it) }
            }
        }

        val enabledForPlacement = when (placement) {
            Placement.CONNECT -> config.showOnConnect
            Placement.DISCONNECT -> config.showOnDisconnect
        }
        if (!config.enabled ||
            !config.provider.equals("yandex", ignoreCase = true) ||
            config.interstitialAdUnitId.isBlank() ||
            (hasActiveSubscription && !config.showForPremium) ||
            !enabledForPlacement
        ) {
            completeOnce()
            return false
        }

        if (!canShowByRateLimit(config)) {
            Log.d(TAG, "Ad blocked by rate limit")
            completeOnce()
            return false
        }

        val ad = interstitialAd
        if (ad == null) {
            Log.d(TAG, "Interstitial is not loaded yet; continue without ad")
            loadInterstitialIfNeeded(config)
            completeOnce()
            return false
        }

        // Cleared before showing so one loaded ad is never shown twice.
        interstitialAd = null

        ad.setAdEventListener(object : InterstitialAdEventListener {
            override fun onAdShown() {
                // Only an ad that actually appears uses up the daily quota.
                markShown()
                Log.d(TAG, "Interstitial showed: $placement")
            }

            override fun onAdFailedToShow(adError: AdError) {
                Log.w(TAG, "Interstitial failed to show: ${adError.description}")
                loadInterstitialIfNeeded(config)
                completeOnce()
            }

            override fun onAdDismissed() {
                Log.d(TAG, "Interstitial dismissed")
                loadInterstitialIfNeeded(config)
                completeOnce()
            }

            override fun onAdClicked() {
                Log.d(TAG, "Interstitial clicked")
            }

            override fun onAdImpression(impressionData: ImpressionData?) {
                Log.d(TAG, "Interstitial impression")
            }
        })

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

    fun release() {
        released = true
        clearAdState()
    }

    private fun loadInterstitialIfNeeded(config: AdsConfig) {
        if (released || !config.enabled) return
        if (!config.provider.equals("yandex", ignoreCase = true)) return

        val adUnitId = config.interstitialAdUnitId.trim()
        if (adUnitId.isBlank()) return
        // Only one load runs at a time, and nothing new is loaded while an ad is still held.
        if (interstitialAd != null || adLoader != null) return

        currentAdUnitId = adUnitId
        // One loader per request: clearAdState() detaches it, so an answer for an old unit id is
        // dropped.
        val loader = InterstitialAdLoader(activity)
        adLoader = loader
        loader.setAdLoadListener(object : InterstitialAdLoadListener {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                if (adLoader !== loader) return
                adLoader = null
                this@YandexAdsManager.interstitialAd = interstitialAd
                Log.d(TAG, "Interstitial loaded")
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                if (adLoader !== loader) return
                adLoader = null
                Log.w(TAG, "Interstitial failed to load: ${error.description}")
            }
        })
        loader.loadAd(AdRequest.Builder(adUnitId).build())
    }

    private fun canShowByRateLimit(config: AdsConfig): Boolean {
        resetDailyCounterIfNeeded()

        // A limit of 0 or less blocks every ad.
        val maxAds = config.maxAdsPerDay.coerceAtLeast(0)
        if (maxAds <= 0) return false
        if (prefs.getInt(KEY_AD_COUNT, 0) >= maxAds) return false

        // The gap is never below 30 seconds; with no ad recorded yet only the daily count applies.
        val minSeconds = config.minSecondsBetweenAds.coerceAtLeast(30)
        val lastAdTime = prefs.getLong(KEY_LAST_AD_TIME_MS, 0L)
        if (lastAdTime <= 0L) return true

        val elapsedSeconds = (System.currentTimeMillis() - lastAdTime) / 1000L
        return elapsedSeconds >= minSeconds
    }

    private fun markShown() {
        resetDailyCounterIfNeeded()

        prefs.edit()
            .putLong(KEY_LAST_AD_TIME_MS, System.currentTimeMillis())
            .putString(KEY_AD_DATE, todayKey())
            .putInt(KEY_AD_COUNT, prefs.getInt(KEY_AD_COUNT, 0) + 1)
            .apply()
    }

    private fun resetDailyCounterIfNeeded() {
        // The count restarts at zero on a new local day.
        val today = todayKey()
        if (prefs.getString(KEY_AD_DATE, "") != today) {
            prefs.edit()
                .putString(KEY_AD_DATE, today)
                .putInt(KEY_AD_COUNT, 0)
                .apply()
        }
    }

    private fun todayKey(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    private fun clearAdState() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
        adLoader?.setAdLoadListener(null)
        adLoader = null
        currentAdUnitId = ""
    }
}
