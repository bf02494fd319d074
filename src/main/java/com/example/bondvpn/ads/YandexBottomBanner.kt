/*
 * Places a Yandex sticky banner, sized to the current screen width, above the navigation bar. One
 * remembered block keyed on ad unit and width creates the view, configures it and requests an ad.
 * A disposal effect destroys it, and a keyed AndroidView hosts it; a blank ad unit or a setup
 * failure leaves nothing shown.
 */
package com.example.bondvpn.ads

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

@Composable
fun YandexBottomBanner(adUnitId: String) {
    // A blank id, including one of only whitespace, is logged and nothing is shown.
    if (adUnitId.isBlank()) {
        Log.w(TAG, "Banner is not requested: adUnitId is empty")
        return
    }

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Coerced so the size call never gets zero or a negative width; a reported 0 becomes 1.
    val widthDp = configuration.screenWidthDp.coerceAtLeast(1)

    // A width change, such as rotation from 360 to 780 dp, changes the key, so a new view is built
    // and a new ad requested, and the effect below destroys the old view.
    val adView = remember(adUnitId, widthDp) {
        runCatching {
                BannerAdView(context).apply {
                    val adSize = BannerAdSize.stickySize(
                    context = context,
                    widthDp = widthDp,
                )
                this.setAdSize(adSize)
                setBannerAdEventListener(
                    object : BannerAdEventListener {
                        override fun onAdLoaded() {
                            Log.i(TAG, "Yandex banner loaded successfully")
                        }

                        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                            Log.w(
                                TAG,
                                "Yandex banner failed to load: ${adRequestError.description} [$adRequestError]",
                            )
                        }

                        override fun onAdClicked() {
                            Log.d(TAG, "Yandex banner clicked")
                        }

                        override fun onImpression(impressionData: ImpressionData?) {
                            Log.i(TAG, "Yandex banner impression")
                        }
                        },
                    )
                    Log.i(TAG, "Yandex banner load requested: widthDp=$widthDp")
                    // The request is sent during creation, so it runs once per remembered view and
                    // not on each recomposition.
                    loadAd(AdRequest.Builder(adUnitId).build())
                }
            }.onFailure { error ->
                Log.e(TAG, "Yandex banner initialization failed", error)
            }.getOrNull()
    } ?: return

    DisposableEffect(adView) {
        onDispose {
            adView.destroy()
        }
    }

    // The navigation bar padding keeps the banner above the system navigation bar.
    // AndroidView runs its factory once, so a rebuilt view gets a new AndroidView under its key.
    key(adView) {
        AndroidView(
            factory = { adView },
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        )
    }
}

private const val TAG = "BondBanner"
