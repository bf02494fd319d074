/*
 * Connects and reconfigures the VPN from the home screen while playing the OS's part by hand.
 * HomeRun.startedService waits for the service intent the app started, and runService delivers it
 * to a BondVpnService controller kept in service, creating a new one when none runs.
 * ShadowVpnBuilder records which packages the tunnel excluded in disallowed, and the
 * split-tunnelling test reads that set. stopTunnel destroys whatever service a test left running.
 */
package com.example.bondvpn.home

import com.example.bondvpn.TestHost
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.bondvpn.ShadowVpnBuilder
import com.example.bondvpn.shown
import com.example.bondvpn.vpn.BondVpnService
import com.example.bondvpn.waitShown
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Jobs that start the tunnel. Its SOCKS port is fixed (2080): two test runs at once on one machine clash there. */
@RunWith(RobolectricTestRunner::class)
// No screen-size qualifiers: with them a text field in a dialog never gets idle (robolectric/robolectric#8460).
@Config(shadows = [ShadowVpnBuilder::class])
class HomeVpnTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until the first CONNECT is delivered; runService then reuses it, or replaces it if it
     * stopped itself.
     */
    private var service: ServiceController<BondVpnService>? = null

    @After
    fun stopTunnel() {
        service?.destroy()
    }

    /**
     * The scrollable app list in the exclusions dialog, found as the scroll container that holds
     * the Поиск приложения text.
     */
    private fun appList() = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Поиск приложения")))

    /**
     * Waits for the app's next service intent with this action and delivers it, keeping the
     * controller for later intents and for teardown.
     */
    private fun runStarted(action: String) {
        service = HomeRun.runService(service, HomeRun.startedService("com.example.bondvpn.$action"))
    }

    @Test
    fun connectThroughConsentAndDisconnect() {
        TestHost.startOs()
        HomeRun.network(internet = true)
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        val activity = HomeRun.launch().get()
        compose.waitShown("Нидерланды · Free")

        compose.onNodeWithText("Подключить").performClick()
        // The notification permission request comes first.
        TestHost.waitFor { shadowOf(activity).nextStartedActivityForResult?.intent?.filterEquals(consent) == true }
        // Granting consent must make the app start the CONNECT service intent, which runStarted
        // waits for and delivers.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        runStarted("CONNECT")
        compose.waitShown("Подключено")

        compose.onNodeWithText("Отключить").performClick()
        runStarted("DISCONNECT")
        compose.waitShown("Отключено")
        compose.onNodeWithText("Подключить").assertExists()
    }

    @Test
    fun splitTunnellingChangesRoutingAndRebuildsTheTunnel() {
        TestHost.startOs()
        HomeRun.network(internet = true)
        // disallowed keeps entries from earlier tunnel builds, so it is cleared before this test's
        // checks.
        ShadowVpnBuilder.disallowed.clear()
        val pkg = "org.telegram.messenger"
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The package gets a MAIN/LAUNCHER activity so that it counts as a launchable app for the
        // dialog's list.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Telegram" }
        })
        val launcher = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        HomeRun.launch()
        compose.waitShown("Нидерланды · Free")

        // The counter counts excluded entries: adding a domain makes it 1, and deleting or
        // clearing returns it to 0. Только соцсети then Сбросить ends in normal mode, so the first
        // connect starts with nothing excluded.
        compose.onNodeWithText("Исключения VPN: 0").performClick()
        compose.onNode(hasSetTextAction() and hasText("Домен")).performTextInput("bank.example")
        compose.onNodeWithText("+").performClick()
        compose.waitShown("Исключения VPN: 1")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitShown("Исключения VPN: 0")
        compose.onNode(hasSetTextAction() and hasText("Домен")).performTextInput("shop.example")
        compose.onNodeWithText("+").performClick()
        compose.waitShown("Очистить сайты")
        compose.onNodeWithText("Очистить сайты").performClick()
        compose.waitShown("Исключения VPN: 0")
        compose.onNodeWithText("Только соцсети").performClick()
        compose.waitShown("Только соцсети ✓")
        compose.onNodeWithText("Сбросить").performClick()
        TestHost.waitFor { !compose.shown("Только соцсети ✓") }
        compose.onNodeWithText("Готово").performClick()

        compose.onNodeWithText("Подключить").performClick()
        runStarted("CONNECT")
        compose.waitShown("Подключено")
        // With nothing excluded, the tunnel built on connect leaves the package routed through it.
        assertTrue(pkg !in ShadowVpnBuilder.disallowed)

        compose.onNodeWithText("Исключения VPN: 0").performClick()
        appList().performScrollToNode(hasText(pkg))
        // The list holds one toggleable node, the app's switch. Flipping it while connected makes
        // the app rebuild the tunnel with a DISCONNECT then a CONNECT, after which the package is
        // in the builder's disallowed set.
        compose.onNode(isToggleable()).performClick()
        runStarted("DISCONNECT")
        runStarted("CONNECT")
        compose.waitShown("Исключения VPN: 1")
        compose.waitShown("Подключено")
        assertTrue(pkg in ShadowVpnBuilder.disallowed)
    }
}
