package com.example.bondvpn.premium

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.bondvpn.MainActivity
import com.example.bondvpn.SplashActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.shown
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A fresh install (TestHost's: a new, empty DataStore, ads config too) started by the launcher:
 * splash, then home once it has loaded from the backend stand-in.
 */
internal fun ComposeTestRule.freshHome(): ActivityController<MainActivity> {
    TestHost.startOs()
    val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    var next: Intent? = null
    TestHost.waitFor { next != null || shadowOf(splash).nextStartedActivity?.also { next = it } != null }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { TestHost.waitFor { shown("Нидерланды · Free") } }
}
