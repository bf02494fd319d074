/*
 * Drives BondVpnService directly through Robolectric's ServiceController: connect, disconnect,
 * pause and resume from notification actions, status queries, failover, the connecting watchdog, a
 * bad config, and the config builder and validator. Results are read from four places: status
 * broadcasts collected into statuses, VPN events the backend recorded after mark, the runtime
 * SharedPreferences, and ShadowVpnBuilder's allowed and disallowed package sets; tunnelOpen checks
 * whether port 2080 accepts. setUp gives the device a validated Wi-Fi network and registers the
 * status receiver; tearDown destroys the service and clears local routing settings. start builds
 * the service after setting ServerUrls.PROPERTY and then restores the backend base.
 */
package com.example.bondvpn.vpn

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.ServerUrls
import com.example.bondvpn.ShadowVpnBuilder
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.vpn.BondVpnService.Companion as Svc
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device's own network, outside the tunnel (Robolectric has no Network.openConnection): it reaches the backend
 * stand-in, the test's internet, also where a test cut the tunnel's route by building the service on another base.
 */
@Implements(Network::class)
class ShadowDirectNetwork : ShadowNetwork() {
    /**
     * Rewrites the URL through ServerUrls.of and opens it with java.net, so the request leaves
     * without the tunnel.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = URL(ServerUrls.of(url.toString())).openConnection()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDirectNetwork::class])
class BondVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs by lazy { AppPreferences(app) }
    /**
     * Mode 0 is MODE_PRIVATE; the service writes its current status, connected flag and server id
     * here.
     */
    private val runtime by lazy { app.getSharedPreferences(Svc.RUNTIME_PREFS, 0) }
    /**
     * Filled by the receiver registered in setUp; a test may clear it to watch only later
     * statuses.
     */
    private val statuses = mutableListOf<Intent>()
    /**
     * The last built service; tearDown destroys it, and a test that starts a second service
     * destroys the first itself.
     */
    private var controller: ServiceController<BondVpnService>? = null
    /**
     * Number of backend events before the test, so events() sees only this test's events.
     */
    private var mark = 0

