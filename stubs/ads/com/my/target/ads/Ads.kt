// Stand-in for the myTarget SDK (com.my.target.ads), written from the app's callers (VkAdsManager, VkBottomBanner):
// a load answers on the main thread with an ad, or with a no-fill when the slot id is not positive; a shown
// interstitial reports displayed, then closed; a banner view reports loaded. No ad service is reached and the banner
// draws nothing. A destroyed banner reports nothing more.
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.my.target.common.models.AdLoadingError
import com.my.target.common.models.IAdLoadingError

/** Delivers an SDK callback on the main thread, as the SDK does. */
private fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

private fun noFill(slotId: Int): IAdLoadingError = AdLoadingError("No fill: invalid slot id $slotId")

/** Each answer goes to the listener set when it arrives. A shown ad cannot be shown again. */
class InterstitialAd(private val slotId: Int, context: Context) {
    interface InterstitialAdListener2 {
        fun onLoad(interstitialAd: InterstitialAd)

        fun onNoAd(reason: IAdLoadingError, interstitialAd: InterstitialAd)

        fun onDisplay(interstitialAd: InterstitialAd) {}

        fun onFailedToShow(interstitialAd: InterstitialAd) {}

        fun onClose(interstitialAd: InterstitialAd) {}
    }

    private var listener: InterstitialAdListener2? = null
    private var loaded = false
    private var displayed = false
    private var closed = false

    fun setListener2(listener: InterstitialAdListener2?) {
        this.listener = listener
    }

    fun load() {
        postToMain {
            if (slotId > 0) {
                loaded = true
                listener?.onLoad(this)
            } else {
                listener?.onNoAd(noFill(slotId), this)
            }
        }
    }

    fun show() {
        if (!loaded || displayed) {
            postToMain { listener?.onFailedToShow(this) }
            return
        }
        displayed = true
        postToMain { listener?.onDisplay(this) }
        postToMain { close() }
    }

    /** Closes a displayed ad; an ad not on screen has nothing to close. */
    fun dismiss() {
        if (displayed) close()
    }

    private fun close() {
        if (closed) return
        closed = true
        listener?.onClose(this)
    }
}

class MyTargetView(context: Context) : View(context) {
    enum class AdSize {
        ADSIZE_320x50
    }

    interface MyTargetViewListener {
        fun onLoad(myTargetView: MyTargetView)

        fun onClick(myTargetView: MyTargetView)

        fun onShow(myTargetView: MyTargetView)

        fun onNoAd(reason: IAdLoadingError, myTargetView: MyTargetView)
    }

    var slotId: Int = 0
    var adSize: AdSize = AdSize.ADSIZE_320x50
    var listener: MyTargetViewListener? = null
    private var destroyed = false

    fun load() {
        postToMain {
            if (destroyed) return@postToMain
            if (slotId > 0) {
                listener?.onLoad(this)
            } else {
                listener?.onNoAd(noFill(slotId), this)
            }
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
    }
}
