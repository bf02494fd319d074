/*
 * Runs the app's VPN as a foreground VpnService. It turns a server config into a sing-box
 * configuration, starts it through libbox's command server and then keeps the session alive. Start
 * commands (connect, pause, resume, disconnect, status query) set the session fields and call
 * connectRealTunnel. After that, a coroutine health monitor probes the internet through a local
 * SOCKS proxy and promotes the session to connected. If checks keep failing, it probes the
 * physical networks directly and then waits for internet, waits for VPN access, or fails over to a
 * server that the failover endpoint returns. A callback on non-VPN networks bumps
 * physicalNetworkEpoch and schedules coalesced reconnects, and the epoch lets any probe that
 * outlived a network change be discarded as STALE.
 */
package com.example.bondvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.BuildConfig
import com.example.bondvpn.MainActivity
import com.example.bondvpn.R
import com.example.bondvpn.ServerUrls
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.tv.TvMainActivity
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds one VPN session at a time. The mutable fields below are that session's state.
 * Many of them are reset together in the ACTION_CONNECT branch and in clearSessionState, so a new
 * per-session field usually needs resetting in both places. State is changed from main-thread
 * lifecycle callbacks and from serviceScope coroutines, while blocking network probes run on
 * healthProbePool or Dispatchers.IO.
 */
class BondVpnService : VpnService() {

    companion object {
        private const val TAG = "BondVpnService"
        const val ACTION_CONNECT = "com.example.bondvpn.CONNECT"
        const val ACTION_DISCONNECT = "com.example.bondvpn.DISCONNECT"
        const val ACTION_PAUSE = "com.example.bondvpn.PAUSE"
        const val ACTION_QUERY_STATUS = "com.example.bondvpn.QUERY_STATUS"
        const val ACTION_RESUME = "com.example.bondvpn.RESUME"
        const val ACTION_VPN_STATUS = "com.example.bondvpn.VPN_STATUS"
        const val RUNTIME_PREFS = "bondvpn_runtime_state"
        const val PREF_VPN_STATUS = "vpn_status"
        const val PREF_VPN_CONNECTED = "vpn_connected"
        const val PREF_VPN_UPDATED_AT = "vpn_updated_at"
        const val PREF_CURRENT_SERVER_ID = "current_server_id"
        const val PREF_CURRENT_SERVER_NAME = "current_server_name"
        const val PREF_VPN_BOOT_COUNT = "vpn_boot_count"
        const val EXTRA_CONFIG_JSON = "extra_config_json"
        const val EXTRA_STATUS = "extra_status"
        const val EXTRA_SERVER_ID = "extra_server_id"
        const val EXTRA_SERVER_NAME = "extra_server_name"
        const val EXTRA_CURRENT_SERVER_ID = "extra_current_server_id"
        const val EXTRA_CURRENT_SERVER_NAME = "extra_current_server_name"
        const val EXTRA_ERROR = "extra_error"
        const val EXTRA_SERVER_CHANGED = "extra_server_changed"
        const val EXTRA_FAILOVER_REASON = "extra_failover_reason"
        const val EXTRA_FAILOVER_FROM_SERVER_ID = "extra_failover_from_server_id"
        private const val VPN_EVENT_ENDPOINT = "https://api-host.example/api/mobile/vpn/event"
        private const val FAILOVER_ENDPOINT = "https://api-host.example/api/mobile/failover"
        private const val TELEMETRY_CONNECT_TIMEOUT_MS = 3000
        private const val TELEMETRY_READ_TIMEOUT_MS = 4000
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val NOTIFICATION_CHANNEL_ID = "bondvpn_channel"
        private const val NOTIFICATION_ID = 1001
        private const val HEALTH_CHECK_TIMEOUT_MS = 2500
        private const val HEALTH_PROBE_BATCH_TIMEOUT_MS = 5500L
        private const val MANUAL_CONNECT_PROBE_BATCH_TIMEOUT_MS = 5500L
        private const val STARTUP_HEALTH_INTERVAL_MS = 3000L
        private const val STARTUP_HEALTH_FIRST_PROBE_DELAY_MS = 250L
        private const val STARTUP_HEALTH_GRACE_MS = 5000L
        private const val MANUAL_CONNECT_STARTUP_GRACE_MS = 3000L
        private const val MANUAL_CONNECT_STARTUP_RETRY_MS = 1000L
        private const val CONNECTING_WATCHDOG_TIMEOUT_MS = 25_000L
        private const val STABLE_HEALTH_INTERVAL_MS = 10_000L
        private const val STABLE_MAX_FAILED_CHECKS = 3
        private const val STARTUP_MAX_FAILED_CHECKS = 2
        /**
         * registerFailoverAttempt uses FAILOVER_WINDOW_MS and FAILOVER_MAX_ATTEMPTS_IN_WINDOW, and
         * requestFailoverConfigWithRounds uses FAILOVER_MAX_ROUNDS.
         */
        private const val FAILOVER_WINDOW_MS = 120_000L
        private const val FAILOVER_MAX_ATTEMPTS_IN_WINDOW = 24
        private const val FAILOVER_MAX_ROUNDS = 3
        private const val FAILOVER_COOLDOWN_SEC = 40
        private const val VPN_ACCESS_RETRY_INTERVAL_MS = 10_000L
        private const val PHYSICAL_PROBE_DEBOUNCE_MS = 1_000L
        private const val PHYSICAL_PROBE_TIMEOUT_MS = 2_000
        private const val CONNECT_SUCCESS_RETRY_MAX_ATTEMPTS = 6
        /**
         * The same status texts also appear as literals throughout the class. They are compared by
         * exact value in the watchdog, the heartbeat and mapStatusForUi, so a text changed in one
         * place must be changed everywhere, or those comparisons silently stop matching.
         */
        private const val USER_CONNECTING = "Подключение..."
        private const val USER_CONNECTED = "Подключено"
        private const val USER_DISCONNECTING = "Отключение..."
        private const val USER_DISCONNECTED = "Отключено"
        private const val USER_PAUSED = "На паузе"
        private const val USER_RECOVERING_VPN = "Восстановление VPN"
        private const val USER_LIMITED_ACCESS = "Доступ к интернету ограничен"
        private const val USER_NO_INTERNET = "Нет подключения к интернету"
        private const val USER_WAITING_INTERNET = "Ожидание интернета"
        private const val USER_CONNECT_ERROR = "Не удалось подключиться"
        private const val NETWORK_SETTLE_DELAY_MS = 300L
        private const val VPN_WAIT_POLL_INTERVAL_MS = 10000L
    }

    /**
     * Result of probePhysicalAccess. OPEN means an unrestricted probe answered on some physical
     * network. RESTRICTED means only a carrier probe answered. OFFLINE means nothing answered, or
     * only extremely slow cellular networks were present. STALE means the physical network changed
     * while the probe ran, so the answer no longer applies.
     */
    enum class PhysicalAccess { OFFLINE, RESTRICTED, OPEN, STALE }

    /**
     * Filled from the platform interface's TUN descriptor after libbox starts. Together with
     * commandServer it makes hasLiveTunnel true, and cleanupRuntimeOnly closes it and sets it back
     * to null.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var commandServer: CommandServer? = null
    private var platformInterface: BondPlatformInterface? = null
    /**
     * True only while fullDisconnect runs. It blocks re-entry, and the wait, reconnect and health
     * paths check it so they back off during teardown.
     */
    private var isDisconnecting = false

    /**
     * Uses the main dispatcher with immediate dispatch, so network callbacks and libbox callbacks
     * are handed over to the main thread before they touch session fields. SupervisorJob keeps one
     * failing child from cancelling the rest. onDestroy cancels this scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * VPN events are sent here rather than in serviceScope, which onDestroy cancels, so the last
     * events before stopSelf (such as disconnect) still reach the backend.
     */
    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Six daemon threads shared by checkDirectAnyParallel and checkInternetThroughVpn, so up to
     * six blocking HTTP probes run at once. Extra submissions queue. onDestroy shuts the pool down
     * with interruption.
     */
    private val healthProbePool = Executors.newFixedThreadPool(6) { r ->
        Thread(r, "BondVPN-health").apply { isDaemon = true }
    }
    private val connectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    /**
     * Created on first use, which happens after the service has its application context.
     */
    private val tokenStorage by lazy { TokenStorage(applicationContext) }
    private val repository by lazy { BondRepository(applicationContext, tokenStorage) }
    /**
     * lastRxBytes and lastTxBytes hold the previous device-wide TrafficStats totals. The two speed
     * fields hold the per-second difference that the notification shows. Paths that stop the stats
     * loop zero the speeds themselves.
     */
    private var statsJob: Job? = null
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var currentTxSpeedBps = 0L
    private var currentRxSpeedBps = 0L
    /**
     * Null when no server is set. ACTION_CONNECT turns a missing extra (-1) into null. Health
     * checks and saveRuntimeStatus also treat values of 0 or below as no server.
     */
    private var currentServerId: Int? = null
    private var currentServerName: String = ""
    /**
     * True while performFailover or reconnectTunnelAfterNetworkChange rebuilds the tunnel.
     * Together with an active reconnectJob, it keeps failover, scheduled reconnects and wait polls
     * from starting a second rebuild at the same time.
     */
    private var isReconnectInProgress = false
    private var reconnectJob: Job? = null
    /**
     * Set by a user connect or a resume and cleared once startup health passes or the attempt
     * ends. While it is set, and the service is not waiting for internet,
     * shouldReconnectOnNetworkChange refuses network-driven reconnects.
     */
    private var isInitialConnectInProgress = false
    private var isPaused = false
    private var currentConfigJson: String? = null
    /**
     * Marks a connection attempt that came from resumeTunnel. connectRealTunnel and
     * failConnectionAndStop check it so that a failed resume returns to the paused state instead
     * of stopping the service.
     */
    private var resumeRequested = false
    /**
     * Set by ACTION_DISCONNECT and cleared by ACTION_CONNECT and onRevoke. The recovery, wait and
     * failover paths check it so that nothing reconnects after the user has asked to stop.
     */
    private var userRequestedDisconnect = false
    private var connectedAtMs = 0L
    /**
     * Limits a session to one disconnect telemetry event. pauseTunnel and fullDisconnect set it,
     * and ACTION_CONNECT and clearSessionState clear it.
     */
    private var disconnectEventSent = false
    /**
     * Random per-session key attached to every telemetry event. ACTION_CONNECT replaces it, and
     * queued or retrying sends for the old key then stop at their next check.
     */
    private var vpnSessionKey: String = newVpnSessionKey()
    /**
     * Reason, start time and success flag of the current connection attempt, all set by
     * beginConnectionAttempt. The success flag ensures connect_success is reported at most once
     * per attempt, whether the health monitor or recoverWorkingTunnel gets there first.
     */
    private var connectionAttemptReason = ""
    private var connectionAttemptStartedAtMs = 0L
    private var connectionAttemptSuccessSent = false
    /**
     * Null when unknown. It is sent to the failover endpoint only when known, and failover
     * replaces it with the new server's value.
     */
    private var currentServerIsFree: Boolean? = null
    private var heartbeatJob: Job? = null
    private var networkCallbackRegistered = false
    /**
     * Holds the reason of the reconnect that was actually scheduled. Reasons of requests coalesced
     * into it are not kept.
     */
    private var lastReconnectReason = ""
    private var healthJob: Job? = null
    private var consecutiveHealthFailures = 0
    private var connectingWatchdogJob: Job? = null
    /**
     * Set on ACTION_CONNECT. During startup it shortens the health interval to 1 s and the warmup
     * grace to 3 s, and it makes physical probes run in parallel. Entering any wait, pausing,
     * disconnecting or passing startup clears it.
     */
    private var manualConnectFastFailover = false

    /**
     * False until the first successful health check of a tunnel. stopHealthMonitor resets it, so
     * each restart of monitoring re-enters the stricter startup mode unless startHealthMonitor is
     * told the tunnel was already verified.
     */
    private var startupHealthPassed = false
    private var networkLostJob: Job? = null
    /**
     * Records that a reconnect was requested, or a probe went STALE, while another reconnect was
     * running. The running job's finally block then schedules exactly one follow-up.
     */
    private var pendingPhysicalRecheck = false

    private var currentStatusText = USER_DISCONNECTED
    /**
     * Last status broadcast to the UI. sendStatus skips a broadcast equal to it, so clearing it
     * forces the next status through.
     */
    private var lastUiStatusSent = ""

    /**
     * The best physical network and its validated flag as last seen by handleNetworkMaybeChanged.
     * Comparing against them detects both a switch of network and a validation change on the same
     * network.
     */
    private var lastUnderlyingNetwork: Network? = null
    private var lastPhysicalChangeAtMs: Long = 0

    private var internetWaitJob: Job? = null
    private var waitingForInternet = false
    /**
     * While true, a connecting status is shown as the internet-wait text (see
     * visibleStatusDuringRecovery), so a reconnect attempt during the wait does not flash as
     * connecting.
     */
    private var keepInternetWaitingVisible = false

    private var vpnAccessRecoveryJob: Job? = null
    private var waitingForVpnAccess = false
    private var keepVpnAccessWaitingVisible = false
    /**
     * Either the restricted-access text or the VPN-recovery text. enterWaitingForVpnAccess chooses
     * it from its restricted flag, and the VPN-access poll can change it to restricted later.
     */
    private var vpnWaitStatusText = USER_LIMITED_ACCESS

    private var lastPreferredValidated: Boolean? = null

    /**
     * Start time and count of the current failover rate-limit window. A start time of 0 or below
     * means that no window has started yet.
     */
    private var failoverWindowStartedAt = 0L
    private var failoverAttemptsInWindow = 0
    /**
     * Runs from 1 to FAILOVER_MAX_ROUNDS.
     */
    private var failoverRound = 1
    /**
     * Servers that failed during the current failover round. It is sent as the exclusion list to
     * the failover endpoint and is also used to reject a candidate that the endpoint offers again.
     * Insertion order is kept.
     */
    private val failedServerIdsThisSession = LinkedHashSet<Int>()
    /**
     * A failover target that is not yet confirmed. It is committed (server saved and UI told) only
     * when a health check passes while currentServerId still equals its target.
     */
    private var pendingServerSwitch: PendingServerSwitch? = null

