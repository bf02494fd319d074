// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from the app's callers (AdMobManager):
// initialization, the ad request and the error and full-screen callback types. No ad service is reached; results are
// posted to the main thread as the SDK delivers them.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /** Reports completion on the main thread; there is nothing to set up here. */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        postToMain { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** Delivers an SDK callback on the main thread, as the SDK does. */
internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** An ad unit id has the form ca-app-pub-<publisher digits>/<unit digits>. */
internal fun isValidAdUnitId(adUnitId: String): Boolean = Regex("ca-app-pub-\\d+/\\d+").matches(adUnitId)
