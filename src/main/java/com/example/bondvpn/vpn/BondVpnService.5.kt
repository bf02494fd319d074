package com.example.bondvpn.vpn

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BondVpnService : VpnService() {

    companion object {
        private const val TAG = "BondVpnService"

        const val ACTION_CONNECT = "com.example.bondvpn.CONNECT"
        const val ACTION_RESUME = "com.example.bondvpn.RESUME"
        const val ACTION_DISCONNECT = "com.example.bondvpn.DISCONNECT"
        const val ACTION_PAUSE = "com.example.bondvpn.PAUSE"
        const val ACTION_QUERY_STATUS = "com.example.bondvpn.QUERY_STATUS"

        const val EXTRA_SERVER_ID = "extra_server_id"
        const val EXTRA_SERVER_NAME = "extra_server_name"
        const val EXTRA_CONFIG_JSON = "extra_config_json"

        const val NOTIFICATION_ID = 1001
    }

    private var currentServerId: Int? = null
    private var currentServerName: String = ""
    private var currentConfigJson: String? = null
    private var currentServerIsFree: Boolean? = null
    private var currentStatusText: String = "Отключено"

    private var lastPreferredValidated: Boolean? = null
    private var internetWaitJob: Job? = null
    private var reconnectJob: Job? = null
    private var networkLostJob: Job? = null
    private var isPaused: Boolean = false
    private var isInitialConnectInProgress: Boolean = false

    private var manualConnectFastFailover: Boolean = false

    private var connectedAtMs: Long = 0L

    private var consecutiveHealthFailures: Int = 0

    private var pendingServerSwitch: PendingServerSwitch? = null

    private var startupHealthPassed: Boolean = false

    private var isDisconnecting: Boolean = false
    private var isReconnectInProgress: Boolean = false

    private var currentRxSpeedBps: Long = 0L
    private var currentTxSpeedBps: Long = 0L

    private var waitingForInternet: Boolean = false
    private var waitingForVpnAccess: Boolean = false
    private var keepVpnAccessWaitingVisible: Boolean = false
    private var keepInternetWaitingVisible: Boolean = false
    private var vpnAccessRecoveryJob: Job? = null

    // Incremented on every physical underlay change, including a validation change on the same Network.
    private var physicalNetworkEpoch: Long = 0L
    private var lastUnderlyingNetwork: Network? = null
    private var pendingPhysicalRecheck: Boolean = false
    private var lastPhysicalChangeAtMs: Long = 0L

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var vpnSessionKey: String = newVpnSessionKey()
    private var disconnectEventSent: Boolean = false
    private var userRequestedDisconnect: Boolean = false
    private var networkCallbackRegistered: Boolean = false

    private var lastUiStatusSent: String = ""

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

                val serverId = intent.getIntExtra(EXTRA_SERVER_ID, -1)
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()

                // A missing extra reads as -1, and any negative id is stored as null.
                currentServerId = serverId.takeIf { it >= 0 }
                currentServerName = serverName
                currentConfigJson = configJson
                currentServerIsFree = inferIsFreeFromConfig(serverId, configJson)

                // A fresh session key per connect separates this session from any earlier one.
                vpnSessionKey = newVpnSessionKey()
                connectedAtMs = 0L
                resetFailoverSequence()
                pendingServerSwitch = null
                consecutiveHealthFailures = 0
                startupHealthPassed = false
                resetFailoverWindow()
                lastUiStatusSent = ""

                currentStatusText = "Подключение..."
                sendStatus(currentStatusText)

                // On Android 14 and later the foreground service type is passed explicitly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID,
                        buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification())
                }

                // The attempt is registered before the tunnel is started.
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
                userRequestedDisconnect = true
                isInitialConnectInProgress = false
                manualConnectFastFailover = false
                fullDisconnect(notify = true, clearSession = true)
                return START_STICKY
            }

            ACTION_QUERY_STATUS -> {
                publishAuthoritativeRuntimeStatus()
                // Status is published first, so a query reaching an idle service still answers
                // before the service stops.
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

    private fun registerNetworkCallbackSafe() {
        // The flag keeps the same callback from being registered twice.
        if (networkCallbackRegistered) return

        runCatching {
            // Only physical networks: VPN transports are excluded from the underlay.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()

            getConnectivityManager().registerNetworkCallback(request, networkCallback)
            // Set only after success, so a failed registration is retried on the next call.
            networkCallbackRegistered = true
            debugLog("registerNetworkCallback(physical networks) OK")
        }.onFailure {
            Log.w(TAG, "registerNetworkCallback() failed")
        }
    }

    private fun unregisterNetworkCallbackSafe() {
        if (!networkCallbackRegistered) return

        runCatching {
            getConnectivityManager().unregisterNetworkCallback(networkCallback)
            // On failure the flag stays true, so a later call tries to unregister again.
            networkCallbackRegistered = false
            debugLog("unregisterNetworkCallback() OK")
        }.onFailure {
            Log.w(TAG, "unregisterNetworkCallback() failed")
        }
    }

    private fun handleNetworkMaybeChanged(
        changedNetwork: Network?,
        changedCaps: NetworkCapabilities? =
            getConnectivityManager().getNetworkCapabilities(changedNetwork)
    ) {
        // Events on unusable networks are ignored, and the epoch and the debounce timestamp stay
        // unchanged.
        if (!isUsableUnderlyingNetwork(changedCaps)) return
        // With no usable underlay, nothing is recorded and no reconnect is scheduled.
        val activeNetwork = findUnderlyingNetwork() ?: return
        val activeCaps = getConnectivityManager().getNetworkCapabilities(activeNetwork)

        val preferredValidated =
            activeCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        // The same Network handle can change only in its validation state.
        val underlayChanged = activeNetwork != lastUnderlyingNetwork
        // Counts as a change only on the same handle. The first usable network always takes the
        // underlayChanged path because lastUnderlyingNetwork starts null.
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
                // Underlying networks are reapplied only when the handle switches, not on a
                // validation-only change.
                applyUnderlyingNetworks()
            }
        }

        // While waiting, a Wi-Fi event is evaluated even when that network is not the current
        // underlay.
        val preferredWiFiChanged = (waitingForInternet || waitingForVpnAccess) &&
            changedCaps != null &&
            changedCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        if (changedNetwork == activeNetwork || underlayChanged || preferredWiFiChanged) {
            val now = System.currentTimeMillis()
            val preferredBecameUsableAfterWait = (waitingForInternet || waitingForVpnAccess) &&
                preferredValidated
            // One-second debounce, measured from the last accepted change. Events at 0, 600 and
            // 1100 ms accept 0 and 1100. The epoch still increments for the 600 ms event.
            if ((physicalChanged || preferredBecameUsableAfterWait) &&
                now - lastPhysicalChangeAtMs >= 1_000L
            ) {
                lastPhysicalChangeAtMs = now
                // && binds tighter than ||, so waiting for Internet or VPN access alone is enough
                // to reconnect; otherwise the underlay must have changed and
                // shouldReconnectOnNetworkChange() must agree.
                if (waitingForInternet || waitingForVpnAccess || physicalChanged && shouldReconnectOnNetworkChange()) {
                    scheduleReconnect("physical_network_changed")
                }
            }
        }
    }

    private fun enterWaitingForInternet(reason: String) {
        // No wait state while disconnecting, after a user disconnect, while paused, or without a
        // config to reconnect with.
        if (isDisconnecting || userRequestedDisconnect || isPaused) return
        if (currentConfigJson.isNullOrBlank()) return

        // Already waiting with a running poll.
        if (waitingForInternet && internetWaitJob?.isActive == true) return

        Log.w(TAG, "Waiting for underlying Internet: $reason")

        // Internet wait and VPN-access wait are kept exclusive; entering this one clears the
        // other's state and recovery job.
        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false
        keepInternetWaitingVisible = true
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null
        waitingForInternet = true
        // Any pending reconnect is dropped; the callback or the poll schedules a new one.
        reconnectJob?.cancel()
        reconnectJob = null

        cancelConnectingWatchdog()
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()

        // Rates are zeroed so the notification and UI do not show stale throughput while offline.
        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L
        currentStatusText = "Ожидание интернета"
        updateNotification()
        sendStatus(currentStatusText)

        manualConnectFastFailover = false

        // Periodic fallback in case a network callback is missed.
        internetWaitJob?.cancel()
        internetWaitJob = serviceScope.launch {
            // The first check runs only after 10 s. Clearing waitingForInternet or a user
            // disconnect ends the loop at the next check.
            while (isActive && waitingForInternet && !userRequestedDisconnect) {
                delay(10_000)
                // A round is skipped while a reconnect is running or scheduled, so the poll never
                // starts a second one.
                if (!isReconnectInProgress && reconnectJob?.isActive != true) {
                    if (recoverWorkingTunnel("internet_wait_poll")) {
                        return@launch
                    }
                    when (probePhysicalAccess()) {
                        // OFFLINE and STALE keep polling.
                        PhysicalAccess.OFFLINE -> Unit
                        PhysicalAccess.STALE -> Unit
                        PhysicalAccess.RESTRICTED -> {
                            // A restricted network hands over to the VPN-access wait, and this
                            // poll ends.
                            enterWaitingForVpnAccess("restricted_physical_network", true)
                            return@launch
                        }
                        PhysicalAccess.OPEN -> {
                            // The loop keeps going after scheduling. Later rounds are skipped
                            // while that reconnect job is active.
                            scheduleReconnect("internet_restored_poll")
                        }
                    }
                }
            }
        }
    }

    enum class PhysicalAccess {
        OFFLINE,
        RESTRICTED,
        OPEN,
        STALE
    }

}
