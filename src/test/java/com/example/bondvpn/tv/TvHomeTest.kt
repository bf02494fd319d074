/*
 * Tests the TV home screen in TvMainActivity, started through launchTv as Android TV's launcher
 * would start it. launchTv checks first that the LEANBACK_LAUNCHER intent resolves to
 * TvMainActivity in the manifest. The tests cover the server list and its Premium lock, server
 * selection, connecting and disconnecting through BondVpnService with HomeRun's helpers, a profile
 * refresh, and the update dialog with its install steps. Each test calls start first, which sets
 * tv. service holds a started VPN service so @After can destroy it and close the tunnel.
 */
package com.example.bondvpn.tv

import com.example.bondvpn.TestHost
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bondvpn.ShadowVpnBuilder
import com.example.bondvpn.home.HomeRun
import com.example.bondvpn.shown
import com.example.bondvpn.vpn.BondVpnService
import com.example.bondvpn.waitShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** A 1080p television (960x540dp). No taller screen: dialogs with text fields hang there. */
const val TV = "w960dp-h540dp-land-television"

/** Android TV's launcher: the app's LEANBACK_LAUNCHER entry, resolved from the manifest, started to resumed. */
fun launchTv(): ActivityController<TvMainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
    // check throws IllegalStateException if the launcher intent resolves to nothing or to another
    // activity.
    check(app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name == TvMainActivity::class.java.name)
    // setup drives the activity through create, start and resume.
    return Robolectric.buildActivity(TvMainActivity::class.java, intent).setup()
}

/**
 * Jobs of the TV home screen; the connect job starts the tunnel, whose SOCKS port is fixed (2080): two test runs at
 * once on one machine clash there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = TV)
class TvHomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by start; needed where a test restarts or inspects the activity.
     */
    private lateinit var tv: ActivityController<TvMainActivity>
    /**
     * Stays null in tests that never run the service; close then has nothing to destroy.
     */
    private var service: ServiceController<BondVpnService>? = null

    private fun start() {
        TestHost.startOs()
        // Reports a working internet connection, so home loads instead of showing an offline
        // state.
        HomeRun.network(internet = true)
        tv = launchTv()
        // Home has loaded once the default free server's label appears.
        compose.waitShown("Нидерланды · Free")
    }

    @After
    fun close() {
        // Destroying the service shuts the tunnel, freeing the fixed port for the next test.
        service?.destroy()
    }

    private fun connectIntent(): Intent {
        compose.onNodeWithText("Подключить").performClick()
        // The tap must start the service with the CONNECT action; the returned intent carries the
        // chosen server's extras.
        return HomeRun.startedService("com.example.bondvpn.CONNECT")
    }

    @Test
    fun serversListedAndLockedPremiumRefused() {
        start()
        listOf("Германия · Free", "Финляндия", "Швеция", "США").forEach { compose.onNodeWithText(it).assertExists() }
        // At least three servers carry the Premium lock label.
        assertTrue(compose.onAllNodesWithText("Требуется Premium").fetchSemanticsNodes().size >= 3)

        // Clicking a locked server only shows a message; the selection stays on server 1, so
        // connecting still uses it.
        compose.onNodeWithText("Финляндия").performClick()
        compose.waitShown("Финляндия: Требуется Premium")
        assertEquals(1, connectIntent().getIntExtra("extra_server_id", -1))
    }

    @Test
    fun selectedServerIsTheOneConnected() {
        start()
        compose.onNodeWithText("Германия · Free").performClick()
        // Waiting for the config to load keeps the connect from going out with the previous
        // server.
        compose.waitShown("Конфиг загружен")
        val connect = connectIntent()
        assertEquals(2, connect.getIntExtra("extra_server_id", -1))
        assertEquals("Германия · Free", connect.getStringExtra("extra_server_name"))
    }

    @Test
    fun connectAndDisconnectThroughTheService() {
        start()
        // runService with null starts a new service from the connect intent; the controller is
        // kept for the disconnect and for close.
        service = HomeRun.runService(null, connectIntent())
        compose.waitShown("Подключено")

        compose.onNodeWithText("Отключить").performClick()
        // The disconnect intent goes to the same service instance that connected.
        service = HomeRun.runService(service, HomeRun.startedService("com.example.bondvpn.DISCONNECT"))
        // Both conditions are needed: the screen must show "Отключено" and no longer show
        // "Подключено".
        TestHost.waitFor { compose.shown("Отключено") && !compose.shown("Подключено") }
    }

    @Test
    fun refreshReloadsTheProfile() {
        start()
        compose.waitShown("Guest")
        // The message must be absent first, so the wait below proves the refresh made it.
        assertFalse(compose.shown("Профиль обновлён"))
        compose.onNodeWithText("Обновить").performClick()
        compose.waitShown("Профиль обновлён")
    }

    @Test
    fun updateCheckOffersNewVersionDownloadsAndInstallsOnceAllowed() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installing packages is not allowed yet, so the first attempt must send the user to
        // settings.
        pm.setCanRequestPackageInstalls(false)
        start()
        // The update check runs on start and shows a platform AlertDialog, not a Compose one.
        TestHost.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Обновление BondVPN TV", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Доступна версия 1.1.4"))

        // Without install permission, the screen asks for it and opens the unknown-sources
        // settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        compose.waitShown("Разреши установку APK")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(tv.get()).nextStartedActivity.action)

        pm.setCanRequestPackageInstalls(true)
        // The permission is granted, then a pause and resume follow, as after returning from
        // settings; the install must start on that resume.
        tv.pause().resume()
        val install = shadowOf(tv.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent views the downloaded APK of the offered version.
        assertTrue(install.data.toString().endsWith("bondvpn-1.1.4.apk"))
    }
}