    @Before
    fun setUp() {
        TestHost.startOs()
        // The shadow's sets are shared across tests, so they are emptied before each one.
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        // A validated Wi-Fi underlay, or every path waits for the internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        // Attaches the Wi-Fi, internet, non-VPN and validated capabilities to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Collects every status broadcast the service sends locally.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { statuses += intent }
        }, IntentFilter(Svc.ACTION_VPN_STATUS))
        mark = TestHost.backend.vpnEvents().size
    }

    @After
    fun tearDown() {
        controller?.destroy()
        // Routing choices are stored preferences and would carry into the next test.
        runBlocking { prefs.clearLocalRoutingSettings() }
    }

    private fun events() = TestHost.backend.vpnEvents().drop(mark)
    private fun names() = events().map { it["event"] }
    private fun saw(status: String) = statuses.any { it.getStringExtra(Svc.EXTRA_STATUS) == status }
    private fun tunnelOpen() = runCatching { Socket("127.0.0.1", 2080).close() }.isSuccess

    /** What the service told and sent so far, for a wait that timed out. */
    private fun trace() = "timed out: ${statuses.map { it.getStringExtra(Svc.EXTRA_STATUS) }} ${events().map { "${it["event"]}:${it["reason"]}" }}"

    /** The intent MainActivity sends, with a server's config fetched from the backend. */
    private fun connectIntent(serverId: Int = 1): Intent {
        // Fetches the server's config from the backend as a free server, giving the three extras
        // the service reads.
        val config = runBlocking { BondRepository(app, TokenStorage(app)).loadConfig(serverId, isFree = true) }
        return intent(Svc.ACTION_CONNECT).putExtra(Svc.EXTRA_SERVER_ID, config.serverId)
            .putExtra(Svc.EXTRA_SERVER_NAME, config.serverName).putExtra(Svc.EXTRA_CONFIG_JSON, config.configJson)
    }

    private fun intent(action: String) = Intent(app, BondVpnService::class.java).setAction(action)

    /** Starts the service by [intent]; with [tunnelBase] its probe URLs (built at construction) point there. */
    private fun start(intent: Intent, tunnelBase: String? = null): BondVpnService {
        // The probe URLs are fixed when the service object is built, so the property has to be set
        // before buildService.
        tunnelBase?.let { System.setProperty(ServerUrls.PROPERTY, it) }
        val built = try {
            Robolectric.buildService(BondVpnService::class.java, intent)
        } finally {
            System.setProperty(ServerUrls.PROPERTY, TestHost.backend.baseUrl())
        }
        controller = built
        // create, then one start command with flags 0 and start id 1; later commands in a test use
        // higher ids.
        return built.create().startCommand(0, 1).get()
    }

    private fun notificationAction(title: String): Intent {
        // The service's foreground notification, looked up by its id.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        // The action's PendingIntent holds the intent the button would send; tests pass it to
        // onStartCommand.
        return shadowOf(notification.actions.first { it.title.toString() == title }.actionIntent).savedIntent
    }

    @Test
    fun connectOpensTunnelForNormalRoutingAndReportsConnected() {
        runBlocking {
            prefs.setRoutingMode(VpnRoutingMode.NORMAL)
            prefs.setBypassPackages(setOf("ru.bank.app"))
            // NORMAL mode with one bypass app and one bypass domain.
            prefs.setBypassDomains(setOf("bank.ru"))
        }
        start(connectIntent())
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) {
            saw("Подключено") && names().containsAll(listOf("connect_started", "connect_success"))
        }

        // In NORMAL mode the tunnel excludes this app and the bypass app and allows no list, so
        // every other app goes through it.
        assertTrue(ShadowVpnBuilder.disallowed.containsAll(setOf(app.packageName, "ru.bank.app")))
        assertTrue(ShadowVpnBuilder.allowed.isEmpty())
        assertTrue(tunnelOpen())
        // The bypass domain reaches the config file written to filesDir.
        assertTrue(File(app.filesDir, "config.json").readText().contains("bank.ru"))
        assertEquals("Подключено", runtime.getString(Svc.PREF_VPN_STATUS, null))
        assertTrue(runtime.getBoolean(Svc.PREF_VPN_CONNECTED, false))
        assertEquals(1, runtime.getInt(Svc.PREF_CURRENT_SERVER_ID, 0))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        // While connected, the notification offers pause and disconnect, in that order.
        assertEquals(listOf("Пауза", "Отключить"), notification.actions.map { it.title.toString() })
        assertTrue(names().contains("connect_started"))
        // The success event names server 1, the server of the connect intent.
        assertEquals(1, events().first { it["event"] == "connect_success" }["serverId"])
    }

    @Test
    fun disconnectClosesTunnelOnceAndStops() {
        val service = start(connectIntent())
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Подключено") }

        service.onStartCommand(intent(Svc.ACTION_DISCONNECT), 0, 2)
        // The wait ends on the backend's disconnect event.
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { "disconnect" in names() }

        assertFalse(tunnelOpen())
        assertEquals("Отключено", statuses.last().getStringExtra(Svc.EXTRA_STATUS))
        assertEquals("Отключено", runtime.getString(Svc.PREF_VPN_STATUS, null))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // One disconnect event only, even though the service also stops itself.
        assertEquals(1, names().count { it == "disconnect" })
    }

    @Test
    fun pauseAndResumeFromNotificationRebuildTunnelFromCurrentRouting() {
        val service = start(connectIntent())
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Подключено") }

        service.onStartCommand(notificationAction("Пауза"), 0, 2)
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("На паузе") && "disconnect" in names() }
        assertFalse(tunnelOpen())
        // The disconnect event records pause as its reason.
        assertEquals("pause", events().first { it["event"] == "disconnect" }["reason"])

        // SOCIAL_ONLY, chosen while paused, lets only the social list into the resumed tunnel.
        val pkg = "org.telegram.messenger"
        // The package is installed so the resumed tunnel can allow it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        runBlocking {
            prefs.setRoutingMode(VpnRoutingMode.SOCIAL_ONLY)
            prefs.setSocialAllowedPackages(setOf(pkg))
        }
        // Cleared so the checks below see only what the resumed tunnel set.
        ShadowVpnBuilder.disallowed.clear()
        statuses.clear()
        // The paused notification offers "Возобновить"; the resumed tunnel is built from the
        // routing set while paused.
        service.onStartCommand(notificationAction("Возобновить"), 0, 3)
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Подключено") }

        assertTrue(tunnelOpen())
        // Only the social package is allowed, and nothing is disallowed.
        assertEquals(setOf(pkg), ShadowVpnBuilder.allowed)
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty())
    }

    @Test
    fun socialOnlyWithNoAppItCanAllowRoutesAsNormal() {
        // Neither this app nor an uninstalled one can be allowed: as with an empty list, the
        // tunnel leaves out this app and the bypass list, not open to every app.
        runBlocking {
            prefs.setRoutingMode(VpnRoutingMode.SOCIAL_ONLY)
            prefs.setSocialAllowedPackages(setOf(app.packageName, "org.telegram.messenger"))
            prefs.setBypassPackages(setOf("ru.bank.app"))
        }
        start(connectIntent())
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Подключено") }

        // No allowed list is set at all.
        assertTrue(ShadowVpnBuilder.allowed.isEmpty())
        assertTrue(ShadowVpnBuilder.disallowed.containsAll(setOf(app.packageName, "ru.bank.app")))
    }

    @Test
    fun queryStatusAnswersFromIdleServiceWhichThenStops() {
        // The service gets only a status query, with no connect before it.
        val service = start(intent(Svc.ACTION_QUERY_STATUS))
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { statuses.isNotEmpty() }

        // One status answers the query: disconnected.
        assertEquals(listOf("Отключено"), statuses.map { it.getStringExtra(Svc.EXTRA_STATUS) })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedHealthCheckMovesTunnelToFailoverServer() {
        // The tunnel's route leads to a closed port until the tunnel has moved to another server.
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        start(connectIntent(), tunnelBase = "http://127.0.0.1:$port")
        var internet: HttpServer? = null
        try {
            TestHost.waitFor(stepMs = 100, timedOut = ::trace) {
                // Once the stored server id is no longer 1 (an absent id reads as 1), an HTTP
                // server that answers 204 to every path takes the port, so probes succeed on the
                // new server.
                if (internet == null && runtime.getInt(Svc.PREF_CURRENT_SERVER_ID, 1) != 1) {
                    internet = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                        createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
                        start()
                    }
                }
                saw("Подключено")
            }
        } finally {
            // Stopped in finally so the port is released even if the wait times out.
            internet?.stop(0)
        }

        // Exactly one status carries the server-changed flag.
        val changed = statuses.single { it.getBooleanExtra(Svc.EXTRA_SERVER_CHANGED, false) }
        assertEquals(1, changed.getIntExtra(Svc.EXTRA_FAILOVER_FROM_SERVER_ID, 0))
        val target = changed.getIntExtra(Svc.EXTRA_CURRENT_SERVER_ID, 1)
        // The target differs from server 1 and matches the server id the service stored.
        assertTrue(target != 1 && target == runtime.getInt(Svc.PREF_CURRENT_SERVER_ID, 0))
        assertTrue(names().containsAll(listOf("health_failed", "failover_started")))
    }

    @Test
    fun badConfigEndsInErrorWithoutServerButWaitsWithOne() {
        // No server id and a config that is not JSON: the attempt must end in an error and a
        // stopped service.
        val service = start(intent(Svc.ACTION_CONNECT).putExtra(Svc.EXTRA_CONFIG_JSON, "not json"))
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Ошибка") && "connect_failed" in names() }
        assertEquals("Не удалось подключиться",
            statuses.first { it.getStringExtra(Svc.EXTRA_STATUS) == "Ошибка" }.getStringExtra(Svc.EXTRA_ERROR))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The first service is destroyed before start replaces controller.
        controller!!.destroy()

        // With a real server the session is kept and the service waits for VPN access.
        statuses.clear()
        // Server 1 with a config whose host is empty; this time the status is recovery and the
        // service keeps running.
        val kept = start(intent(Svc.ACTION_CONNECT).putExtra(Svc.EXTRA_SERVER_ID, 1)
            .putExtra(Svc.EXTRA_CONFIG_JSON, """{"host":"","port":443,"uuid":"u"}"""))
        TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Восстановление VPN") }
        assertFalse(shadowOf(kept).isStoppedBySelf)
    }

    @Test
    fun connectingWatchdogEndsAttemptThatNeverGetsThrough() {
        // A listener that never answers: the startup health check hangs.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { blackHole ->
            val service = start(connectIntent(), tunnelBase = "http://127.0.0.1:${blackHole.localPort}")
            // Advances main-looper time: 300 ms first, then 25 seconds, so delayed tasks posted on
            // the main looper in that span run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            TestHost.waitFor(stepMs = 100, timedOut = ::trace) { saw("Ошибка") && "connect_timeout" in names() }

            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(tunnelOpen())
            // Default true, so the check fails if the flag is missing rather than false.
            assertFalse(runtime.getBoolean(Svc.PREF_VPN_CONNECTED, true))
        }
    }

    @Test
    fun builtConfigPassesServiceChecksAndValidatorRefusesBrokenOnes() {
        // Created but given no start command, so only its private methods are called.
        val service = Robolectric.buildService(BondVpnService::class.java).also { controller = it }.create().get()
        fun call(name: String, json: String): String? = try {
            BondVpnService::class.java.getDeclaredMethod(name, String::class.java)
                .apply { isAccessible = true }.invoke(service, json) as String?
        } catch (e: InvocationTargetException) {
            // Reflection wraps thrown exceptions in InvocationTargetException; the cause is
            // rethrown so assertThrows sees the original type.
            throw e.cause!!
        }
        fun validate(json: String) = call("validateSingBoxConfigOrThrow", json)
        fun sanitize(json: String) = call("sanitizeSingBoxConfig", json)!!

        val vpn = VpnConfigParser.parse("""{"host":"vpn.example","port":443,"uuid":"u-1","security":"reality"}""")
        // Builds a phone config (not TV) with two bypass domains, then sanitizes it as the service
        // would.
        val built = sanitize(SingBoxConfigBuilder.build(vpn, setOf("nalog.gov.ru", "bank.ru"), isAndroidTv = false))
        validate(built)
        val root = JSONObject(built)
        val rules = root.getJSONObject("route").getJSONArray("rules")
        assertTrue((0 until rules.length()).map { rules.getJSONObject(it) }.any {
            // The set gives nalog.gov.ru first, but the direct rule must list
            // ["bank.ru","nalog.gov.ru"].
            it.optString("outbound") == "direct" && it.optJSONArray("domain_suffix")?.toString() == """["bank.ru","nalog.gov.ru"]"""
        })
        assertTrue(root.getJSONObject("dns").getJSONArray("servers").toString().contains(""""tag":"local""""))
        assertTrue(root.getJSONArray("inbounds").toString().contains(""""listen":"127.0.0.1","listen_port":2080"""))

        // Each broken case edits a fresh copy of the built config.
        fun broken(edit: (JSONObject) -> Unit) = JSONObject(built).also(edit).toString()
        // The first outbound is the one whose fields the cases below edit.
        fun vless(root: JSONObject) = root.getJSONArray("outbounds").getJSONObject(0)
        // Each key is the exact message of the IllegalStateException the validator throws for its
        // edit.
        mapOf(
            "empty_outbound_server" to broken { vless(it).remove("server") },
            "bad_outbound_server_port" to broken { vless(it).put("server_port", 0) },
            "illegal_outbound_path" to broken { vless(it).put("path", "/ws") },
            "empty_route_final" to broken { it.getJSONObject("route").put("final", " ") },
        ).forEach { (message, json) ->
            assertEquals(message, assertThrows(IllegalStateException::class.java) { validate(json) }.message)
        }
        // Sanitizing drops the path the validator refuses.
        validate(sanitize(broken { vless(it).put("path", "/ws") }))

        assertThrows(IllegalArgumentException::class.java) { VpnConfigParser.parse("not json") }
        // A host of only a space is refused by the parser, like text that is not JSON.
        assertThrows(IllegalArgumentException::class.java) { VpnConfigParser.parse("""{"host":" ","port":443,"uuid":"u"}""") }
    }
}
