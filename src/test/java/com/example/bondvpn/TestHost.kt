package com.example.bondvpn

import android.content.Context
import android.net.VpnService
import android.provider.Settings
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.example.bondvpn.data.preferences.bondVpnDataStore
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendServer

/**
 * The host's part for tests and the start example: the backend stand-in on this machine, with every server URL
 * pointed at it, and what Robolectric does not do of the OS.
 */
object TestHost {
    val backend: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty(ServerUrls.PROPERTY, it.baseUrl()) }
    }

    /**
     * Compose applies state written outside composition from one coroutine per process on AndroidUiDispatcher.Main;
     * once Robolectric's per-test looper reset drops its pending dispatch it never runs again, the global snapshot
     * keeps pending changes and Compose never gets idle in later tests. This applies them from the main looper instead.
     */
    private val snapshotWritesApplied by lazy {
        Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
    }

    /**
     * A new installation: its own ANDROID_ID (the app's installation id, otherwise the same in every test) and a new
     * instance of the app's one DataStore, in this test's fresh data folder: the old instance outlives Robolectric's
     * per-test reset, keeps the old values, and hangs every later call once that reset drops an edit it was running
     * on the main looper. The new one is made at once: a coroutine of the earlier test's app, still running, would
     * otherwise make it for the old folder, beside the old instance ("multiple DataStores active for the same file").
     */
    fun freshInstall(): Context {
        backend
        snapshotWritesApplied
        val context = RuntimeEnvironment.getApplication()
        val delegate = Class.forName("com.example.bondvpn.data.preferences.DataStoreProviderKt")
            .getDeclaredField("bondVpnDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        context.bondVpnDataStore
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID())
        return context
    }

    /** The OS's part before an activity starts on a fresh install: Firebase's init provider runs and VPN consent is given. */
    fun startOs() {
        freshInstall()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.bondvpn.firebaseinitprovider")
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Runs the main looper, its clock moving [stepMs] a round (with real time by default), until [done] holds, while
     * the app's background work goes on for real; past [timeoutMs] it fails with [timedOut]'s text.
     */
    fun waitFor(timeoutMs: Long = 30_000, stepMs: Long = 20, timedOut: () -> String = { "timed out" }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end, timedOut)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(20)
        }
    }
}

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitShown(text: String) =
    TestHost.waitFor(timedOut = { "\"$text\" not shown:\n" + onAllNodes(isRoot()).printToString(100) }) { shown(text) }

fun ComposeTestRule.click(text: String) {
    waitShown(text)
    onNodeWithText(text, substring = true).performClick()
}

/**
 * VpnService.Builder.establish has no Robolectric shadow: this one opens a file as the tunnel and records the apps;
 * the String address forms, whose framework code needs Android's InetAddress, are taken as given.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val allowed = mutableSetOf<String>()
        val disallowed = mutableSetOf<String>()
    }
}
