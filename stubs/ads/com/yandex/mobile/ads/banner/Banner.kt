// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.banner), written from the app's caller
// (YandexBottomBanner): a banner view whose load reports loaded on the main thread, or a no-fill when the ad unit id is
// blank or invalid. It draws nothing; no ad service is reached. A destroyed view reports nothing more.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.isValidAdUnitId
import com.yandex.mobile.ads.common.noFill
import com.yandex.mobile.ads.common.postToMain

class BannerAdSize private constructor(val widthDp: Int, val heightDp: Int) {
    companion object {
        /** A banner as wide as the given width, of the standard 50 dp height. */
        fun stickySize(context: Context, widthDp: Int): BannerAdSize = BannerAdSize(widthDp, 50)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()

    fun onAdFailedToLoad(adRequestError: AdRequestError)

    fun onAdClicked()

    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : View(context) {
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null
    private var destroyed = false

    fun setAdSize(adSize: BannerAdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(adRequest: AdRequest) {
        postToMain {
            if (destroyed) return@postToMain
            if (isValidAdUnitId(adRequest.adUnitId)) {
                listener?.onAdLoaded()
            } else {
                listener?.onAdFailedToLoad(noFill(adRequest))
            }
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
    }
}
