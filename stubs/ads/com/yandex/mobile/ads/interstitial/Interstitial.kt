// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial), written from the app's caller
// (YandexAdsManager): a load answers on the main thread with an ad, or with a no-fill when the ad unit id is blank or
// invalid; a shown ad reports shown, then dismissed. An ad shows once; a second show reports a failure.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.isValidAdUnitId
import com.yandex.mobile.ads.common.noFill
import com.yandex.mobile.ads.common.postToMain

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)

    fun onAdFailedToLoad(error: AdRequestError)
}

/** The answer goes to the listener set when it arrives, so clearing the listener drops a load in flight. */
class InterstitialAdLoader(context: Context) {
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(listener: InterstitialAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(adRequest: AdRequest) {
        postToMain {
            if (isValidAdUnitId(adRequest.adUnitId)) {
                listener?.onAdLoaded(InterstitialAd())
            } else {
                listener?.onAdFailedToLoad(noFill(adRequest))
            }
        }
    }
}

interface InterstitialAdEventListener {
    fun onAdShown()

    fun onAdFailedToShow(adError: AdError)

    fun onAdDismissed()

    fun onAdClicked()

    fun onAdImpression(impressionData: ImpressionData?)
}

class InterstitialAd internal constructor() {
    private var listener: InterstitialAdEventListener? = null
    private var shown = false

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        if (shown) {
            postToMain { listener?.onAdFailedToShow(AdError("The ad has already been shown.")) }
            return
        }
        shown = true
        postToMain { listener?.onAdShown() }
        postToMain { listener?.onAdDismissed() }
    }
}
