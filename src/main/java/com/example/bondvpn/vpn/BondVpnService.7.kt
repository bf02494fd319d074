package com.example.bondvpn.vpn

import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BondVpnService : VpnService() {

    private var waitingForVpnAccess = false
    private var resumeRequested = false

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var commandServer: CommandServer? = null
    private var platformInterface: BondPlatformInterface? = null
    private var vpnInterface: ParcelFileDescriptor? = null

    private var healthJob: Job? = null
    private var internetWaitJob: Job? = null
    private var vpnAccessRecoveryJob: Job? = null
    private var consecutiveHealthFailures = 0
    private var currentConfigJson: String? = null
    private var currentServerId: Int? = null
    private var currentServerName = ""
    private var currentStatusText = "Отключено"
    private var userRequestedDisconnect = false
    private var isDisconnecting = false
    private var isPaused = false
    private var isInitialConnectInProgress = false

    private var isReconnectInProgress = false
    private var startupHealthPassed = false

    private var currentRxSpeedBps: Long = 0L
    private var currentTxSpeedBps: Long = 0L

    private var waitingForInternet = false
    private var pendingPhysicalRecheck = false

    /**
     * Insertion-ordered; a server that fails twice is stored once.
     */
    private val failedServerIdsThisSession = LinkedHashSet<Int>()

    // Result of probing the physical network outside the tunnel.
    private enum class PhysicalAccess {
        OFFLINE,
        RESTRICTED,
        OPEN,
        STALE
    }

    companion object {
        private const val TAG = "BondVpnService"
    }

    /**
     * Steps run in this order: no network means wait for internet; a tunnel that recovers in place
     * needs no rebuild; then the physical probe decides. Only OPEN goes on to tear down and
     * reconnect. STALE just flags a later recheck.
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

        // With no saved config there is nothing to rebuild. This returns before the waiting flags
        // are cleared.
        val configJson = currentConfigJson ?: return

        waitingForInternet = false
        waitingForVpnAccess = false
        internetWaitJob?.cancel()
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null

        // Cleared in finally, so an exception or a cancellation during the delay cannot leave it
        // set. While it is set, handleUnexpectedTunnelStop and shouldRunHealthCheck back off.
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

            cleanupRuntimeOnly()
            delay(150)

            beginConnectionAttempt(reason)
            // A null server id is passed as -1. startHealthMonitor then skips monitoring, because
            // it needs an id above zero.
            connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
        } finally {
            isReconnectInProgress = false
        }
    }

    private var reconnectJob: Job? = null

    /**
     * The checks are ordered. Waiting for VPN access wins over waiting for internet. A user stop,
     * a pause or a missing config ends in a full disconnect that keeps the session.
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
            fullDisconnect(notify = true, clearSession = false)
            return
        }

        // At most one reconnect runs at a time. Both the launched job and an in-place reconnect
        // count.
        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            debugLog("handleUnexpectedTunnelStop(): reconnect already running")
            return
        }

        reconnectJob = serviceScope.launch {
            reconnectAfterUnexpectedStop(reason)
        }
    }

    private fun connectRealTunnel(
        serverId: Int,
        serverName: String,
        configJson: String
    ) {
        try {
            debugLog("connectRealTunnel() start")

            // The network is checked before the running runtime is torn down. With no network, the
            // current state is handed to the internet-wait path instead.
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

            // A blank config is thrown so it goes through the same failure handling as any other
            // start error.
            if (configJson.isBlank()) {
                throw IllegalStateException("empty_config")
            }

            val bondConfig = VpnConfigParser.parse(configJson)
            debugLog("Config parsed OK")

            val routeBypassDomains = loadEffectiveBypassDomains()
            val tvMode = isAndroidTv()

            debugLog("Building sing-box config. isTv=$tvMode, abis=${Build.SUPPORTED_ABIS.joinToString()}")

            val singBoxConfigJson = sanitizeSingBoxConfig(
                SingBoxConfigBuilder.build(
                    config = bondConfig,
                    routeBypassDomains = routeBypassDomains,
                    isAndroidTv = tvMode
                )
            )

            // The config is validated before it is written or handed to libbox. An invalid config
            // never reaches the core.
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
            // unexpected tunnel stop.
            val handler = BondCommandServerHandler {
                Log.w(TAG, "BondCommandServerHandler requested disconnect")
                handleUnexpectedTunnelStop("command_server_disconnect")
            }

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

            // The status stays at connecting here. The health monitor's startup check decides when
            // the tunnel counts as working.
            vpnInterface = platformInterface?.tunInterface
            isPaused = false
            applyUnderlyingNetworks()

            currentStatusText = "Подключение..."

            resetTrafficStats()
            startStatsLoop()
            startHealthMonitor()
            updateNotification()

            debugLog("VPN established via libbox OK, waiting startup health check")

        } catch (e: Exception) {
            Log.e(TAG, "VPN connect error", e)

            // The failure event is sent before any recovery decision, so every failed attempt is
            // reported.
            sendVpnEventAsync(
                type = "connect_failed",
                serverId = currentServerId,
                detail = e.message ?: "tunnel_start_failed",
                durationMs = elapsedConnectionAttemptMs()
            )

            // Recovery order: no network, then a failed resume returning to paused, then full
            // teardown.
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

            // A null server id counts as 0, so only a real server is marked failed for this
            // session and retried through the VPN-access wait. Otherwise the service reports an
            // error and stops itself.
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

    private fun startHealthMonitor(alreadyVerified: Boolean = false) {
        stopHealthMonitor()
        // Without a valid server id no monitor runs. The initial-connect flag is cleared here
        // because nothing else would finish it.
        if (currentServerId == null || currentServerId!! <= 0) {
            debugLog("startHealthMonitor(): skipped, bad serverId")
            isInitialConnectInProgress = false
            return
        }
        consecutiveHealthFailures = 0
        // alreadyVerified lets a caller skip the startup check for a tunnel already known to work.
        startupHealthPassed = alreadyVerified
        healthJob = serviceScope.launch {
            monitorHealth(alreadyVerified)
        }
    }

    /**
     * The failure count and startup state are reset, so the next start begins from zero.
     */
    private fun stopHealthMonitor() {
        healthJob?.cancel()
        healthJob = null
        consecutiveHealthFailures = 0
        startupHealthPassed = false
    }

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

}