    /**
     * Probed through the local SOCKS proxy by checkInternetThroughVpn. Any one of them answering
     * is enough.
     */
    private val healthUrls = listOf(
        "https://connectivitycheck.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
        "https://www.msftconnecttest.com/connecttest.txt"
    ).map { ServerUrls.of(it) }

    /**
     * Probed directly on a physical network, in this order when probing one at a time.
     * probeResponse checks each one's specific expected answer.
     */
    private val unrestrictedProbeUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204",
    ).map { ServerUrls.of(it) }
    /**
     * Fallback hosts. If only these answer on a network, probePhysicalAccess reports RESTRICTED
     * rather than OPEN.
     */
    private val carrierProbeUrls = listOf(
        "https://ya.ru",
        "https://vk.ru",
    ).map { ServerUrls.of(it) }

    /**
     * Callbacks arrive on a ConnectivityManager thread. Each one is handed to serviceScope so that
     * session fields are changed only on the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            serviceScope.launch { onNetworkAvailable(network) }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            serviceScope.launch {
                onNetworkCapabilitiesChanged(network, networkCapabilities)
            }
        }

        override fun onLost(network: Network) {
            serviceScope.launch { onNetworkLost(network) }
        }
    }

    /**
     * Treats a cellular network as unusable for probing when the radio class is EDGE, GPRS or GSM,
     * or when the reported downstream bandwidth is between 1 and 384 kbps. For example, 200 kbps
     * counts as extremely slow, while 0 (bandwidth unknown) and 385 do not. Non-cellular networks
     * never count.
     */
    private fun isExtremelySlowCellular(network: Network): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false

        // Any exception, such as a missing phone-state permission, yields null here, so the
        // bandwidth test alone decides.
        val cellularClass = runCatching {
            val telephonyManager = getSystemService(TelephonyManager::class.java)
            @Suppress("DEPRECATION")
            telephonyManager?.dataNetworkType
        }.getOrNull()
        val isSlowCellularClass =
            cellularClass == TelephonyManager.NETWORK_TYPE_EDGE ||
                cellularClass == TelephonyManager.NETWORK_TYPE_GPRS ||
                cellularClass == TelephonyManager.NETWORK_TYPE_GSM

        val downstreamKbps = caps.linkDownstreamBandwidthKbps
        val linkSaysExtremelySlow = downstreamKbps in 1 until 385

        return isSlowCellularClass || linkSaysExtremelySlow
    }

    /**
     * Walks the physical networks best first and skips extremely slow cellular ones. It returns
     * OPEN as soon as any unrestricted probe answers on any network. Otherwise it reports
     * RESTRICTED if a carrier probe answered somewhere and OFFLINE if not. With fastManual the
     * URLs of one network are probed in parallel under one deadline; otherwise they are tried one
     * after another, each with its own timeouts.
     */
    suspend fun probePhysicalAccess(fastManual: Boolean = false): PhysicalAccess {
        // Taken before any network I/O, so that a change that happens during the probe is caught
        // by the comparison at the end.
        val epochAtStart = physicalNetworkEpoch
        val result = withContext(Dispatchers.IO) {
            var hasRestrictedAccess = false
            for (network in findUnderlyingNetworks()) {
                if (isExtremelySlowCellular(network)) continue

                val hasUnrestrictedWithoutBond = if (fastManual) {
                    checkDirectAnyParallel(network, unrestrictedProbeUrls)
                } else {
                    unrestrictedProbeUrls.any { checkDirectUrl(network, it) }
                }

                if (hasUnrestrictedWithoutBond) {
                    return@withContext PhysicalAccess.OPEN
                }

                val hasCarrierWithoutBond = if (fastManual) {
                    checkDirectAnyParallel(network, carrierProbeUrls)
                } else {
                    carrierProbeUrls.any { checkDirectUrl(network, it) }
                }

                if (hasCarrierWithoutBond) {
                    hasRestrictedAccess = true
                }
            }
            if (hasRestrictedAccess) PhysicalAccess.RESTRICTED else PhysicalAccess.OFFLINE
        }
        // A probe that outlived a change of the physical network is reported as STALE.
        return if (epochAtStart == physicalNetworkEpoch) result else PhysicalAccess.STALE
    }

    /**
     * Each probe result is tagged by this counter and compared against it after probing.
     */
    // Incremented on every physical underlay change, including a validation change on the same Network.
    private var physicalNetworkEpoch: Long = 0L

    /**
     * Means libbox produced a TUN descriptor and the command server object still exists. It does
     * not say whether traffic flows.
     */
    private fun hasLiveTunnel(): Boolean = vpnInterface != null && commandServer != null


    /**
     * Runs for as long as its job is active. Startup mode needs 2 counted failures at 3 s
     * intervals (1 s for a manual connect), and stable mode needs 3 at 10 s. The first success
     * ends startup, clears every wait and connect flag, commits a pending server switch, reports
     * connect_success and starts the heartbeat. Reaching the failure threshold triggers a direct
     * physical probe that chooses between the two waits and failover.
     */
    internal suspend fun monitorHealth(scope: CoroutineScope, alreadyVerified: Boolean) {
        val warmupStartedAt = SystemClock.elapsedRealtime()

        // A tunnel that is already verified gets 5 s before its first check. A new tunnel is
        // checked after 250 ms.
        delay(if (alreadyVerified) 5000L else 250L)

        while (scope.isActive) {
            val underlyingNetwork = findUnderlyingNetwork()
            // Entering the internet wait also stops this monitor, so returning here ends the loop
            // cleanly.
            if (underlyingNetwork == null) {
                enterWaitingForInternet("health_no_underlying_network")
                return
            }

            // While a wait, pause, reconnect or disconnect makes checking pointless, the loop
            // idles in 10 s steps instead of ending, so monitoring picks up again when the
            // condition clears.
            if (!shouldRunHealthCheck()) {
                delay(10000)
                continue
            }

            val startupMode = !startupHealthPassed
            val fastManualFailover = startupMode && manualConnectFastFailover
            val needFailures = if (startupMode) 2 else 3
            val healthIntervalMs = when {
                fastManualFailover -> 1000L
                startupMode -> 3000L
                else -> 10000L
            }
            val healthMode = when {
                fastManualFailover -> "manual-startup"
                startupMode -> "startup"
                else -> "stable"
            }

            val ok = checkInternetThroughVpn(batchTimeoutMs = HEALTH_PROBE_BATCH_TIMEOUT_MS)

            if (ok) {
                if (!startupHealthPassed) {
                    startupHealthPassed = true
                    waitingForInternet = false
                    waitingForVpnAccess = false
                    keepVpnAccessWaitingVisible = false
                    keepInternetWaitingVisible = false
                    isInitialConnectInProgress = false
                    manualConnectFastFailover = false
                    resumeRequested = false
                    cancelConnectingWatchdog()
                    resetFailoverSequence()

                    // The switch is committed only if the tunnel that just passed is the failover
                    // target. The server-changed broadcast goes out before the connected status
                    // below, so the UI learns of the new server before it sees the connection as
                    // connected.
                    pendingServerSwitch?.let { pendingSwitch ->
                        if (pendingSwitch.targetServerId == currentServerId) {
                            pendingServerSwitch = null
                            serviceScope.launch { saveSelectedServerAfterFailover(pendingSwitch.targetServerId) }
                            sendServerChangedBroadcast(
                                fromServerId = pendingSwitch.originalServerId,
                                toServerId = pendingSwitch.targetServerId,
                                toServerName = currentServerName,
                                reason = pendingSwitch.reason
                            )
                        }
                    }

                    debugLog("health startup OK, switch to stable mode")
                    currentStatusText = "Подключено"
                    updateNotification()
                    sendStatus("Подключено")

                    if (!connectionAttemptSuccessSent) {
                        connectionAttemptSuccessSent = true
                        connectedAtMs = System.currentTimeMillis()
                        sendVpnEventAsync("connect_success", currentServerId, reason = connectionAttemptReason, connectTimeMs = elapsedConnectionAttemptMs())
                        startHeartbeatLoop()
                    }
                }

                if (consecutiveHealthFailures > 0) {
                    debugLog("health OK, reset failures")
                }
                consecutiveHealthFailures = 0
                // Written on every success, which refreshes the persisted update time about every
                // 10 s in stable mode.
                saveRuntimeStatus("Подключено", true)
            } else {
                // During the startup warmup window failed checks are retried without being counted
                val startupGraceMs = if (fastManualFailover) 3000L else 5000L
                // warmupStartedAt includes the initial 250 ms delay. For example, with checks that
                // fail at once in normal startup, the failures at about 0.25 s and 3.25 s are not
                // counted, about 6.25 s counts as 1, and about 9.25 s reaches 2.
                if (startupMode && SystemClock.elapsedRealtime() - warmupStartedAt < startupGraceMs) {
                    debugLog("health startup warmup: retry without counting a failure")
                    delay(healthIntervalMs)
                    continue
                }

                consecutiveHealthFailures++
                debugLog("health FAIL $consecutiveHealthFailures/$needFailures mode=$healthMode")

                // The counter is reset before probing, so another threshold needs fresh failures.
                // The waits and failover call stopHealthMonitor, which cancels this job. The 15 s
                // delay therefore mostly matters after a STALE result, or when failover declines
                // to start.
                if (consecutiveHealthFailures >= needFailures) {
                    consecutiveHealthFailures = 0
                    val reason = if (startupMode) "no_internet_startup" else "no_internet_stable"
                    sendVpnEventAsync("health_failed", currentServerId, reason = reason)

                    when (probePhysicalAccess(fastManual = fastManualFailover)) {
                        BondVpnService.PhysicalAccess.OFFLINE -> enterWaitingForInternet("health_physical_unavailable")
                        BondVpnService.PhysicalAccess.RESTRICTED -> enterWaitingForVpnAccess("health_carrier_restricted", restricted = true)
                        BondVpnService.PhysicalAccess.STALE -> debugLog("health: underlay changed during probe; wait for recheck")
                        BondVpnService.PhysicalAccess.OPEN -> triggerFailover(reason = reason)
                    }
                    delay(15000L)
                }
            }

            delay(healthIntervalMs)
        }
    }

    /**
     * Tests an existing tunnel instead of rebuilding it. If a check through the proxy succeeds and
     * the physical network did not change meanwhile, it clears the wait and connect flags, commits
     * any pending switch, restarts the stats, health (already verified) and heartbeat loops, and
     * returns true. It returns false without side effects when there is no live tunnel, the user
     * stopped or paused, a rebuild is running, the check fails, or the epoch moved.
     */
    private suspend fun recoverWorkingTunnel(reason: String): Boolean {
        if (!hasLiveTunnel() || userRequestedDisconnect || isPaused || isReconnectInProgress) {
            return false
        }
        // The check can take up to the batch timeout. A network change during that time makes its
        // success meaningless for the new underlay.
        val generation = physicalNetworkEpoch
        if (!checkInternetThroughVpn(HEALTH_PROBE_BATCH_TIMEOUT_MS)) return false
        if (generation != physicalNetworkEpoch || userRequestedDisconnect || isPaused || !hasLiveTunnel()) {
            return false
        }
        Log.i("BondVpnService", "Existing VPN tunnel verified after $reason")
        waitingForInternet = false
        waitingForVpnAccess = false
        keepInternetWaitingVisible = false
        keepVpnAccessWaitingVisible = false
        isInitialConnectInProgress = false
        manualConnectFastFailover = false
        resumeRequested = false
        cancelConnectingWatchdog()
        resetFailoverSequence()
        val pending = pendingServerSwitch
        if (pending != null && pending.targetServerId == currentServerId) {
            pendingServerSwitch = null
            val targetId = pending.targetServerId
            serviceScope.launch { saveSelectedServerAfterFailover(targetId) }
            sendServerChangedBroadcast(
                fromServerId = pending.originalServerId,
                toServerId = pending.targetServerId,
                toServerName = currentServerName,
                reason = pending.reason
            )
        }
        currentStatusText = "Подключено"
        updateNotification()
        sendStatus("Подключено")
        startStatsLoop()
        startHealthMonitor(alreadyVerified = true)
        if (!connectionAttemptSuccessSent) {
            connectionAttemptSuccessSent = true
            connectedAtMs = System.currentTimeMillis()
            sendVpnEventAsync(
                eventName = "connect_success",
                serverId = currentServerId,
                reason = connectionAttemptReason,
                connectTimeMs = elapsedConnectionAttemptMs()
            )
        }
        startHeartbeatLoop()
        return true
    }

    /**
     * Submits one direct probe per URL and returns true on the first one that answers true, within
     * a 4.5 s overall deadline. For example, with three URLs, if the first returns false at 300 ms
     * and the second true at 800 ms, the result is true and the third is cancelled. A probe that
     * throws counts as false. The finally block interrupts any probes still running.
     */
    private fun checkDirectAnyParallel(network: Network, urls: List<String>): Boolean {
        if (urls.isEmpty()) return false
        val completion = ExecutorCompletionService<Boolean>(healthProbePool)
        val futures = urls.map { url ->
            completion.submit(Callable { checkDirectUrl(network, url) })
        }
        val deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(4500L)
        return try {
            repeat(futures.size) {
                val remainingNs = deadlineNs - System.nanoTime()
                if (remainingNs <= 0L) return false
                val finished = completion.poll(remainingNs, TimeUnit.NANOSECONDS) ?: return false
                if (runCatching { finished.get() }.getOrDefault(false)) return true
            }
            false
        } finally {
            futures.forEach { it.cancel(true) }
        }
    }

    /**
     * Network.openConnection binds the request to that physical network, so the probe does not go
     * through the VPN. Redirects are not followed, so probeResponse sees a captive portal's
     * Location header instead of the portal page. Each probe has 2 s connect and 2 s read
     * timeouts, and any failure counts as no access.
     */
    private fun checkDirectUrl(network: Network, address: String): Boolean {
        val connection = try {
            (network.openConnection(URL(address)) as HttpURLConnection).apply {
                connectTimeout = 2000
                readTimeout = 2000
                requestMethod = "GET"
                instanceFollowRedirects = false
                useCaches = false
            }
        } catch (error: Exception) {
            debugLog("physical probe failed ${URL(address).host}: ${error.javaClass.simpleName}")
            return false
        }
        return try {
            probeResponse(connection, address)
        } catch (error: Exception) {
            debugLog("physical probe failed ${URL(address).host}: ${error.javaClass.simpleName}")
            false
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Known connectivity-check hosts must give their exact expected answer. One needs status 200
     * with its marker text in the first 128 characters of the body, and the two 204 hosts need
     * exactly 204, so a portal answering 200 fails. Any other host passes with a 2xx or 3xx
     * status, but a redirect passes only if it stays on the probed host or one of its subdomains.
     */
    private fun probeResponse(connection: HttpURLConnection, address: String): Boolean {
        val code = connection.responseCode
        val host = URL(address).host
        return when (host) {
            "www.msftconnecttest.com" -> code == 200 && connection.inputStream.bufferedReader()
                .use { it.readText().take(128) }.contains("Microsoft Connect Test", true)
            "cp.cloudflare.com", "connectivitycheck.gstatic.com" -> code == 204
            else -> {
                if (code !in 200..399) return false
                val redirect = connection.getHeaderField("Location")
                // A redirect only counts when it stays on the probed host or one of its subdomains
                if (redirect.isNullOrBlank()) true else runCatching {
                    val target = URL(URL(address), redirect).host
                    target == host ||
                        target.endsWith(".$host") ||
                        (host == "ya.ru" && target.endsWith(".ya.ru")) ||
                        (host == "vk.ru" && target.endsWith(".vk.ru"))
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Persists the disconnected status before any session exists and starts watching physical
     * networks for the whole life of the service.
     */
    override fun onCreate() {
        super.onCreate()
        saveDisconnectedRuntimeStatus()
        registerNetworkCallbackSafe()
    }

    /**
     * Each action returns START_STICKY, except on the paths that stop the service. The connect
     * branch resets every wait, failover and health field before starting, so nothing from an
     * earlier session survives into the new attempt.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Restarted by the system without an intent: stop if there is no config to restore.
        if (intent == null && currentConfigJson.isNullOrBlank()) {
            saveDisconnectedRuntimeStatus()
            stopSelf(startId)
            return START_NOT_STICKY
        }

        when (intent?.action) {
            ACTION_CONNECT -> {
                userRequestedDisconnect = false
                waitingForInternet = false
                waitingForVpnAccess = false
                keepVpnAccessWaitingVisible = false
                keepInternetWaitingVisible = false
                vpnAccessRecoveryJob?.cancel()
                vpnAccessRecoveryJob = null
                networkLostJob?.cancel()
                internetWaitJob?.cancel()
                pendingPhysicalRecheck = false
                isInitialConnectInProgress = true
                manualConnectFastFailover = true
                disconnectEventSent = false
                reconnectJob?.cancel()
                reconnectJob = null

                stopHealthMonitor()
                stopHeartbeatLoop()
                stopStatsLoop()

                // A missing server id arrives as -1 and becomes null below. connectRealTunnel
                // still receives -1, and startHealthMonitor later refuses to monitor such a
                // session.
                val serverId = intent.getIntExtra(EXTRA_SERVER_ID, -1)
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()

                currentServerId = serverId.takeIf { it >= 0 }
                currentServerName = serverName
                currentConfigJson = configJson
                currentServerIsFree = inferIsFreeFromConfig(serverId, configJson)

                // A new key makes any telemetry still retrying for the previous session stop at
                // its next check.
                vpnSessionKey = newVpnSessionKey()
                connectedAtMs = 0L
                resetFailoverSequence()
                pendingServerSwitch = null
                consecutiveHealthFailures = 0
                startupHealthPassed = false
                resetFailoverWindow()
                // Cleared so that the connecting status below is broadcast even if the UI last
                // heard the same text.
                lastUiStatusSent = ""

                currentStatusText = "Подключение..."
                sendStatus(currentStatusText)

                // Started before connecting, so the service is in the foreground before the
                // blocking libbox setup runs on the main thread.
                startForegroundWithType()

                beginConnectionAttempt("user_connect")
                connectRealTunnel(serverId, serverName, configJson)
                return START_STICKY
            }

            ACTION_PAUSE -> {
                pauseTunnel()
                return START_STICKY
            }

            ACTION_RESUME -> {
                resumeTunnel()
                return START_STICKY
            }

            ACTION_DISCONNECT -> {
                // TvMainActivity sends DISCONNECT through startForegroundService, which requires
                // startForeground before the service stops; fullDisconnect then removes it.
                startForegroundWithType()
                userRequestedDisconnect = true
                isInitialConnectInProgress = false
                manualConnectFastFailover = false
                fullDisconnect(notifyUi = true, clearSession = true)
                return START_STICKY
            }

            // Broadcasts the status computed from the flags. The service stops only when
            // hasActiveOrRecoverableSession finds nothing to keep, which includes the case where
            // no config is held.
            ACTION_QUERY_STATUS -> {
                publishAuthoritativeRuntimeStatus()
                if (!hasActiveOrRecoverableSession()) {
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                return START_STICKY
            }

            else -> {
                debugLog("onStartCommand(): unknown action")
                return START_STICKY
            }
        }
    }

    /**
     * From Android 14 on, startForeground needs an explicit foreground service type, and the
     * special-use type is passed here.
     */
    private fun startForegroundWithType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Registered once for the life of the service. A failed registration is logged and left false,
     * so a later call can try again.
     */
    private fun registerNetworkCallbackSafe() {
        if (networkCallbackRegistered) return

        runCatching {
            // Only physical networks: VPN transports are excluded from the underlay.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()

            connectivityManager.registerNetworkCallback(request, networkCallback)
            networkCallbackRegistered = true
            debugLog("registerNetworkCallback(physical networks) OK")
        }.onFailure {
            Log.w(TAG, "registerNetworkCallback() failed")
        }
    }

    private fun unregisterNetworkCallbackSafe() {
        if (!networkCallbackRegistered) return

        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
            debugLog("unregisterNetworkCallback() OK")
        }.onFailure {
            Log.w(TAG, "unregisterNetworkCallback() failed")
        }
    }

    /**
     * Reacts to any physical network event. It ignores networks that are not usable, picks the
     * best underlay, and bumps the epoch when that underlay or its validated flag changed, which
     * also cancels a pending lost-network recheck. A real switch reapplies the underlying
     * networks. A reconnect is scheduled at most once per second, either after a change of the
     * current or best network or when a wait ends because the best network is validated.
     */
    private fun handleNetworkMaybeChanged(
        changedNetwork: Network?,
        changedCaps: NetworkCapabilities? =
            connectivityManager.getNetworkCapabilities(changedNetwork)
    ) {
        // The default argument reads the changed network's capabilities at call time. A network
        // that has lost its internet capability, or is a VPN, is ignored entirely.
        if (!isUsableUnderlyingNetwork(changedCaps)) return
        val activeNetwork = findUnderlyingNetwork() ?: return
        val activeCaps = connectivityManager.getNetworkCapabilities(activeNetwork)

        val preferredValidated =
            activeCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        // The same Network handle can change only in its validation state.
        val underlayChanged = activeNetwork != lastUnderlyingNetwork
        val capabilityChanged =
            activeNetwork == lastUnderlyingNetwork && lastPreferredValidated != preferredValidated
        val physicalChanged = underlayChanged || capabilityChanged
        if (physicalChanged) {
            physicalNetworkEpoch++
            lastUnderlyingNetwork = activeNetwork
            lastPreferredValidated = preferredValidated
            networkLostJob?.cancel()
            if (underlayChanged) {
                debugLog("Physical underlay switched: ${if (activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) "Wi-Fi" else "other"}")
                applyUnderlyingNetworks()
            }
        }

        // While waiting, a Wi-Fi capability change gets past the filter even if that Wi-Fi is not
        // the best network, so a Wi-Fi that becomes usable is noticed sooner.
        val preferredWiFiChanged = (waitingForInternet || waitingForVpnAccess) &&
            changedCaps != null &&
            changedCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        if (changedNetwork == activeNetwork || underlayChanged || preferredWiFiChanged) {
            val now = System.currentTimeMillis()
            val preferredBecameUsableAfterWait = (waitingForInternet || waitingForVpnAccess) &&
                preferredValidated
            // The time check debounces bursts. For example, two capability changes 400 ms apart
            // both bump the epoch, but only the first can schedule a reconnect.
            if ((physicalChanged || preferredBecameUsableAfterWait) &&
                now - lastPhysicalChangeAtMs >= 1_000L
            ) {
                lastPhysicalChangeAtMs = now
                // && binds tighter than ||. A wait always leads to scheduling, while a plain
                // change needs shouldReconnectOnNetworkChange. scheduleReconnect checks that again
                // anyway.
                if (waitingForInternet || waitingForVpnAccess || physicalChanged && shouldReconnectOnNetworkChange()) {
                    scheduleReconnect("physical_network_changed")
                }
            }
        }
    }

    /**
     * Stops the health, heartbeat, stats and watchdog loops but leaves the tunnel itself running.
     * A 10 s poll then tries, in order, to reuse the tunnel, to move to the VPN-access wait on
     * restricted access, and to schedule a reconnect when access is open. It does nothing once the
     * user stopped, paused or disconnected, or when no config is held.
     */
    private fun enterWaitingForInternet(reason: String) {
        if (isDisconnecting || userRequestedDisconnect || isPaused) return
        if (currentConfigJson.isNullOrBlank()) return

        // Already waiting with a running poll.
        if (waitingForInternet && internetWaitJob?.isActive == true) return

        Log.w(TAG, "Waiting for underlying Internet: $reason")

        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false
        keepInternetWaitingVisible = true
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null
        waitingForInternet = true
        // Any reconnect scheduled before the wait is dropped, and the poll below decides when to
        // reconnect.
        reconnectJob?.cancel()
        reconnectJob = null

        cancelConnectingWatchdog()
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()

        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L
        currentStatusText = "Ожидание интернета"
        updateNotification()
        sendStatus(currentStatusText)

        manualConnectFastFailover = false

        // Periodic fallback in case a network callback is missed.
        internetWaitJob?.cancel()
        // After OPEN the poll keeps running and schedules again each round, but scheduleReconnect
        // coalesces those calls. The loop ends when reconnectTunnelAfterNetworkChange clears
        // waitingForInternet.
        internetWaitJob = serviceScope.launch {
            while (isActive && waitingForInternet && !userRequestedDisconnect) {
                delay(10_000)
                if (!isReconnectInProgress && reconnectJob?.isActive != true) {
                    if (recoverWorkingTunnel("internet_wait_poll")) {
                        return@launch
                    }
                    when (probePhysicalAccess()) {
                        PhysicalAccess.OFFLINE -> Unit
                        PhysicalAccess.STALE -> Unit
                        PhysicalAccess.RESTRICTED -> {
                            enterWaitingForVpnAccess("restricted_physical_network", true)
                            return@launch
                        }
                        PhysicalAccess.OPEN -> {
                            scheduleReconnect("internet_restored_poll")
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the session and the TUN while the VPN server or API cannot be reached. Without any
     * physical network it hands over to the internet wait. Unlike enterWaitingForInternet, it
     * refreshes the flags and the status on each call and skips only a second poll job. The
     * restricted flag chooses which waiting text is shown.
     */
    internal fun enterWaitingForVpnAccess(reason: String, restricted: Boolean = false) {
        if (isDisconnecting || userRequestedDisconnect || isPaused || currentConfigJson.isNullOrBlank()) return
        if (findUnderlyingNetwork() == null) {
            enterWaitingForInternet("vpn_access_no_physical_network")
            return
        }

        Log.w("BondVpnService", "VPN endpoint/API unavailable, retaining session: $reason")
        waitingForVpnAccess = true
        manualConnectFastFailover = false
        vpnWaitStatusText = if (restricted) "Доступ к интернету ограничен" else "Восстановление VPN"
        keepVpnAccessWaitingVisible = true
        keepInternetWaitingVisible = false
        waitingForInternet = false
        isInitialConnectInProgress = false
        cancelConnectingWatchdog()
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()
        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L
        currentStatusText = vpnWaitStatusText
        updateNotification()
        sendStatus(vpnWaitStatusText)
        if (vpnAccessRecoveryJob?.isActive == true) return
        // Poll until the tunnel recovers or the physical network state changes.
        vpnAccessRecoveryJob = serviceScope.launch {
            while (isActive && waitingForVpnAccess && !userRequestedDisconnect && !isPaused) {
                delay(VPN_WAIT_POLL_INTERVAL_MS)
                while (waitingForVpnAccess && !userRequestedDisconnect && !isPaused) {
                    if (!isReconnectInProgress && reconnectJob?.isActive != true) {
                        if (recoverWorkingTunnel("vpn_wait_poll")) return@launch
                        when (probePhysicalAccess()) {
                            PhysicalAccess.OFFLINE -> {
                                enterWaitingForInternet("vpn_access_no_physical_internet")
                                return@launch
                            }
                            PhysicalAccess.RESTRICTED -> {
                                if (vpnWaitStatusText != "Доступ к интернету ограничен") {
                                    vpnWaitStatusText = "Доступ к интернету ограничен"
                                    currentStatusText = vpnWaitStatusText
                                    updateNotification()
                                    sendStatus(vpnWaitStatusText)
                                }
                                debugLog("VPN wait: restricted physical access, keep TUN")
                            }
                            PhysicalAccess.STALE -> Unit
                            PhysicalAccess.OPEN -> {
                                if (!isReconnectInProgress && reconnectJob?.isActive != true) {
                                    scheduleReconnect("vpn_access_physical_recovered")
                                }
                            }
                        }
                    }
                    if (!isActive || !waitingForVpnAccess || userRequestedDisconnect || isPaused) return@launch
                    delay(VPN_WAIT_POLL_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * A usable underlay needs the internet capability and must not be a VPN, so this service's own
     * tunnel is never picked as an underlay.
     */
    private fun isUsableUnderlyingNetwork(capabilities: NetworkCapabilities?): Boolean {
        if (capabilities == null) return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return true
    }

    /**
     * Passing null lets the system track the default network as the VPN's underlying network,
     * instead of pinning a network chosen here. It is skipped on Android TV.
     */
    private fun applyUnderlyingNetworks() {
        if (isAndroidTv()) {
            debugLog("setUnderlyingNetworks skipped in service for Android TV")
            return
        }
        runCatching {
            setUnderlyingNetworks(null)
            debugLog("setUnderlyingNetworks(null) OK")
        }.onFailure {
            Log.w("BondVpnService", "setUnderlyingNetworks failed")
        }
    }

    /**
     * Used as the gate by every network-driven reconnect. No session, a user stop, a pause or a
     * disconnect in progress all block it, and so does an initial connect that is still running,
     * unless the service is waiting for internet.
     */
    private fun shouldReconnectOnNetworkChange(): Boolean {
        if (isDisconnecting || userRequestedDisconnect || isPaused) {
            return false
        }
        if (isInitialConnectInProgress && !waitingForInternet) {
            return false
        }
        if (currentConfigJson.isNullOrBlank()) {
            return false
        }
        return true
    }

    /**
     * Keeps at most one reconnect job. A request while one runs only sets pendingPhysicalRecheck.
     * The job waits NETWORK_SETTLE_DELAY_MS for the network to settle, and its finally block
     * schedules exactly one follow-up if a request arrived meanwhile and reconnecting is still
     * allowed. For example, three changes during one reconnect lead to one extra reconnect, not
     * three.
     */
    private fun scheduleReconnect(reason: String) {
        if (!shouldReconnectOnNetworkChange()) return
        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            pendingPhysicalRecheck = true; debugLog("scheduleReconnect(): already scheduled, follow-up queued")
            return
        }

        lastReconnectReason = reason

        reconnectJob = serviceScope.launch {
            try {
                delay(NETWORK_SETTLE_DELAY_MS)
                reconnectTunnelAfterNetworkChange(lastReconnectReason)
            } finally {
                reconnectJob = null
                if (pendingPhysicalRecheck && shouldReconnectOnNetworkChange()) {
                    pendingPhysicalRecheck = false
                    scheduleReconnect("physical_network_changed_during_check")
                } else {
                    pendingPhysicalRecheck = false
                }
            }
        }
    }

    /**
     * Without a network it enters the internet wait. Otherwise it reuses the tunnel if it still
     * works, then probes physical access, and rebuilds the tunnel only when access is OPEN. A
     * STALE probe rebuilds nothing and sets the recheck flag, which scheduleReconnect's finally
     * block turns into a new attempt.
     */
    private suspend fun reconnectTunnelAfterNetworkChange(reason: String) {
        if (!shouldReconnectOnNetworkChange()) return
        if (isReconnectInProgress) return

        if (findUnderlyingNetwork() == null) {
            enterWaitingForInternet("reconnect_without_internet")
            return
        }

        if (recoverWorkingTunnel("network_change_$reason")) return

        when (probePhysicalAccess()) {
            PhysicalAccess.OFFLINE -> {
                enterWaitingForInternet("reconnect_no_actual_internet")
                return
            }
            PhysicalAccess.RESTRICTED -> {
                enterWaitingForVpnAccess("reconnect_carrier_restriction", true)
                return
            }
            PhysicalAccess.STALE -> {
                pendingPhysicalRecheck = true
                return
            }
            PhysicalAccess.OPEN -> Unit
        }

        val configJson = currentConfigJson ?: return

        waitingForInternet = false
        waitingForVpnAccess = false
        internetWaitJob?.cancel()
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null

        // Set only around the rebuild and cleared in finally, even if connectRealTunnel throws, so
        // failover and waits are not locked out afterwards.
        isReconnectInProgress = true
        try {
            debugLog("reconnectTunnelAfterNetworkChange(): $reason")

            currentStatusText = "Подключение..."
            updateNotification()
            sendStatus("Подключение...")

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()

            currentRxSpeedBps = 0L
            currentTxSpeedBps = 0L

            // The old tunnel is torn down and given 150 ms before connectRealTunnel starts a new
            // one.
            cleanupRuntimeOnly()
            delay(150)

            beginConnectionAttempt(reason)
            connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
        } finally {
            isReconnectInProgress = false
        }
    }

    /**
     * Decides what an unexpected stop leads to. The order matters: an ongoing VPN-access wait or
     * internet wait keeps waiting, a missing network starts the internet wait, a user stop, pause
     * or missing config leads to a full disconnect that keeps the session fields, and otherwise a
     * reconnect starts unless one is already running.
     */
    private fun handleUnexpectedTunnelStop(reason: String = "unexpected_tunnel_stop") {
        if (waitingForVpnAccess) {
            enterWaitingForVpnAccess(reason)
            return
        }

        if (waitingForInternet || findUnderlyingNetwork() == null) {
            enterWaitingForInternet(reason)
            return
        }

        if (userRequestedDisconnect || isPaused || currentConfigJson.isNullOrBlank()) {
            debugLog("handleUnexpectedTunnelStop(): ignore")
            fullDisconnect(notifyUi = true, clearSession = false)
            return
        }

        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            debugLog("handleUnexpectedTunnelStop(): reconnect already running")
            return
        }

        reconnectJob = serviceScope.launch {
            reconnectAfterUnexpectedStop(reason)
        }
    }

    /**
     * Builds and starts the tunnel synchronously on the caller's thread. The steps are: parse the
     * config, build, sanitize and validate the sing-box JSON, write it to storage, set up libbox,
     * start the command server and the service, then take the TUN and start the stats and health
     * loops. Success is decided later by the health monitor. On an exception, the catch block
     * chooses between the internet wait, a return to pause, the VPN-access wait and a final stop.
     */
    private fun connectRealTunnel(
        serverId: Int,
        serverName: String,
        configJson: String
    ) {
        try {
            debugLog("connectRealTunnel() start")

            if (findUnderlyingNetwork() == null) {
                enterWaitingForInternet("connect_without_internet")
                return
            }
            waitingForInternet = false

            stopHealthMonitor()
            stopHeartbeatLoop()
            cleanupRuntimeOnly()

            currentStatusText = "Подключение..."
            updateNotification()
            sendStatus("Подключение...")

            // Thrown so that a blank config takes the same catch path as any other start failure,
            // with "empty_config" as the reported reason.
            if (configJson.isBlank()) {
                throw IllegalStateException("empty_config")
            }

            val bondConfig = VpnConfigParser.parse(configJson)
            debugLog("Config parsed OK")

            // Reads the routing preferences with runBlocking, which blocks the calling thread
            // until they are loaded.
            val routeBypassDomains = loadEffectiveBypassDomains()
            val tvMode = isAndroidTv()

            debugLog("Building sing-box config. isTv=$tvMode, abis=${Build.SUPPORTED_ABIS.joinToString()}")

            // Sanitizing runs before validation. The sanitizer removes the path field from vless
            // outbounds, so the validator's path check rejects only configs this step could not
            // fix.
            val singBoxConfigJson = sanitizeSingBoxConfig(
                SingBoxConfigBuilder.build(
                    config = bondConfig,
                    routeBypassDomains = routeBypassDomains,
                    isAndroidTv = tvMode
                )
            )

            validateSingBoxConfigOrThrow(singBoxConfigJson)

            SingBoxConfigStorage.write(this, singBoxConfigJson)
            debugLog("SingBox config file prepared")

            val setupOptions = SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = filesDir.absolutePath
                tempPath = cacheDir.absolutePath
                fixAndroidStack = true
                commandServerListenPort = 8964
                commandServerSecret = "<COMMAND_SERVER_SECRET>"
                logMaxLines = 300L
                debug = false
            }
            Libbox.setup(setupOptions)

            debugLog("Libbox.setup() OK")

            platformInterface = BondPlatformInterface(this)

            // A disconnect requested through the command server is handled exactly like an
            // unexpected tunnel stop. It arrives on a libbox thread, so it is handed to the main
            // thread rather than closing the command server from inside its own callback.
            val handler = BondCommandServerHandler {
                Log.w(TAG, "BondCommandServerHandler requested disconnect")
                serviceScope.launch { handleUnexpectedTunnelStop("command_server_disconnect") }
            }

            // platformInterface was assigned just above. The command server uses it for the
            // platform calls it makes while running.
            commandServer = Libbox.newCommandServer(handler, platformInterface!!)
            debugLog("CommandServer created")

            commandServer!!.start()
            debugLog("CommandServer started")

            val overrideOptions = OverrideOptions().apply {
                autoRedirect = false
            }

            commandServer!!.startOrReloadService(
                singBoxConfigJson,
                overrideOptions
            )

            debugLog("startOrReloadService() OK")

            // May be null if libbox did not create a TUN. hasLiveTunnel is then false, so reuse is
            // never attempted for this session.
            vpnInterface = platformInterface?.getTunInterface()
            // Clearing the pause here is what ends a pause after a successful resume. A failed
            // resume never reaches this line.
            isPaused = false
            applyUnderlyingNetworks()

            currentStatusText = "Подключение..."

            // Takes the current totals as the baseline, so the first stats tick measures only
            // traffic since this start.
            resetTrafficStats()
            startStatsLoop()
            // With a server id of 0 or below, monitoring is skipped and nothing ever passes
            // startup. The connecting watchdog then ends the attempt after 25 s.
            startHealthMonitor()
            updateNotification()

            debugLog("VPN established via libbox OK, waiting startup health check")

        } catch (e: Exception) {
            Log.e(TAG, "VPN connect error", e)

            sendVpnEventAsync(
                eventName = "connect_failed",
                serverId = currentServerId,
                reason = e.message ?: "tunnel_start_failed",
                connectTimeMs = elapsedConnectionAttemptMs()
            )

            // Reports connect_failed first and then chooses an outcome: no network leads to the
            // internet wait, a failed resume returns to pause, a session with a positive server id
            // is kept in the VPN-access wait, and only the rest stops the service.
            if (findUnderlyingNetwork() == null && !userRequestedDisconnect) {
                enterWaitingForInternet("connect_error_no_internet")
                return
            }

            if (resumeRequested && !userRequestedDisconnect) {
                returnToPausedAfterResumeFailure(e.message ?: "resume_tunnel_start_failed")
                return
            }

            cancelConnectingWatchdog()
            isInitialConnectInProgress = false

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()
            cleanupRuntimeOnly()

            // For example, if server 7 fails to start, 7 is added to the failed set and the
            // session waits for VPN access, and any later failover request excludes 7.
            if (!userRequestedDisconnect && !isDisconnecting && !currentConfigJson.isNullOrBlank() && (currentServerId ?: 0) > 0) {
                currentServerId?.let { failedServerIdsThisSession += it }
                enterWaitingForVpnAccess("tunnel_start_failed:${e.javaClass.simpleName}")
                return
            }

            currentStatusText = "Ошибка подключения"
            updateNotification()

            sendError("Не удалось подключиться")
            saveDisconnectedRuntimeStatus()
            stopSelf()
        }
    }

    /**
     * Replaces any running monitor. A session without a positive server id is not monitored, and
     * its initial-connect flag is cleared. alreadyVerified starts directly in stable mode, with
     * the first check after 5 s.
     */
    private fun startHealthMonitor(alreadyVerified: Boolean = false) {
        stopHealthMonitor()
        if (currentServerId == null || currentServerId!! <= 0) {
            debugLog("startHealthMonitor(): skipped, bad serverId")
            isInitialConnectInProgress = false
            return
        }
        consecutiveHealthFailures = 0
        startupHealthPassed = alreadyVerified
        healthJob = serviceScope.launch {
            monitorHealth(this, alreadyVerified)
        }
    }

    /**
     * Also clears startupHealthPassed, so any stop, including the one inside each wait, drops the
     * session back to unverified.
     */
    private fun stopHealthMonitor() {
        healthJob?.cancel()
        healthJob = null
        consecutiveHealthFailures = 0
        startupHealthPassed = false
    }

    /**
     * The VPN-access wait is not listed because entering it already stops the monitor.
     */
    private fun shouldRunHealthCheck(): Boolean {
        return !isDisconnecting &&
            !userRequestedDisconnect &&
            !waitingForInternet &&
            !isReconnectInProgress &&
            !isPaused &&
            !currentConfigJson.isNullOrBlank() &&
            currentServerId != null &&
            currentServerId!! > 0
    }

    // Probes all health URLs in parallel; true as soon as one answers within the batch timeout.
    private suspend fun checkInternetThroughVpn(batchTimeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        // Probes all health URLs at once on the shared pool.
        val completionService = ExecutorCompletionService<Boolean>(healthProbePool)
        val tasks = healthUrls.map { url ->
            completionService.submit(Callable { checkOneHealthUrlThroughProxy(url) })
        }

        fun cancelTasks() {
            tasks.forEach { task ->
                task.cancel(true)
            }
        }

        // The batch deadline bounds the whole wait, even though one probe's connect and read
        // timeouts could add up to 5 s. For example, if all three URLs hang, the poll waits out
        // the 5.5 s budget, returns false and interrupts the probes.
        val totalBudgetNanos = TimeUnit.MILLISECONDS.toNanos(batchTimeoutMs)
        val deadlineNanos = System.nanoTime() + totalBudgetNanos

        return@withContext try {
            repeat(tasks.size) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0L) return@withContext false

                val future = completionService.poll(remainingNanos, TimeUnit.NANOSECONDS)
                    ?: return@withContext false

                val success = runCatching { future.get() }.getOrDefault(false)
                if (success) return@withContext true
            }

            false
        } finally {
            cancelTasks()
        }
    }

    /**
     * Sends the request through a SOCKS proxy on loopback port 2080, not through a chosen Network.
     * Any 2xx or 3xx status counts as success, which is looser than the exact answers that
     * probeResponse checks for direct probes.
     */
    private fun checkOneHealthUrlThroughProxy(urlString: String): Boolean {
        var connection: HttpURLConnection? = null

        return try {
            val proxy = Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", 2080)
            )

            val url = URL(urlString)
            connection = (url.openConnection(proxy) as HttpURLConnection).apply {
                connectTimeout = 2_500
                readTimeout = 2_500
                requestMethod = "GET"
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", "BondVPN/1.1.3")
            }

            val code = connection.responseCode
            code in 200..399
        } catch (e: Exception) {
            debugLog("checkOneHealthUrlThroughProxy() failed: ${e.javaClass.simpleName}")
            false
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Starts a failover only if there is a network, health checking is allowed, no rebuild is
     * running, and the rate limit allows it. A session over the limit waits for VPN access rather
     * than disconnecting. The connecting watchdog is cancelled so that it cannot fail the
     * connection while the switch runs.
     */
    fun triggerFailover(reason: String) {
        if (findUnderlyingNetwork() == null) {
            enterWaitingForInternet("failover_without_internet")
            return
        }

        if (!shouldRunHealthCheck()) return

        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            debugLog("triggerFailover(): reconnect already running")
            return
        }

        if (!registerFailoverAttempt()) {
            Log.w(TAG, "triggerFailover(): too many attempts; wait rather than disconnect")
            enterWaitingForVpnAccess("failover_attempt_limit")
            return
        }

        val fromServerId = currentServerId ?: return
        cancelConnectingWatchdog()

        reconnectJob = serviceScope.launch {
            performFailover(fromServerId = fromServerId, reason = reason)
        }
    }


    /**
     * Marks the current server as failed, asks the endpoint for another one, rejects a candidate
     * that already failed this round, and preflights the new config before touching the running
     * tunnel. Only then does it tear the old tunnel down and connect the new one. Any failure
     * other than cancellation reports failover_failed and waits for VPN access.
     */
    private suspend fun performFailover(fromServerId: Int, reason: String) {
        if (isReconnectInProgress) return
        isReconnectInProgress = true

        try {
            Log.w(TAG, "performFailover(): from=$fromServerId reason=$reason")

            currentStatusText = "Подключение..."
            updateNotification()
            sendStatus("Подключение...")

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()

            currentRxSpeedBps = 0L
            currentTxSpeedBps = 0L

            sendVpnEventAsync(
                "failover_started",
                fromServerId,
                fromServerId,
                reason = reason
            )

            // Added before the request, so the request's exclusion list already contains the
            // server that is being left.
            failedServerIdsThisSession += fromServerId

            val newTarget = requestFailoverConfigWithRounds(
                excludeServerId = fromServerId,
                reason = reason
            )

            if (newTarget.serverId in failedServerIdsThisSession) {
                throw IllegalStateException("failover_repeated_candidate_${newTarget.serverId}")
            }

            try {
                preflightFailoverConfig(newTarget.configJson)
            } catch (e: Exception) {
                failedServerIdsThisSession += newTarget.serverId
                throw e
            }

            waitingForVpnAccess = false

            // Reached only after a usable config was obtained, so a failed lookup leaves the old
            // tunnel in place.
            cleanupRuntimeOnly()
            delay(150)

            currentServerId = newTarget.serverId
            currentServerName = newTarget.serverName
            currentConfigJson = newTarget.configJson
            currentServerIsFree = newTarget.isFree

            // The original server is kept across chained failovers. For example, if 5 fails over
            // to 8 and 8 to 11 before any health check passes, the switch reported later is from 5
            // to 11.
            pendingServerSwitch = PendingServerSwitch(
                pendingServerSwitch?.originalServerId ?: fromServerId,
                newTarget.serverId,
                reason
            )

            beginConnectionAttempt("failover:$reason")
            connectRealTunnel(
                serverId = newTarget.serverId,
                serverName = newTarget.serverName,
                configJson = newTarget.configJson
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "performFailover() failed", e)
            sendVpnEventAsync(
                "failover_failed",
                fromServerId,
                fromServerId,
                reason = e.message ?: reason
            )
            if (!userRequestedDisconnect) {
                enterWaitingForVpnAccess(e.message ?: "failover_failed")
            }
        } finally {
            // Clears the job reference even though triggerFailover assigned it, so a finished
            // failover never blocks the next one.
            isReconnectInProgress = false
            reconnectJob = null
        }
    }

    /**
     * Scores each usable network: validated adds 100, and Wi-Fi adds 30, Ethernet 25 and cellular
     * 10. For example, validated Wi-Fi scores 130, validated cellular 110 and unvalidated Wi-Fi
     * 30. Equal scores are ordered by the network's string form, so the order is stable between
     * calls. An error while listing networks yields an empty list.
     */
    private fun findUnderlyingNetworks(): List<Network> {
        val all = runCatching { connectivityManager.allNetworks.toList() }.getOrDefault(emptyList())

        return all
            .mapNotNull { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                if (!isUsableUnderlyingNetwork(caps)) return@mapNotNull null

                // Validated networks rank first, then by transport preference.
                val validated = caps!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val transportScore = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 25
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 10
                    else -> 0
                }

                Triple(network, (if (validated) 100 else 0) + transportScore, network.toString())
            }
            .sortedWith(
                compareByDescending<Triple<Network, Int, String>> { it.second }
                    .thenBy { it.third }
            )
            .map { it.first }
    }

    fun findUnderlyingNetwork(): Network? {
        return findUnderlyingNetworks().firstOrNull()
    }

    /**
     * Reasons mentioning startup report 6 s of failure and all others 30 s. For example,
     * "no_internet_startup" reports 6000.
     */
    fun failoverFailedForMs(reason: String): Long {
        return if (reason.contains("startup", ignoreCase = true)) 6_000L else 30_000L
    }

    /**
     * Runs the same parse, build, sanitize and validate chain as connectRealTunnel without
     * starting anything, so a bad failover config is rejected while the old tunnel keeps running.
     */
    private fun preflightFailoverConfig(rawConfigText: String) {
        if (rawConfigText.isBlank()) {
            throw IllegalArgumentException("failover_empty_config")
        }

        val parsedConfig = VpnConfigParser.parse(rawConfigText)
        val normalizedJson = SingBoxConfigBuilder.build(
            parsedConfig,
            loadEffectiveBypassDomains(),
            isAndroidTv()
        )
        validateSingBoxConfigOrThrow(sanitizeSingBoxConfig(normalizedJson))
    }

    /**
     * Always rethrows a failure. An HTTP 503 from the endpoint starts a new round, with the failed
     * set reduced to the excluded server. For example, a 503 in round 1 moves to round 2. A 503 in
     * round 3 resets the sequence to round 1 with an empty set. Other errors leave the round
     * unchanged.
     */
    private suspend fun requestFailoverConfigWithRounds(
        excludeServerId: Int,
        reason: String
    ): FailoverResult {
        debugLog("requestFailoverConfigWithRounds(): round=${failoverRound}/${FAILOVER_MAX_ROUNDS} failed=${failedServerIdsThisSession.joinToString()}")

        return try {
            requestFailoverConfig(excludeServerId, reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BondVpnService", "Failover round ${failoverRound}: ${e.message ?: e.javaClass.simpleName}")

            val isAllServersFailed = e.message?.startsWith("failover_http_503") == true

            if (isAllServersFailed && failoverRound < FAILOVER_MAX_ROUNDS) {
                failoverRound += 1
                failedServerIdsThisSession.clear()
                if (excludeServerId > 0) failedServerIdsThisSession += excludeServerId

                sendVpnEventAsync(
                    "failover_round_restart",
                    excludeServerId,
                    excludeServerId,
                    null,
                    "round_${failoverRound}:${e.message ?: reason}"
                )
            } else if (isAllServersFailed) {
                Log.w("BondVpnService", "All ${FAILOVER_MAX_ROUNDS} failover rounds exhausted; keep waiting")
                resetFailoverSequence()
            }

            throw e
        }
    }

    /**
     * For a non-2xx status it reads the error stream. If that is null, it falls back to the input
     * stream, which can throw for an error status.
     */
    fun readHttpResponse(connection: HttpURLConnection, responseCode: Int): String {
        val stream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }

    /**
     * Uses ANDROID_ID when it can be read and is not blank. Otherwise it builds
     * "unknown-<model>-<device>" in lower case from the build fields.
     */
    fun getFailoverDeviceId(): String {
        val androidId = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        return androidId
            ?.trim()
            ?.ifBlank { null }
            ?: "unknown-${Build.MODEL}-${Build.DEVICE}".lowercase(Locale.ROOT)
    }

    fun resetFailoverSequence() {
        failoverRound = 1
        failedServerIdsThisSession.clear()
    }

    private fun resetFailoverWindow() {
        failoverWindowStartedAt = System.currentTimeMillis()
        failoverAttemptsInWindow = 0
    }

    /**
     * Counts failovers in fixed windows of 120 s that start at the first attempt after the
     * previous window expired. For example, attempts 1 to 24 are allowed, the 25th inside the same
     * window is refused, and the first attempt after 120 s opens a new window.
     */
    private fun registerFailoverAttempt(): Boolean {
        val now = System.currentTimeMillis()

        if (failoverWindowStartedAt <= 0L || now - failoverWindowStartedAt > FAILOVER_WINDOW_MS) {
            failoverWindowStartedAt = now
            failoverAttemptsInWindow = 0
        }

        if (failoverAttemptsInWindow >= FAILOVER_MAX_ATTEMPTS_IN_WINDOW) {
            return false
        }

        failoverAttemptsInWindow += 1
        return true
    }

    /**
     * Returns the first value that is not blank after trimming. For example, ("  ", null, " x ")
     * gives "x", and all blank gives "".
     */
    fun firstNonBlank(vararg values: String?): String {
        return values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    /**
     * Counts as TV when the UI mode type is television or when the device reports the leanback
     * feature.
     */
    private fun isAndroidTv(): Boolean {
        val uiModeType = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
        return uiModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    /**
     * The social-only routing mode bypasses nothing. Other modes merge the local and remote domain
     * lists, normalize them, drop blanks and remove duplicates. Any failure while reading yields
     * an empty set, so the tunnel still starts.
     */
    private fun loadEffectiveBypassDomains(): Set<String> {
        return runCatching {
            val prefs = AppPreferences(this)

            val routingMode = kotlinx.coroutines.runBlocking {
                prefs.loadRoutingMode()
            }

            if (routingMode == VpnRoutingMode.SOCIAL_ONLY) {
                emptySet()
            } else {
                val local = kotlinx.coroutines.runBlocking {
                    prefs.loadLocalDomains()
                }

                val remote = kotlinx.coroutines.runBlocking {
                    prefs.loadRemoteDomains()
                }

                (local + remote)
                    .map { AppPreferences.normalizeDomain(it) }
                    .filter { it.isNotBlank() }
                    .toSet()
            }
        }.getOrElse {
            Log.w("BondVpnService", "loadEffectiveBypassDomains() failed")
            emptySet()
        }
    }

    /**
     * Tears down the tunnel but keeps the config, the server and the foreground notification, so
     * resume can reconnect without a new config. Pausing without a config reports an error and
     * changes nothing.
     */
    private fun pauseTunnel() {
        if (isPaused) return

        if (currentConfigJson.isNullOrBlank()) {
            sendError("Не удалось поставить VPN на паузу")
            return
        }

        debugLog("pauseTunnel()")

        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false
        keepInternetWaitingVisible = false
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null
        isInitialConnectInProgress = false
        manualConnectFastFailover = false

        isPaused = true
        currentStatusText = "На паузе"

        cancelConnectingWatchdog()
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()

        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L

        // Counts as this session's disconnect event, so a later DISCONNECT does not send another.
        disconnectEventSent = true
        sendVpnEventAsync("disconnect", currentServerId, null, null, "pause")
        cleanupRuntimeOnly()
        updateNotification()
        sendStatus("На паузе")
    }

    /**
     * Without a network the service stays paused. isPaused itself stays true until
     * connectRealTunnel succeeds, and resumeRequested sends any failure back to the paused state
     * instead of stopping the service.
     */
    private fun resumeTunnel() {
        if (!isPaused) return

        val configJson = currentConfigJson
        if (configJson.isNullOrBlank()) {
            sendError("Не удалось возобновить VPN")
            return
        }

        debugLog("resumeTunnel()")

        if (findUnderlyingNetwork() == null) {
            currentStatusText = "На паузе"
            updateNotification()
            sendStatus("На паузе")
            return
        }

        resumeRequested = true
        manualConnectFastFailover = false
        isInitialConnectInProgress = true
        currentStatusText = "Подключение..."
        updateNotification()
        sendStatus("Подключение...")

        beginConnectionAttempt("resume")
        connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
    }

    /**
     * Edits the built config in place. It adds a local domain resolver to the route and to each
     * vless outbound that lacks one, removes path and network from vless outbounds, and, except on
     * TV, fills in xudp packet encoding where none is set. The output is re-serialized with
     * two-space indentation.
     */
    private fun sanitizeSingBoxConfig(rawJson: String): String {
        val root = JSONObject(rawJson)

        val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
        if (!route.has("default_domain_resolver")) {
            route.put("default_domain_resolver", "local")
            debugLog("sanitize: set route.default_domain_resolver")
        }

        val outbounds = root.optJSONArray("outbounds")
        if (outbounds != null) {
            for (index in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(index) ?: continue
                if (outbound.optString("type") != "vless") continue

                if (outbound.has("path")) {
                    Log.w("BondVpnService", "sanitize: removing illegal outbound field")
                    outbound.remove("path")
                }

                if (outbound.has("network")) {
                    Log.w("BondVpnService", "sanitize: removing outbound network field")
                    outbound.remove("network")
                }

                if (!isAndroidTv() && outbound.optString("packet_encoding").isNullOrBlank()) {
                    outbound.put("packet_encoding", "xudp")
                    debugLog("sanitize: set packet_encoding")
                }

                if (!outbound.has("domain_resolver")) {
                    outbound.put("domain_resolver", "local")
                    debugLog("sanitize: set domain_resolver")
                }
            }
        }

        return root.toString(2)
    }

    // ---------------- Config validation ----------------

    private fun validateSingBoxConfigOrThrow(configJson: String) {
        // Only vless outbounds are checked. At least one must exist, and each one needs no path, a
        // non-blank server, a positive server port and a non-blank uuid. The route must also have
        // a non-blank final tag. The first rule broken throws with a short reason code.
        val root = JSONObject(configJson)

        val outbounds = root.optJSONArray("outbounds")
            ?: throw IllegalStateException("config_without_outbounds")

        if (outbounds.length() == 0) {
            throw IllegalStateException("empty_outbounds")
        }

        var hasVlessOutbound = false

        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val type = outbound.optString("type")

            if (type == "vless") {
                hasVlessOutbound = true

                if (outbound.has("path")) {
                    throw IllegalStateException("illegal_outbound_path")
                }

                val server = outbound.optString("server")
                if (server.isBlank()) {
                    throw IllegalStateException("empty_outbound_server")
                }

                val port = outbound.optInt("server_port", 0)
                if (port <= 0) {
                    throw IllegalStateException("bad_outbound_server_port")
                }

                val uuid = outbound.optString("uuid")
                if (uuid.isBlank()) {
                    throw IllegalStateException("empty_outbound_uuid")
                }
            }
        }

        if (!hasVlessOutbound) {
            throw IllegalStateException("vless_outbound_not_found")
        }

        val route = root.optJSONObject("route")
            ?: throw IllegalStateException("config_without_route")

        val finalTag = route.optString("final")
        if (finalTag.isBlank()) {
            throw IllegalStateException("empty_route_final")
        }
    }

    /**
     * Any held config counts as recoverable, so this is false only when there is no config and no
     * pause, connect or rebuild in progress.
     */
    private fun hasActiveOrRecoverableSession(): Boolean {
        return isPaused ||
                isInitialConnectInProgress ||
                isReconnectInProgress ||
                (startupHealthPassed && vpnInterface != null && commandServer != null) ||
                !currentConfigJson.isNullOrBlank()
    }

    /**
     * Works out the status from the flags rather than trusting the last text, in priority order:
     * internet wait, VPN-access wait, paused, disconnecting, connecting, and verified live tunnel.
     * Anything else counts as disconnected.
     */
    private fun publishAuthoritativeRuntimeStatus() {
        val actualStatus = when {
            waitingForInternet || keepInternetWaitingVisible -> "Ожидание интернета"
            waitingForVpnAccess || keepVpnAccessWaitingVisible -> vpnWaitStatusText
            isPaused -> "На паузе"
            isDisconnecting -> "Отключение..."
            isInitialConnectInProgress || isReconnectInProgress -> "Подключение..."
            startupHealthPassed && vpnInterface != null && commandServer != null -> "Подключено"
            else -> "Отключено"
        }

        currentStatusText = actualStatus
        sendStatus(actualStatus)
    }

    /**
     * Keeps the config and the foreground notification and drops back to paused, so the user can
     * try resuming again.
     */
    private fun returnToPausedAfterResumeFailure(reason: String) {
        Log.w(TAG, "resume failed, keeping foreground notification: $reason")

        cancelConnectingWatchdog()

        isInitialConnectInProgress = false
        resumeRequested = false
        isPaused = true

        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()

        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L

        cleanupRuntimeOnly()

        currentStatusText = "На паузе"
        updateNotification()
        sendStatus("На паузе")
    }

    // ---------------- Cleanup / disconnect ----------------

    fun cleanupRuntimeOnly() {
        // Each close sits in its own try, so a failure in one step does not skip the later ones.
        // Only the runtime objects are released; server, config and status fields stay untouched,
        // and the reconnect paths rely on that.
        debugLog("cleanupRuntimeOnly()")

        try {
            commandServer?.closeService()
            debugLog("commandServer.closeService() OK")
        } catch (e: Exception) {
            Log.w(TAG, "commandServer.closeService() failed")
        }

        try {
            commandServer?.close()
            debugLog("commandServer.close() OK")
        } catch (e: Exception) {
            Log.w(TAG, "commandServer.close() failed")
        }

        commandServer = null

        try {
            platformInterface?.getTunInterface()?.close()
            debugLog("platformInterface.tunInterface.close() OK")
        } catch (e: Exception) {
            Log.w(TAG, "platformInterface.tunInterface.close() failed")
        }

        platformInterface = null

        try {
            vpnInterface?.close()
            debugLog("vpnInterface.close() OK")
        } catch (e: Exception) {
            Log.w(TAG, "vpnInterface.close() failed")
        } finally {
            vpnInterface = null
        }
    }

    /**
     * Guarded against re-entry by isDisconnecting. It cancels every job and wait, sends at most
     * one disconnect event, tears down the tunnel, removes the foreground notification and stops
     * the service. clearSession decides whether the server and config survive: ACTION_DISCONNECT
     * clears them, while onRevoke and unexpected stops keep them. The finally block clears the
     * guard so that a later connect can use this instance.
     */
    private fun fullDisconnect(notifyUi: Boolean, clearSession: Boolean) {
        if (isDisconnecting) {
            debugLog("fullDisconnect(): already disconnecting")
            return
        }

        isDisconnecting = true
        waitingForInternet = false
        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false
        keepInternetWaitingVisible = false

        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null

        networkLostJob?.cancel()
        internetWaitJob?.cancel()
        pendingPhysicalRecheck = false

        isInitialConnectInProgress = false
        manualConnectFastFailover = false

        debugLog("fullDisconnect()")

        try {
            reconnectJob?.cancel()
            cancelConnectingWatchdog()

            currentStatusText = "Отключение..."
            updateNotification()

            if (notifyUi) {
                sendStatus("Отключение...")
            }

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()

            currentRxSpeedBps = 0L
            currentTxSpeedBps = 0L

            if (!disconnectEventSent) {
                val disconnectServerId = currentServerId
                if (disconnectServerId != null) {
                    disconnectEventSent = true
                    sendVpnEventAsync(
                        "disconnect",
                        serverId = disconnectServerId,
                        reason = if (userRequestedDisconnect) "user_disconnect" else "service_disconnect"
                    )
                }
            }

            cleanupRuntimeOnly()

            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                Log.w(TAG, "stopForeground failed")
            }

            if (clearSession) {
                clearSessionState()
            }

            currentStatusText = "Отключено"
            saveDisconnectedRuntimeStatus()

            if (notifyUi) {
                lastUiStatusSent = ""
                sendStatus("Отключено")
            }

            stopSelf()
        } finally {
            isDisconnecting = false
        }
    }

    /**
     * Returns every session field to its initial value and resets both the failover sequence and
     * the rate-limit window.
     */
    private fun clearSessionState() {
        currentServerId = null
        currentServerName = ""
        currentConfigJson = null
        currentServerIsFree = null
        pendingServerSwitch = null

        currentStatusText = "Отключено"
        lastUiStatusSent = ""
        waitingForInternet = false
        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false

        isPaused = false
        resumeRequested = false
        isInitialConnectInProgress = false

        lastRxBytes = 0L
        lastTxBytes = 0L
        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L

        consecutiveHealthFailures = 0
        startupHealthPassed = false
        connectedAtMs = 0L

        connectionAttemptStartedAtMs = 0L
        connectionAttemptReason = ""
        connectionAttemptSuccessSent = false
        disconnectEventSent = false
        resetFailoverSequence()
        resetFailoverWindow()
    }

    private fun resetTrafficStats() {
        lastRxBytes = safeTotalRxBytes()
        lastTxBytes = safeTotalTxBytes()
        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L
    }

    /**
     * Uses device-wide TrafficStats totals, not just VPN traffic. Because ticks are 1 s apart,
     * each difference is read directly as bytes per second. For example, rx going from 10_000_000
     * to 10_524_288 shows "512 KB/s". A counter that went backwards is clamped to 0.
     */
    private fun startStatsLoop() {
        stopStatsLoop()

        statsJob = serviceScope.launch {
            if (!isActive) return@launch

            delay(1_000)

            while (true) {
                val nowRx = safeTotalRxBytes()
                val nowTx = safeTotalTxBytes()

                val rxDelta = max(0L, nowRx - lastRxBytes)
                val txDelta = max(0L, nowTx - lastTxBytes)

                lastRxBytes = nowRx
                lastTxBytes = nowTx

                currentRxSpeedBps = rxDelta
                currentTxSpeedBps = txDelta

                updateNotification()
                if (!isActive) return@launch
                delay(1_000)
            }
        }
    }

    fun stopStatsLoop() {
        statsJob?.cancel()
        statsJob = null
    }

    /**
     * Truncates the reason to 120 characters, re-arms the connecting watchdog and reports
     * connect_started. Each rebuild path calls it before connectRealTunnel, so a connect_success
     * can be reported again for the new attempt.
     */
    fun beginConnectionAttempt(reason: String) {
        connectionAttemptStartedAtMs = System.currentTimeMillis()
        connectionAttemptReason = reason.trim().take(120)
        connectionAttemptSuccessSent = false
        startConnectingWatchdog(connectionAttemptReason)
        sendVpnEventAsync(
            "connect_started",
            serverId = currentServerId,
            reason = connectionAttemptReason
        )
    }

    /**
     * After 25 s it fails the attempt only if the status text is still exactly the connecting text
     * and startup health has not passed. Waits, pause and disconnect change the text or cancel
     * this job, so they never trigger it.
     */
    private fun startConnectingWatchdog(reason: String) {
        cancelConnectingWatchdog()
        val timeoutMs = 25_000L
        connectingWatchdogJob = serviceScope.launch {
            delay(timeoutMs)

            val stillConnecting =
                currentStatusText == "Подключение..." &&
                        !startupHealthPassed &&
                        !isDisconnecting &&
                        !userRequestedDisconnect &&
                        !isPaused

            if (stillConnecting) {
                Log.w(TAG, "Connecting watchdog timeout after ${timeoutMs}ms reason=$reason")
                sendVpnEventAsync(
                    "connect_timeout",
                    serverId = currentServerId,
                    reason = reason,
                    connectTimeMs = elapsedConnectionAttemptMs()
                )
                // Launched in the service scope so that cancelling the watchdog does not abort it
                serviceScope.launch {
                    failConnectionAndStop("connect_timeout")
                }
            }
        }
    }

    fun cancelConnectingWatchdog() {
        connectingWatchdogJob?.cancel()
        connectingWatchdogJob = null
    }

    /**
     * Same outcome order as connectRealTunnel's catch block, without the VPN-access wait: no
     * network leads to the internet wait, a failed resume returns to pause, and otherwise the
     * service reports the error and stops.
     */
    private fun failConnectionAndStop(reason: String) {
        if (findUnderlyingNetwork() == null && !userRequestedDisconnect) {
            enterWaitingForInternet("connection_failed_offline")
            return
        }

        if (resumeRequested && !userRequestedDisconnect) {
            returnToPausedAfterResumeFailure(reason)
            return
        }

        cancelConnectingWatchdog()
        isInitialConnectInProgress = false
        currentStatusText = "Не удалось подключиться"

        sendVpnEventAsync(
            "connect_failed",
            serverId = currentServerId,
            reason = reason,
            connectTimeMs = elapsedConnectionAttemptMs()
        )
        updateNotification()
        sendError("Не удалось подключиться")
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()
        cleanupRuntimeOnly()
        saveDisconnectedRuntimeStatus()
        stopSelf()
    }

    /**
     * Null when no attempt has been started. Otherwise it returns milliseconds since the attempt
     * began, never negative.
     */
    fun elapsedConnectionAttemptMs(): Long? {
        if (connectionAttemptStartedAtMs <= 0L) return null
        return (System.currentTimeMillis() - connectionAttemptStartedAtMs).coerceAtLeast(0L)
    }

    /**
     * Sends a heartbeat every HEARTBEAT_INTERVAL_MS, but only while the raw status is connected
     * and the session is verified, not paused and not stopping.
     */
    private fun startHeartbeatLoop() {
        stopHeartbeatLoop()

        heartbeatJob = serviceScope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)

                if (
                    currentStatusText == "Подключено" &&
                    !isDisconnecting &&
                    !userRequestedDisconnect &&
                    !isPaused &&
                    startupHealthPassed
                ) {
                    sendVpnEventAsync(
                        eventName = "heartbeat",
                        serverId = currentServerId,
                        reason = "connected"
                    )
                }
            }
        }
    }

    private fun stopHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Telemetry is intentionally best-effort.
     *
     * It must never block VPN startup, failover, disconnect, or reconnect.
     */
    private fun sendVpnEventAsync(
        eventName: String,
        serverId: Int? = currentServerId,
        fromServerId: Int? = null,
        toServerId: Int? = null,
        reason: String? = null,
        connectTimeMs: Long? = null,
        pingMs: Int? = null
    ) {
        // The key is captured when the event is created. Comparing it with the live field later
        // lets a new session cancel this event's retries.
        val eventVpnSessionKey = vpnSessionKey

        val isConnectSuccess = eventName == "connect_success"

        val eventRetryDelaysMs = longArrayOf(
            2_000,
            5_000,
            10_000,
            20_000,
            30_000
        )

        eventScope.launch {
            // The range is inclusive, so there are six attempts with five waits in between. For
            // example, if every attempt fails, attempts run at about 0, 2, 7, 17, 37 and 67 s,
            // plus request time, and then the event is dropped. Any failure, including a backend
            // error, counts as a failed attempt.
            for (attemptIndex in 0..eventRetryDelaysMs.size) {
                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog(
                        "sendVpnEventAsync: stop retry, stale vpnSessionKey event=$eventName " +
                            "attempt=${attemptIndex + 1}"
                    )
                    return@launch
                }

                val backendEventId = postVpnEvent(
                    eventName,
                    serverId,
                    fromServerId,
                    toServerId,
                    reason,
                    connectTimeMs,
                    pingMs,
                    eventVpnSessionKey
                )

                if (backendEventId != null) {
                    if (isConnectSuccess) {
                        debugLog("sendVpnEventAsync: connect_success accepted backendEventId=$backendEventId")
                    }
                    return@launch
                }

                if (attemptIndex == eventRetryDelaysMs.size) {
                    debugLog("sendVpnEventAsync: final retry failed event=$eventName")
                    return@launch
                }

                delay(eventRetryDelaysMs[attemptIndex])
            }
        }
    }

    /**
     * Returns the backend event id, or null on any failure, which makes the caller retry. The
     * session key is checked before the token, before the request, after the response and in each
     * error path, so an event of an old session is neither sent nor counted. A missing token skips
     * the send. Every event with a server id also loads the server list to find out whether the
     * server is free.
     */
    private suspend fun postVpnEvent(
        eventName: String,
        serverId: Int?,
        fromServerId: Int?,
        toServerId: Int?,
        reason: String?,
        connectTimeMs: Long?,
        pingMs: Int?,
        eventVpnSessionKey: String
    ): Int? {
        return withContext(Dispatchers.IO) {
            try {
                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog("postVpnEvent: stopped, stale vpnSessionKey event=$eventName")
                    return@withContext null
                }

                val accessToken = repository.getAccessToken()

                if (accessToken.isNullOrBlank()) {
                    if (vpnSessionKey != eventVpnSessionKey) return@withContext null

                    debugLog("postVpnEvent: skipped event=$eventName reason=empty_token")
                    return@withContext null
                }

                val isFreeForTelemetry = serverId?.let { resolveServerIsFreeForTelemetry(it) }
                val deviceTypeForTelemetry = getDeviceTypeForTelemetry()

                // A failover_success with both ids gets them added to its name. For example, from
                // 5 to 8 gives "failover_success:5->8".
                val resolvedEventName = when {
                    eventName == "failover_success" && fromServerId != null && toServerId != null -> {
                        "failover_success:$fromServerId->$toServerId"
                    }
                    else -> eventName
                }

                val payload = NetworkVpnEventPayload(
                    event_name = resolvedEventName,
                    server_id = serverId,
                    reason = reason,
                    vpn_session_key = eventVpnSessionKey,
                    duration_ms = null,
                    rx_bytes = null,
                    tx_bytes = null,
                    connect_time_ms = connectTimeMs,
                    ping_ms = pingMs,
                    is_free_for_telemetry = isFreeForTelemetry,
                    device_type_for_telemetry = deviceTypeForTelemetry,
                    android_sdk = Build.VERSION.SDK_INT,
                    network_type = getUnderlyingNetworkType(),
                    app_version_name = BuildConfig.VERSION_NAME
                )

                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog("postVpnEvent: stopped before request, stale vpnSessionKey event=$eventName")
                    return@withContext null
                }

                val response = repository.sendVpnEvent(
                    accessToken = accessToken,
                    payload = payload
                )

                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog(
                        "postVpnEvent: stopped after response, stale vpnSessionKey " +
                            "event=$eventName backendEventId=${response.eventId}"
                    )
                    return@withContext null
                }

                debugLog(
                    "postVpnEvent: OK event=$eventName serverId=$serverId " +
                        "freeForTelemetry=$isFreeForTelemetry " +
                        "deviceTypeForTelemetry=$deviceTypeForTelemetry " +
                        "backendEventId=${response.eventId} " +
                        "successful=${response.successful}"
                )

                response.eventId
            } catch (e: retrofit2.HttpException) {
                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog(
                        "postVpnEvent: stopped after HttpException, stale vpnSessionKey " +
                            "event=$eventName code=${e.code()}"
                    )
                    return@withContext null
                }

                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (error: Exception) {
                    "failed_to_read_error_body: ${error.javaClass.simpleName}"
                }

                debugLog(
                    "postVpnEvent: backend error event=$eventName " +
                        "server=$serverId " +
                        "code=${e.code()} body=$errorBody"
                )
                null
            } catch (e: Exception) {
                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog(
                        "postVpnEvent: stopped after exception, stale vpnSessionKey " +
                            "event=$eventName error=${e.javaClass.simpleName}"
                    )
                    return@withContext null
                }

                debugLog(
                    "postVpnEvent: failed event=$eventName " +
                        "server=$serverId error=${e.javaClass.simpleName}"
                )
                null
            }
        }
    }

    /**
     * After a failover reconnect, keeps the saved server selection in sync with the real server.
     */
    private suspend fun saveSelectedServerAfterFailover(serverId: Int) {
        try {
            tokenStorage.saveSelectedServerId(serverId)
        } catch (_: Throwable) {
            Log.w("BondVpnService", "saveSelectedServerAfterFailover() failed")
        }
    }

    /**
     * Tells the UI that failover moved the connection to another server.
     */
    private fun sendServerChangedBroadcast(fromServerId: Int, toServerId: Int, toServerName: String, reason: String) {
        saveRuntimeStatus("Подключение...", connected = false)

        val intent = Intent("com.example.bondvpn.VPN_STATUS").apply {
            putExtra("extra_status", "Подключение...")
            putExtra("extra_server_changed", true)
            putExtra("extra_failover_from_server_id", fromServerId)
            putExtra("extra_current_server_id", toServerId)
            putExtra("extra_current_server_name", toServerName)
            putExtra("extra_failover_reason", reason)
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        debugLog(
            "sendServerChangedBroadcast(): from=$fromServerId to=$toServerId name=$toServerName"
        )
    }

    /**
     * The first match wins: an explicit isFree key, then a role of free, paid or premium. An
     * unparsable config or an unknown role gives null.
     */
    private fun inferIsFreeFromConfig(serverId: Int, configJson: String): Boolean? {
        // Server 999 is always treated as free.
        if (serverId == 999) {
            return true
        }

        return try {
            val config = JSONObject(configJson)

            when {
                config.has("isFree") -> config.optBoolean("isFree")

                config.optString("role").equals("free", ignoreCase = true) -> true

                config.optString("role").equals("paid", ignoreCase = true) -> false

                config.optString("role").equals("premium", ignoreCase = true) -> false

                else -> null
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Looks up whether the server is free, for VPN event telemetry.
     */
    private suspend fun resolveServerIsFreeForTelemetry(serverId: Int): Boolean? {
        if (serverId == 999) return true

        return try {
            val accessToken = repository.getAccessToken()

            val servers = repository.loadServers(accessToken)

            servers.firstOrNull { it.id == serverId }?.isFree
        } catch (e: Throwable) {
            debugLog(
                "resolveServerIsFreeForTelemetry() failed serverId=$serverId " +
                    "error=${e.javaClass.simpleName}"
            )

            null
        }
    }

    private fun getDeviceTypeForTelemetry(): String {
        return if (isAndroidTv()) "tv" else "phone"
    }

    /**
     * A network with both Wi-Fi and cellular transports reports Wi-Fi. Without an underlay, or
     * without capabilities, it reports unknown.
     */
    private fun getUnderlyingNetworkType(): String {
        val network = findUnderlyingNetwork() ?: return "unknown"

        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return "unknown"

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }

    private fun newVpnSessionKey(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * TrafficStats returns a negative value when the counters are unsupported. That is clamped to
     * 0 here, so the stats loop computes 0 speed instead of a huge difference.
     */
    private fun safeTotalRxBytes(): Long {
        val value = TrafficStats.getTotalRxBytes()

        return if (value < 0) 0L else value
    }

    private fun safeTotalTxBytes(): Long {
        val value = TrafficStats.getTotalTxBytes()

        return if (value < 0) 0L else value
    }

    /**
     * Posts under the same id as the foreground notification, so each update replaces it.
     */
    private fun updateNotification() {
        createNotificationChannel()

        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(1001, buildNotification())
    }

    /**
     * Gives -1 when the boot count cannot be read. saveRuntimeStatus stores it with each status.
     */
    private fun currentBootCount(): Int {
        return try {
            Settings.Global.getInt(
                contentResolver,
                Settings.Global.BOOT_COUNT,
                -1
            )
        } catch (e: Throwable) {
            -1
        }
    }

    /**
     * Persists the status, the connected flag, the update time and the boot count. It removes the
     * server keys when there is no positive id or no name, so the stored values never describe an
     * earlier server. The write is asynchronous, and a failure is only logged.
     */
    private fun saveRuntimeStatus(status: String, connected: Boolean) {
        try {
            val editor = getSharedPreferences("bondvpn_runtime_state", 0)
                .edit()
                .putString("vpn_status", status)
                .putBoolean("vpn_connected", connected)
                .putLong("vpn_updated_at", System.currentTimeMillis())
                .putInt("vpn_boot_count", currentBootCount())

            val serverId = currentServerId

            if (serverId != null && serverId > 0) {
                editor.putInt("current_server_id", serverId)
            } else {
                editor.remove("current_server_id")
            }

            if (currentServerName.isNotBlank()) {
                editor.putString("current_server_name", currentServerName)
            } else {
                editor.remove("current_server_name")
            }

            editor.apply()
        } catch (e: Throwable) {
            Log.w("BondVpnService", "saveRuntimeStatus() failed")
        }
    }

    private fun saveDisconnectedRuntimeStatus() {
        saveRuntimeStatus("Отключено", connected = false)
    }

    /**
     * While waiting for internet or VPN access, the user sees that wait
     * instead of "Подключение...".
     */
    private fun visibleStatusDuringRecovery(status: String): String {
        if (keepInternetWaitingVisible && status == "Подключение...") {
            return "Ожидание интернета"
        }

        if (keepVpnAccessWaitingVisible && status == "Подключение...") {
            return vpnWaitStatusText
        }

        return status
    }

    /**
     * A status that maps to nothing is dropped entirely, not even persisted. A mapped status is
     * always persisted, but it is broadcast only when it differs from the last broadcast. For
     * example, "Connected" maps to the connected text, and an equal follow-up is persisted without
     * a broadcast.
     */
    fun sendStatus(status: String) {
        val visibleStatus = mapStatusForUi(visibleStatusDuringRecovery(status)) ?: return
        saveRuntimeStatus(visibleStatus, visibleStatus == "Подключено")
        if (visibleStatus == lastUiStatusSent) {
            debugLog("sendStatus(): skip duplicate $visibleStatus")
            return
        }
        lastUiStatusSent = visibleStatus

        val intent = Intent(ACTION_VPN_STATUS).apply {
            putExtra(EXTRA_STATUS, visibleStatus)
            putExtra(EXTRA_CURRENT_SERVER_ID, currentServerId ?: -1)
            putExtra(EXTRA_CURRENT_SERVER_NAME, currentServerName)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        debugLog("sendStatus(): $visibleStatus")
    }

    /**
     * The broadcast carries a fixed error marker as the status and the cleaned message as
     * EXTRA_ERROR, while the message itself is persisted as the status. Setting lastUiStatusSent
     * to the marker lets the next real status through.
     */
    private fun sendError(message: String) {
        val safeMessage = sanitizeErrorForUi(message)
        saveRuntimeStatus(safeMessage, connected = false)
        lastUiStatusSent = "Ошибка"
        val intent = Intent(ACTION_VPN_STATUS).apply {
            putExtra(EXTRA_STATUS, "Ошибка")
            putExtra(EXTRA_ERROR, safeMessage)
            putExtra(EXTRA_CURRENT_SERVER_ID, currentServerId ?: -1)
            putExtra(EXTRA_CURRENT_SERVER_NAME, currentServerName)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Log.e("BondVpnService", "sendError(): $safeMessage")
    }

    /**
     * The order of the checks matters. "disconnected" misses the connected check because that
     * check uses equality, and "disconnecting" is explicitly kept out of the connecting branch.
     * Text that matches no known status yields null.
     */
    private fun mapStatusForUi(status: String): String? {
        val s = status.trim()
        if (s.isBlank()) return null

        val lower = s.lowercase()

        return when {
            lower.contains("подключено") || lower == "connected" -> "Подключено"
            lower.contains("подключение") ||
                (lower.contains("connecting") && !lower.contains("disconnecting")) -> "Подключение..."
            lower.contains("отключение") || lower.contains("disconnecting") -> "Отключение..."
            lower.contains("на паузе") || lower == "paused" -> "На паузе"
            lower.contains("доступ к интернету ограничен") -> "Доступ к интернету ограничен"
            lower.contains("восстановление vpn") ||
                lower.contains("ожидание доступа к vpn") -> "Восстановление VPN"
            lower.contains("нет подключения к интернету") ||
                lower.contains("ожидание интернета") -> "Ожидание интернета"
            lower.contains("отключено") || lower.contains("disconnected") -> "Отключено"
            else -> null
        }
    }

    /**
     * Blank or technical-looking text becomes the generic failure message, and other text is
     * trimmed to 120 characters. For example, "empty_config" contains "config" and is therefore
     * shown as the generic message.
     */
    private fun sanitizeErrorForUi(message: String): String {
        val s = message.trim()
        if (s.isBlank()) return "Не удалось подключиться"

        val lower = s.lowercase()
        val looksTechnical =
            lower.contains("exception") ||
                lower.contains("java.") ||
                lower.contains("kotlin.") ||
                lower.contains("libbox") ||
                lower.contains("sing-box") ||
                lower.contains("outbound") ||
                lower.contains("route.") ||
                lower.contains("uuid") ||
                lower.contains("vless") ||
                lower.contains("json") ||
                lower.contains("config") ||
                lower.contains("stacktrace")

        return if (looksTechnical) {
            "Не удалось подключиться"
        } else {
            s.take(120)
        }
    }

    /**
     * Rebuilt on every update, so the pause button's label, icon and action always follow
     * isPaused. The three PendingIntents use request codes 0, 1 and 2, so FLAG_UPDATE_CURRENT
     * refreshes each one without replacing the others.
     */
    private fun buildNotification(): Notification {
        createNotificationChannel()

        val safeStatus = visibleStatusDuringRecovery(currentStatusText)

        val openIntent = Intent(this, if (isAndroidTv()) TvMainActivity::class.java else MainActivity::class.java)
        val pendingOpen = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pauseOrResumeIntent = Intent(
            this,
            BondVpnService::class.java
        ).apply {
            action = if (isPaused) ACTION_RESUME else ACTION_PAUSE
        }

        val pausePendingIntent = PendingIntent.getService(
            this,
            1,
            pauseOrResumeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val disconnectIntent = Intent(
            this,
            BondVpnService::class.java
        ).apply {
            action = ACTION_DISCONNECT
        }

        val disconnectPendingIntent = PendingIntent.getService(
            this,
            2,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val speedText =
            "↓ ${formatSpeed(currentRxSpeedBps)} • ↑ ${formatSpeed(currentTxSpeedBps)}"

        val serverText = currentServerName.ifBlank { "Сервер не указан" }

        return NotificationCompat.Builder(this, "bondvpn_channel")
            .setContentTitle("BondVPN")
            .setContentText(safeStatus)
            .setSubText(speedText)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$safeStatus\n$serverText\n$speedText")
            )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingOpen)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(
                if (isPaused) {
                    android.R.drawable.ic_media_play
                } else {
                    android.R.drawable.ic_media_pause
                },
                if (isPaused) "Возобновить" else "Пауза",
                pausePendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Отключить",
                disconnectPendingIntent
            )
            .build()
    }

    /**
     * The thresholds are 1 MiB and 1 KiB. For example, 1_572_864 gives "1.50 MB/s", 2048 gives "2
     * KB/s" and 500 gives "500 B/s". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private fun formatSpeed(bytesPerSecond: Long): String =
        when {
            bytesPerSecond >= 1_048_576L -> {
                val mb = bytesPerSecond.toFloat() / 1024f / 1024f
                String.format("%.2f MB/s", mb)
            }
            bytesPerSecond >= 1024L -> {
                val kb = bytesPerSecond.toFloat() / 1024f
                String.format("%.0f KB/s", kb)
            }
            else -> "${bytesPerSecond} B/s"
        }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "bondvpn_channel",
                "BondVPN",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * Clears userRequestedDisconnect so that the disconnect event reports service_disconnect. The
     * config and server are kept.
     */
    override fun onRevoke() {
        Log.w("BondVpnService", "onRevoke(): VPN permission/session revoked by system")
        userRequestedDisconnect = false
        saveDisconnectedRuntimeStatus()
        fullDisconnect(notifyUi = true, clearSession = false)
        super.onRevoke()
    }

    /**
     * Cancels the individual jobs before cancelling the scope, and shuts down the probe pool last
     * so that probes already queued get interrupted. eventScope is not cancelled here.
     */
    override fun onDestroy() {
        debugLog("onDestroy()")
        isInitialConnectInProgress = false
        manualConnectFastFailover = false
        reconnectJob?.cancel()
        cancelConnectingWatchdog()
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()
        unregisterNetworkCallbackSafe()
        cleanupRuntimeOnly()
        saveDisconnectedRuntimeStatus()
        serviceScope.cancel()
        healthProbePool.shutdownNow()
        super.onDestroy()
    }

    // Debug logging is a no-op in this build.
    fun debugLog(message: String) {
    }

    /**
     * A failover target returned by the endpoint. isFree is null when the response gives no
     * indication.
     */
    private data class FailoverResult(
        val serverId: Int,
        val serverName: String,
        val configJson: String,
        val isFree: Boolean?
    )

    /**
     * A failover that has not yet been confirmed by a health check. originalServerId is the server
     * of the last confirmed connection.
     */
    private data class PendingServerSwitch(
        val originalServerId: Int,
        val targetServerId: Int,
        val reason: String
    )

    /**
     * Bumps the epoch even when the best network stays the same, so any probe in flight becomes
     * STALE whenever a network appears.
     */
    internal fun onNetworkAvailable(network: Network) {
        physicalNetworkEpoch++
        handleNetworkMaybeChanged(network)
    }

    internal fun onNetworkCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        handleNetworkMaybeChanged(network, networkCapabilities)
    }

    /**
     * Every loss bumps the epoch, but only the loss of the tracked best network clears it and
     * schedules a recheck. Any earlier recheck is replaced.
     */
    internal fun onNetworkLost(network: Network) {
        physicalNetworkEpoch++
        if (lastUnderlyingNetwork != network) return

        debugLog("onLost() preferred underlying network")
        lastUnderlyingNetwork = null
        lastPreferredValidated = null
        networkLostJob?.cancel()
        networkLostJob = serviceScope.launch {
            recheckLostNetwork()
        }
    }

    // After a short grace period, switch to another network or wait for one to appear.
    internal suspend fun recheckLostNetwork() {
        // The 1.2 s grace lets the system bring up a fallback. For example, if Wi-Fi drops while
        // cellular is up, the recheck finds cellular and handles it as a network switch. With
        // nothing left, the service waits for internet.
        delay(1_200)
        val fallback = findUnderlyingNetwork()
        if (fallback == null) {
            enterWaitingForInternet("network_lost")
        } else {
            handleNetworkMaybeChanged(fallback)
        }
    }

    /**
     * Does not set isReconnectInProgress. Only reconnectJob, which the finally block clears, keeps
     * other paths from starting a second rebuild during the 200 ms pause.
     */
    internal suspend fun reconnectAfterUnexpectedStop(reason: String) {
        try {
            Log.w("BondVpnService", "handleUnexpectedTunnelStop(): $reason")

            currentStatusText = "Подключение..."
            updateNotification()
            sendStatus("Подключение...")

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()

            currentRxSpeedBps = 0L
            currentTxSpeedBps = 0L

            cleanupRuntimeOnly()

            delay(200)

            val configJson = currentConfigJson ?: return
            beginConnectionAttempt(reason)
            connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
        } finally {
            reconnectJob = null
        }
    }

    /**
     * Inside this function the currentServerId parameter hides the field of the same name, so it
     * means the server being left. The request goes over the best physical network if there is
     * one, and otherwise over the default network. The exclusion list holds the positive failed
     * ids plus the current server. A non-2xx status throws "failover_http_<code>: <body>", which
     * requestFailoverConfigWithRounds parses.
     */
    private suspend fun requestFailoverConfig(
        currentServerId: Int,
        reason: String,
    ): FailoverResult = withContext(Dispatchers.IO) {
        Log.w("BondVpnService", "requestFailoverConfig(): start currentServerId=$currentServerId reason=$reason")

        val url = URL(ServerUrls.of("https://failover-api.example/api/mobile/failover"))

        val exclude = JSONArray()

        failedServerIdsThisSession.forEach {
            if (it > 0) exclude.put(it)
        }

        exclude.put(currentServerId)

        val body = JSONObject()
            .put("failoverProtocolVersion", 2)
            .put("deviceId", getFailoverDeviceId())
            .put("serverId", currentServerId)
            .put("reason", reason)
            .put("failedForMs", failoverFailedForMs(reason))
            .put("cooldownSec", 40)
            .put("round", failoverRound)
            .put("excludeServerIds", exclude)
            .put("allowFreeFallback", true)
            .put("sessionKey", vpnSessionKey)
            .put("appVersion", "1.1.3")
            .put("appVariant", "huawei_site")
            .put("deviceType", getDeviceTypeForTelemetry())
            .put("networkType", getUnderlyingNetworkType())

        currentServerIsFree?.let {
            body.put("isFree", it)
        }

        // A missing token does not abort the request. The request is sent without an Authorization
        // header.
        val token = runCatching { repository.getAccessToken() }.getOrElse {
            Log.w("BondVpnService", "requestFailoverConfig(): access token unavailable")
            null
        }

        val underlying = findUnderlyingNetwork()

        if (underlying == null) {
            Log.w("BondVpnService", "requestFailoverConfig(): no underlying network, fallback to default network")
        } else {
            debugLog("requestFailoverConfig(): using underlying network")
        }

        val connection = (underlying?.openConnection(url) ?: url.openConnection()) as HttpURLConnection

        connection.connectTimeout = 4_000
        connection.readTimeout = 6_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.useCaches = false

        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "BondVPN/1.1.3")

        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            connection.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = connection.responseCode
            val responseText = readHttpResponse(connection, code)

            Log.w("BondVpnService", "requestFailoverConfig(): responseCode=$code body=${responseText.take(500)}")

            if (code !in 200..299) {
                throw IllegalStateException("failover_http_$code: $responseText")
            }

            val root = JSONObject(responseText)

            if (!root.optBoolean("ok", false)) {
                throw IllegalStateException(root.optString("message", "failover_not_ok"))
            }

            val config = root.optJSONObject("config")
                ?: throw IllegalStateException("failover_without_config")

            val nextServer = root.optJSONObject("nextServer")

            // The server id falls back from the config's serverId to nextServer's id and then to
            // the current server. For example, a config without serverId and a nextServer of id 12
            // yields 12. Ending up with the current server id is possible, and performFailover
            // then rejects it as an already-failed candidate.
            val nextServerId = config.optInt(
                "serverId",
                nextServer?.optInt("id", currentServerId) ?: currentServerId,
            )

            val nextServerName = firstNonBlank(
                config.optString("serverName", ""),
                nextServer?.optString("displayName", ""),
                nextServer?.optString("name", ""),
                currentServerName,
                "VPN",
            )

            // Takes the configJson string field if present, otherwise the whole config object's
            // text.
            val rawConfig = firstNonBlank(
                config.optString("configJson", ""),
                config.toString(),
            )

            if (nextServerId <= 0) {
                throw IllegalStateException("failover_bad_next_server_id")
            }

            if (rawConfig.isBlank()) {
                throw IllegalStateException("failover_empty_config")
            }

            // The first source that says anything wins: the config's isFree, then nextServer's
            // isFree, then a free or premium mode on the response.
            val isFree = when {
                config.has("isFree") -> config.optBoolean("isFree")
                nextServer?.has("isFree") == true -> nextServer.optBoolean("isFree")
                root.optString("mode").contains("free", ignoreCase = true) -> true
                root.optString("mode").contains("premium", ignoreCase = true) -> false
                else -> null
            }

            FailoverResult(
                serverId = nextServerId,
                serverName = nextServerName,
                configJson = rawConfig,
                isFree = isFree,
            )
        } finally {
            // A failing disconnect must not hide the result or the original error
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Retryable sends make up to 6 attempts and wait backoffMs[attempt - 1] between them, so
     * backoffMs needs at least 5 entries. Non-retryable sends make a single attempt. IOExceptions
     * and HTTP 408, 429 and 5xx are retried, 2xx ends with success, and any other status or
     * exception ends without a retry.
     */
    private suspend fun sendVpnEvent(
        retryable: Boolean,
        eventSessionKey: String,
        eventName: String,
        serverId: Int?,
        fromServerId: Int?,
        toServerId: Int?,
        reason: String?,
        connectTimeMs: Long?,
        pingMs: Int?,
        backoffMs: LongArray,
    ) {
        val maxAttempts = if (retryable) 6 else 1
        var attempt = 1
        // Checked before each attempt, so a new session or a user disconnect stops retries even in
        // the middle of the backoff sequence.
        while (true) {
            val recoverableReason = retryable && (
                eventSessionKey != vpnSessionKey ||
                    userRequestedDisconnect
            )
            if (recoverableReason) {
                debugLog("connect_success retry stopped: session changed or disconnected")
                return
            }
            val code = try {
                postVpnEvent(
                    eventName = eventName,
                    serverId = serverId,
                    fromServerId = fromServerId,
                    toServerId = toServerId,
                    reason = reason,
                    connectTimeMs = connectTimeMs,
                    pingMs = pingMs,
                    eventVpnSessionKey = eventSessionKey,
                )
            } catch (e: CancellationException) { throw e
            } catch (e: IOException) {
                debugLog("VPN event transient IO event=$eventName attempt=$attempt error=${e::class.java.simpleName}")
                if (retryable && attempt == maxAttempts) {
                    Log.w("BondVpnService", "connect_success delivery not confirmed after $attempt attempt(s)")
                    return
                }
                if (!retryable) return
                delay(backoffMs[attempt - 1])
                attempt += 1
                continue
            } catch (e: Exception) {
                debugLog("VPN event error event=$eventName error=${e::class.java.simpleName}")
                return
            }
            if (code in 200..299) {
                if (retryable && attempt > 1) debugLog("connect_success delivered on attempt=$attempt")
                return
            }
            // Only timeouts, rate limits and server errors are worth another attempt
            val retryHttp = code == 408 || code == 429 || code in 500..599
            if (!retryHttp) {
                debugLog("VPN event not retried event=$eventName http=$code")
                return
            }
            if (retryable && attempt == maxAttempts) {
                Log.w("BondVpnService", "connect_success delivery not confirmed after $attempt attempt(s)")
                return
            }
            if (!retryable) return
            delay(backoffMs[attempt - 1])
            attempt += 1
        }
    }

    /**
     * Turns a stalled connect into an action based on physical access. OFFLINE waits for internet,
     * RESTRICTED waits for VPN access, STALE does nothing, and OPEN starts a failover away from
     * the current server.
     */
    private suspend fun connectingWatchdogProbe() {
        val access = probePhysicalAccess()
        when (access) {
            PhysicalAccess.OFFLINE -> {
                enterWaitingForInternet("watchdog_physical_unavailable")
                return
            }

            PhysicalAccess.RESTRICTED -> {
                enterWaitingForVpnAccess("watchdog_carrier_restricted", restricted = true)
                return
            }

            PhysicalAccess.STALE -> {
                debugLog("watchdog: underlying network changed during probe")
                return
            }

            PhysicalAccess.OPEN -> Unit
        }
        triggerFailover("connect_watchdog_timeout")
    }
}
