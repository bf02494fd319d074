/*
 * Launches the app on a fresh install and checks the home screen's profile, server, status,
 * connect button and exclusions count.
 */
package com.example.bondvpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.bondvpn.home.HomeRun
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensHomeWithStatusServerAndProfile() {
        TestHost.startOs()
        HomeRun.launch()
        // These two are polled until shown; the texts after them are checked only once, so they
        // must already be on screen by then.
        compose.waitShown("Guest")
        compose.waitShown("Нидерланды · Free")
        compose.onNodeWithText("Отключено").assertExists()
        compose.onNodeWithText("Подключить").assertExists()
        compose.onNodeWithText("Исключения VPN: 0").assertExists()
    }
}
