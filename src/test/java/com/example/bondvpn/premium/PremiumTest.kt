/*
 * Covers buying premium, payment polling, the in-app update and the payment page under
 * Robolectric. Most tests start from freshHome: splash, then the loaded home screen. openPremium
 * and buyFirstPlan bring the UI to the plan list or the payment page and store the MainActivity
 * controller, which main and nextStarted read. Polling is timer-driven, so tests move the main
 * looper forward inside waitFor loops. Views outside Compose, such as dialogs and the WebView, are
 * found by walking the view tree with find.
 */
package com.example.bondvpn.premium

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.bondvpn.MainActivity
import com.example.bondvpn.PaymentWebViewActivity
import com.example.bondvpn.ShadowVpnBuilder
import com.example.bondvpn.TestHost
import com.example.bondvpn.shown
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.backend.markInvoicePaid

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "h2000dp")
class PremiumTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after controller is assigned; reading it earlier throws, since controller is
     * lateinit.
     */
    private val main get() = controller.get()

    /** The next activity the app started that [matches] (the notification permission request is passed over). */
    private fun nextStarted(matches: (Intent) -> Boolean): Intent {
        // Drains started activities until one matches; those before it are consumed, so callers
        // must ask for intents in the order the app starts them.
        var started: Intent? = null
        TestHost.waitFor { shadowOf(main).nextStartedActivity?.takeIf(matches)?.also { started = it } != null }
        return started!!
    }

    private fun openPremium() {
        controller = compose.freshHome()
        compose.onNodeWithText("BondVPN Premium").performClick()
        // Waits until the plans have loaded from the backend, 12 месяцев among them, before any
        // click.
        TestHost.waitFor { compose.shown("12 месяцев") }
    }

    /** Buys the first plan from home; returns the URL the payment page was opened with. */
    private fun buyFirstPlan(): String {
        openPremium()
        // Each plan has a Выбрать button; index 0 is the first listed plan, 1 месяц judging by the
        // paid test's message.
        compose.onAllNodesWithText("Выбрать")[0].performClick()
        val page = nextStarted { it.component?.className == PaymentWebViewActivity::class.java.name }
        return page.getStringExtra(PaymentWebViewActivity.EXTRA_URL)!!
    }

    private fun checkUpdates() {
        compose.onNodeWithText("Проверить обновления", substring = true).performClick()
        // The update check answers in an AlertDialog shown asynchronously, so the test waits for
        // it.
        TestHost.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * the tree has none.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun premiumDialogListsBackendPlansAndReloadsThem() {
        openPremium()
        compose.onNodeWithText("1 месяц").assertExists()
        compose.onNodeWithText("3 месяца").assertExists()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Преимущества подписки")))
            .performScrollToNode(hasText("Обновить тарифы"))
        compose.onNodeWithText("Обновить тарифы").performClick()
        // After the reload the plans must be listed again, with no Не удалось error.
        TestHost.waitFor { compose.shown("12 месяцев") && !compose.shown("Не удалось") }
    }

    @Test
    fun buyingCreatesPurchaseOpensPaymentPageAndPollingKeepsItUnpaid() {
        val url = buyFirstPlan()
        TestHost.waitFor { compose.shown("Ожидаю подтверждение оплаты") }
        // The backend holds the purchase, unpaid; later polls keep it so.
        assertTrue(URL(url).readText().contains("Status: pending"))
        // The payment page at the opened URL reports the invoice pending. Moving the looper 7 s
        // lets timed polls fire, yet the waiting text must stay and no success message may appear.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        TestHost.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); compose.shown("Ожидаю подтверждение оплаты") }
        assertFalse(compose.shown("Оплата прошла") || compose.shown("Premium активен"))
    }

    @Test
    fun paidInvoiceEndsPollingWithActivePremium() {
        val url = buyFirstPlan()
        // The invoice id is the URL's last path segment (…/pay/<id>); marking it paid lets the
        // next poll see the payment.
        TestHost.backend.markInvoicePaid(url.substringAfterLast('/'))
        // Each round moves the looper a second, so polls keep running until the paid message, and
        // then Premium активен, appear.
        TestHost.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); compose.shown("Оплата прошла: 1 месяц") }
        TestHost.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); compose.shown("Premium активен") }
    }

    @Test
    fun updateIsDownloadedWithProgressThenInstalledOnceAllowed() {
        controller = compose.freshHome()
        val packages = shadowOf(main.packageManager)
        // Install permission is denied first, so accepting the update must send the user to the
        // unknown-sources settings.
        packages.setCanRequestPackageInstalls(false)
        checkUpdates()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Without the install permission the unknown-sources settings open.
        val settings = nextStarted { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        // The settings intent targets this package's own entry. The download has run by now: among
        // the shown dialogs, the first progress bar found reads 100.
        assertEquals("package:${main.packageName}", settings.dataString)
        // The download's progress dialog reached 100%.
        assertEquals(100, ShadowDialog.getShownDialogs().firstNotNullOf { find(it.window!!.decorView, ProgressBar::class.java) }.progress)

        // Granted, the next resume hands the APK to the installer through the FileProvider.
        packages.setCanRequestPackageInstalls(true)
        // pause then resume replays the return from settings; with permission granted, the app
        // opens the installer.
        controller.pause().resume()
        val install = nextStarted { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.example.bondvpn.fileprovider/updates/bondvpn-1.1.4.apk", install.dataString)
    }

    @Test
    fun installedNewestVersionIsToldThereIsNoUpdate() {
        controller = compose.freshHome()
        // The installed versionCode is set to 14, equal to the one update.json serves, so the
        // check finds nothing newer.
        shadowOf(main.packageManager).getInternalMutablePackageInfo(main.packageName).longVersionCode = 14
        checkUpdates()
        val message = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()
        assertEquals("У тебя уже последняя версия BondVPN.", message)
    }

    @Test
    fun paymentReturnUrlClosesPaymentPage() {
        TestHost.startOs()
        // Opens the payment activity directly with a backend URL; no purchase is needed.
        val intent = Intent().putExtra(PaymentWebViewActivity.EXTRA_URL, TestHost.backend.baseUrl() + "/pay/x")
        val page = Robolectric.buildActivity(PaymentWebViewActivity::class.java, intent).setup().get()
        val webView = find(page.window.decorView, WebView::class.java)!!
        val client = shadowOf(webView).webViewClient
        // The deprecated String overload is the one exercised. A checkout URL returns false, so it
        // loads in the WebView and the page stays open.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout/1"))
        assertFalse(page.isFinishing)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bondvpn.example/pay/return?invoice=1"))
        // The /pay/return URL is intercepted (true) and finishes the activity.
        assertTrue(page.isFinishing)
    }
}
