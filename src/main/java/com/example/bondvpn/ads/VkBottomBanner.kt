/*
 * Shows a myTarget 320x50 banner for a numeric slot in Compose. One view is remembered per slot.
 * An effect keyed on that view starts loading and destroys the view on disposal, and an
 * AndroidView keyed on the same instance hosts it.
 */
package com.example.bondvpn.ads

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

@Composable
fun VkBottomBanner(slotId: String) {
    // Only positive integers pass; "abc", "0" or "-5" make the composable return early and render
    // nothing, with no log.
    val parsedSlotId = slotId.toIntOrNull()?.takeIf { it > 0 } ?: return
    val context = LocalContext.current
    // Keyed on the parsed number, so "42" and "042" share one view, while a different slot builds
    // a new one and the old one is released by the effect below.
    val banner = remember(parsedSlotId) {
        MyTargetView(context).apply {
            this.slotId = parsedSlotId
            adSize = MyTargetView.AdSize.ADSIZE_320x50
            listener = object : MyTargetView.MyTargetViewListener {
                override fun onLoad(myTargetView: MyTargetView) {
                    Log.i("BondVkAds", "Banner loaded, slot=$parsedSlotId")
                }

                override fun onClick(myTargetView: MyTargetView) {
                    Log.d("BondVkAds", "Banner clicked")
                }

                override fun onShow(myTargetView: MyTargetView) {
                    Log.i("BondVkAds", "Banner impression, slot=$parsedSlotId")
                }

                override fun onNoAd(reason: IAdLoadingError, myTargetView: MyTargetView) {
                    Log.w("BondVkAds", "Banner no ad: ${reason.message}")
                }
            }
        }
    }

    // Runs once per banner instance, after it is remembered, and any exception thrown by load is
    // logged instead of escaping composition.
    DisposableEffect(banner) {
        Log.i("BondVkAds", "Requesting banner, slot=$parsedSlotId")
        runCatching {
            banner.load()
        }.onFailure { error ->
            Log.e("BondVkAds", "Banner load failed", error)
        }
        onDispose {
            banner.listener = null
            banner.destroy()
        }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The 320x50 dp frame matches ADSIZE_320x50.
        // AndroidView runs its factory once, so a banner rebuilt for a new slot gets a new
        // AndroidView under its key.
        key(banner) {
            AndroidView(
                factory = { banner },
                modifier = Modifier
                    .width(320.dp)
                    .height(50.dp)
            )
        }
    }
}
