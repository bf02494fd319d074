// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.interstitial), written from the app's caller
// (AdMobManager): a load answers on the main thread with an ad, or with a no-fill when the ad unit id is blank or
// invalid; a shown ad reports shown, then dismissed. An ad shows once; a second show reports a failure.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.isValidAdUnitId
import com.google.android.gms.ads.postToMain

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        if (shown) {
            postToMain {
                callback?.onAdFailedToShowFullScreenContent(AdError("The ad has already been shown."))
            }
            return
        }
        shown = true
        postToMain { callback?.onAdShowedFullScreenContent() }
        postToMain { callback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            postToMain {
                if (isValidAdUnitId(adUnitId)) {
                    loadCallback.onAdLoaded(InterstitialAd(adUnitId))
                } else {
                    loadCallback.onAdFailedToLoad(LoadAdError("No fill: invalid ad unit id '$adUnitId'"))
                }
            }
        }
    }
}

open class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
