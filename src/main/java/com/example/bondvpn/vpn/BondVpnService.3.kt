package com.example.bondvpn.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.telephony.TelephonyManager
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import io.nekohasekai.libbox.CommandServer
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        private const val FAILOVER_WINDOW_MS = 120_000L
        private const val FAILOVER_MAX_ATTEMPTS_IN_WINDOW = 24
        private const val FAILOVER_MAX_ROUNDS = 3
        private const val FAILOVER_COOLDOWN_SEC = 40
        private const val VPN_ACCESS_RETRY_INTERVAL_MS = 10_000L
        private const val PHYSICAL_PROBE_DEBOUNCE_MS = 1_000L
        private const val PHYSICAL_PROBE_TIMEOUT_MS = 2_000
        private const val CONNECT_SUCCESS_RETRY_MAX_ATTEMPTS = 6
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
    }

    /**
     * OPEN means an unrestricted probe passed on some network and RESTRICTED means only carrier
     * probes passed. OFFLINE means none passed, and STALE means the physical network changed while
     * probing.
     */
    enum class PhysicalAccess { OFFLINE, RESTRICTED, OPEN, STALE }

    private var vpnInterface: ParcelFileDescriptor? = null
    private var commandServer: CommandServer? = null
    private var platformInterface: BondPlatformInterface? = null
    private var isDisconnecting = false

    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs. Main.immediate runs a
     * launch made from the main thread without a redispatch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Daemon threads, so pending probes never keep the process alive.
     */
    private val healthProbePool = Executors.newFixedThreadPool(6) { r ->
        Thread(r, "BondVPN-health").apply { isDaemon = true }
    }
    /**
     * These are lazy because the service context is attached after construction, and a property
     * initializer calling getSystemService or applicationContext would run too early.
     */
    private val connectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    private val tokenStorage by lazy { TokenStorage(applicationContext) }
    private val repository by lazy { BondRepository(applicationContext, tokenStorage) }
    private var statsJob: Job? = null
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var currentTxSpeedBps = 0L
    private var currentRxSpeedBps = 0L
    private var currentServerId: Int? = null
    private var currentServerName: String = ""
    private var isReconnectInProgress = false
    private var reconnectJob: Job? = null
    private var isInitialConnectInProgress = false
    private var isPaused = false
    private var currentConfigJson: String? = null
    private var resumeRequested = false
    private var userRequestedDisconnect = false
    private var connectedAtMs = 0L
    private var disconnectEventSent = false
    private var vpnSessionKey: String = newVpnSessionKey()
    private var connectionAttemptReason = ""
    private var connectionAttemptStartedAtMs = 0L
    private var connectionAttemptSuccessSent = false
    private var currentServerIsFree: Boolean? = null
    private var heartbeatJob: Job? = null
    private var networkCallbackRegistered = false
    private var lastReconnectReason = ""
    private var healthJob: Job? = null
    private var consecutiveHealthFailures = 0
    private var connectingWatchdogJob: Job? = null
    private var manualConnectFastFailover = false

    private var startupHealthPassed = false
    private var networkLostJob: Job? = null
    private var pendingPhysicalRecheck = false

    private var currentStatusText = USER_DISCONNECTED
    private var lastUiStatusSent = ""

    private var lastUnderlyingNetwork: Network? = null
    private var lastPhysicalChangeAtMs: Long = 0

    private var internetWaitJob: Job? = null
    private var waitingForInternet = false
    private var keepInternetWaitingVisible = false

    private var vpnAccessRecoveryJob: Job? = null
    private var waitingForVpnAccess = false
    private var keepVpnAccessWaitingVisible = false
    private var vpnWaitStatusText = USER_LIMITED_ACCESS

    private var lastPreferredValidated: Boolean? = null

    private var failoverWindowStartedAt = 0L
    private var failoverAttemptsInWindow = 0
    private var failoverRound = 1
    /**
     * Insertion order is kept and a server id is stored once however often it fails.
     */
    private val failedServerIdsThisSession = LinkedHashSet<Int>()
    private var pendingServerSwitch: PendingServerSwitch? = null

    private val healthUrls = listOf(
        "https://connectivitycheck.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
        "https://www.msftconnecttest.com/connecttest.txt"
    )

    private val unrestrictedProbeUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204",
    )
    private val carrierProbeUrls = listOf(
        "https://ya.ru",
        "https://vk.ru",
    )

    /**
     * Each callback launches its handler in serviceScope, whose dispatcher is main, so network
     * events and other service state changes run on one thread.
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

    private fun isExtremelySlowCellular(network: Network): Boolean {
        // A network with no capabilities is not treated as slow, so it is still probed.
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false

        // Any exception from reading the data network type, such as a missing permission, becomes
        // null, which matches none of the slow classes.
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
        // The range covers 1 to 384 kbps. A reported 0 falls outside it, so a link with no
        // bandwidth estimate is never called slow by this rule.
        val linkSaysExtremelySlow = downstreamKbps in 1 until 385

        return isSlowCellularClass || linkSaysExtremelySlow
    }

    /**
     * Sequential probes in each list stop at the first success, while fastManual runs a list in
     * parallel. One open probe on any network returns OPEN at once. Carrier-only success on some
     * network gives RESTRICTED, and no success anywhere gives OFFLINE.
     */
    suspend fun probePhysicalAccess(fastManual: Boolean = false): PhysicalAccess {
        // The epoch is read before the switch to the IO dispatcher so that a change while probes
        // run is caught on return.
        val epochAtStart = physicalNetworkEpoch
        val result = withContext(Dispatchers.IO) {
            var hasRestrictedAccess = false
            for (network in findUnderlyingNetworks()) {
                // Extremely slow cellular networks count as neither open nor restricted, so if
                // every underlying network is such a link the result is OFFLINE.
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
    private var physicalNetworkEpoch: Long = 0L

    /**
     * A tunnel counts as live only while both the interface descriptor and the command server are
     * held.
     */
    private fun hasLiveTunnel(): Boolean = vpnInterface != null && commandServer != null

}
