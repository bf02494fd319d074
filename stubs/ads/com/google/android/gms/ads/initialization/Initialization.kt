// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization): the listener MobileAds.initialize
// reports to, written from the app's caller (AdMobManager).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
