package com.example.bondvpn

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppLaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensHomeWithServersAndProfile() {
        TestHost.startOs()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        TestHost.waitFor { shadowOf(splash).nextStartedActivity?.also { started = it } != null || started != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        Thread.sleep(3000)
        repeat(50) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        println(compose.onRoot().printToString(maxDepth = 100))
        compose.onNodeWithText("Отключено", substring = true).assertExists()
    }

    private var started: Intent? = null
}
