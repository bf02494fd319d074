package com.example.bondvpn.ads

import android.util.Log

/**
 * Records the Yandex banner registration each time its inputs change (the activity runs it from a
 * LaunchedEffect keyed on them). annotatedAdUnitId is non-null only when the banner is shown, so a
 * null id logs the banner as not registered, with the flags that decided it.
 */
fun logYandexBannerRegistration(
    annotatedAdUnitId: String?,
    enabled: Boolean,
    showBanner: Boolean,
    premiumEnabled: Boolean,
) {
    if (annotatedAdUnitId != null) {
        Log.i("BondBanner", "Yandex banner registered: adUnitId=$annotatedAdUnitId, premium=$premiumEnabled")
    } else {
        Log.i(
            "BondBanner",
            "Yandex banner not registered: enabled=$enabled, showBanner=$showBanner, premium=$premiumEnabled",
        )
    }
}
