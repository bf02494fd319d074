// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common), written from the app's callers
// (YandexBottomBanner, YandexAdsManager): initialization, the ad request and the error and impression types. No ad
// service is reached; results are posted to the main thread as the SDK delivers them.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /** Reports completion on the main thread; there is nothing to set up here. */
    fun initialize(context: Context, listener: InitializationListener) {
        postToMain { listener.onInitializationCompleted() }
    }
}

fun interface InitializationListener {
    fun onInitializationCompleted()
}

class AdRequest private constructor(internal val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequest = AdRequest(adUnitId)
    }
}

class AdRequestError(val description: String)

class AdError(val description: String)

interface ImpressionData

/** Delivers an SDK callback on the main thread, as the SDK does. */
internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** An ad unit id has the form R-M-<digits>-<digits>, or names a demo unit (demo-banner-yandex, ...). */
internal fun isValidAdUnitId(adUnitId: String): Boolean = Regex("R-M-\\d+-\\d+|demo-[a-z]+(-[a-z]+)*").matches(adUnitId)

/** The no-fill answer for a request whose ad unit id is blank or invalid. */
internal fun noFill(request: AdRequest): AdRequestError = AdRequestError("No fill: invalid ad unit id '${request.adUnitId}'")
