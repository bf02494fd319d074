/*
 * Drives the home screen's Compose UI under Robolectric: TestHost.startOs() prepares the OS and
 * backend, and HomeRun launches the app through SplashActivity. Loads finish on background
 * coroutines, so every click is followed by waitShown or TestHost.waitFor rather than an immediate
 * assert. Some tests inject OS events by hand: a VPN consent result, a new intent to the running
 * activity, network changes reported to the app's callbacks, and a local status broadcast.
 */
package com.example.bondvpn.home

import com.example.bondvpn.TestHost
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.MainActivity
import com.example.bondvpn.shown
import com.example.bondvpn.viewmodel.HomeViewModel
import com.example.bondvpn.waitShown
import kotlinx.coroutines.job
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class HomeScreenTest {
    /**
     * The empty rule launches no activity; each test starts one itself, and the rule finds the
     * Compose content it sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Premium servers are marked Требуется Premium. A free pick replaces the selection, while
     * picking the premium Финляндия without a subscription closes the picker and falls back to the
     * default free server, dropping the previous pick.
     */
    @Test
    fun serverPickerSelectsFreeServerAndRefusesPremiumWithoutSubscription() {
        TestHost.startOs()
        HomeRun.launch()
        compose.waitShown("Нидерланды · Free")

        compose.onNodeWithText("Выбрать сервер").performClick()
        compose.waitShown("Требуется Premium")
        compose.onNodeWithText("Германия · Free").performClick()
        TestHost.waitFor { !compose.shown("Выбор сервера") && compose.shown("Германия · Free") && !compose.shown("Нидерланды") }

        compose.onNodeWithText("Серверы", substring = true).performClick()
        compose.onNodeWithText("Финляндия").performClick()
        TestHost.waitFor { !compose.shown("Выбор сервера") && compose.shown("Нидерланды · Free") }
        assertFalse(compose.shown("Финляндия"))
        assertFalse(compose.shown("Германия"))
    }

    @Test
    fun refusedConsentLeavesVpnOff() {
        TestHost.startOs()
        val consent = Intent("android.net.vpn.PREPARE")
        // When prepare returns an intent, consent is needed, so connecting must go through this
        // activity-for-result first.
        ShadowVpnService.setPrepareResult(consent)
        val activity = HomeRun.launch().get()
        compose.waitShown("Нидерланды · Free")
        compose.onNodeWithText("Подключить").performClick()
        TestHost.waitFor { shadowOf(activity).nextStartedActivityForResult?.intent?.filterEquals(consent) == true }
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        compose.waitShown("Разрешение на создание VPN не выдано")
        compose.onNodeWithText("Отключено").assertExists()
        // generateSequence drains every service intent started so far, and none may carry the
        // CONNECT action.
        assertTrue(generateSequence { shadowOf(activity.application).nextStartedService }.none { it.action == "com.example.bondvpn.CONNECT" })
    }

    @Test
    fun refreshReloadsTheProfile() {
        TestHost.startOs()
        HomeRun.launch()
        compose.waitShown("Guest")
        // The message must not appear on the first load, so it can only come from the refresh
        // click.
        assertFalse(compose.shown("Профиль обновлён"))

        compose.onNodeWithText("Обновить", substring = true).performClick()
        compose.waitShown("Профиль обновлён")
    }

    @Test
    fun importTokenLinkShowsThatAccount() {
        TestHost.startOs()
        val home = HomeRun.launch()
        compose.waitShown("Guest")
        // The running activity is singleTop: the link reaches it as a new intent.
        home.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bondvpn://import?token=bvpn-acc-vera-2a9b61")))
        compose.waitShown("Профиль импортирован")
        compose.waitShown("Вера")
        assertFalse(compose.shown("Guest"))
    }

    @Test
    fun importLinkStartingTheAppKeepsThatAccount() {
        TestHost.startOs()
        // The link starts MainActivity itself (its VIEW filter) on a fresh install: no token yet, a guest session starts.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bondvpn://import?token=bvpn-acc-boris-83d47f"))
        val home = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // viewModel is private, so it is read by reflection. Waiting until its scope has no child
        // jobs lets both the launch-time guest session and the import finish, so the name shown is
        // final and not about to be overwritten.
        val viewModel = MainActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(home) as HomeViewModel
        compose.waitShown("Профиль импортирован")
        TestHost.waitFor { viewModel.viewModelScope.coroutineContext.job.children.none() }
        compose.waitShown("Борис")
        assertFalse(compose.shown("Guest"))
    }

    @Test
    fun networkReturnReloadsHome() {
        TestHost.startOs()
        // The network is made offline before launch without telling callbacks, so only the later
        // reports can trigger a reload; 1.5 s of idling shows no reload happens on its own.
        HomeRun.network(internet = false)
        HomeRun.launch()
        compose.waitShown("Нидерланды · Free")
        HomeRun.idle(1_500)
        fun reloaded() = compose.shown("Профиль обновлён") || compose.shown("Серверы загружены")
        assertFalse(reloaded())

        // Only the app's own tunnel is up: no reload through it.
        HomeRun.network(internet = true, vpn = true, report = true)
        // The 1.5 s gives a reload triggered by the VPN network time to show.
        HomeRun.idle(1_500)
        assertFalse(reloaded())

        // A Wi-Fi network with internet, reported to the callbacks, must trigger the reload.
        HomeRun.network(internet = true, report = true)
        // Servers and profile reload side by side; the one that ends last reports.
        TestHost.waitFor { reloaded() }
    }

    @Test
    fun unknownImportTokenKeepsTheGuest() {
        TestHost.startOs()
        val home = HomeRun.launch()
        compose.waitShown("Guest")
        home.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bondvpn://import?token=bvpn-acc-nobody")))
        // A token the backend does not know shows the failure message, and the guest stays shown.
        compose.waitShown("Не удалось импортировать профиль")
        compose.onNodeWithText("Guest", substring = true).assertExists()
    }

    @Test
    fun failoverBroadcastMovesTheSelection() {
        TestHost.startOs()
        HomeRun.launch()
        compose.waitShown("Нидерланды · Free")
        // What BondVpnService reports after its failover moved the tunnel to server 2.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
            Intent("com.example.bondvpn.VPN_STATUS").putExtra("extra_status", "Подключение...")
                .putExtra("extra_server_changed", true).putExtra("extra_current_server_id", 2)
                .putExtra("extra_current_server_name", "Германия · Free"),
        )
        // The status text comes from the broadcast; the selection then moves to the id and name in
        // its extras, with no user action.
        compose.waitShown("Подключение...")
        TestHost.waitFor { compose.shown("Германия · Free") && !compose.shown("Нидерланды") }
    }
}
