package com.example.bondvpn.vpn

import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows part 4 of 10 of the BondVpnService class. This part handles waiting for VPN
// access, checking the underlying network, and scheduling reconnects after network changes.
// Members used here but declared in other parts:
//   suspend fun probePhysicalAccess(recheck: Boolean = false): PhysicalAccess
//   suspend fun recoverWorkingTunnel(reason: String): Boolean
//   internal fun enterWaitingForInternet(reason: String)
//   suspend fun reconnectTunnelAfterNetworkChange(reason: String)
//   internal fun stopHealthMonitor()
//   internal fun findUnderlyingNetwork(): Network?
//   private fun isAndroidTv(): Boolean
//   internal fun stopStatsLoop()
//   internal fun cancelConnectingWatchdog()
//   internal fun stopHeartbeatLoop()
//   internal fun updateNotification()
//   internal fun sendStatus(status: String)
//   internal fun debugLog(message: String)
class BondVpnService : VpnService() {

    companion object {
        /**
         * A short pause lets the new network settle before the tunnel reconnects.
         */
        private const val NETWORK_SETTLE_DELAY_MS = 300L
        private const val VPN_WAIT_POLL_INTERVAL_MS = 10000L

    }
    private var isPaused = false
    internal var isInitialConnectInProgress = false
    internal var keepVpnAccessWaitingVisible = false
    internal var keepInternetWaitingVisible = false
    internal var manualConnectFastFailover = false
    private var vpnAccessRecoveryJob: Job? = null
    private var isDisconnecting = false
    private var pendingPhysicalRecheck = false
    private var vpnWaitStatusText = "Доступ к интернету ограничен"
    internal enum class PhysicalAccess { OFFLINE, RESTRICTED, OPEN, STALE }


    internal fun enterWaitingForVpnAccess(reason: String, restricted: Boolean) {
        if (isDisconnecting || userRequestedDisconnect || isPaused || currentConfigJson.isNullOrBlank()) return
        // Without any physical network this is an internet wait rather than a VPN-access wait.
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
        // A poller that is still running keeps its loop, so repeated calls only refresh the status
        // and never start a second poller.
        if (vpnAccessRecoveryJob?.isActive == true) return
        // Poll until the tunnel recovers or the physical network state changes.
        vpnAccessRecoveryJob = serviceScope.launch {
            while (isActive && waitingForVpnAccess && !userRequestedDisconnect && !isPaused) {
                delay(VPN_WAIT_POLL_INTERVAL_MS)
                while (waitingForVpnAccess && !userRequestedDisconnect && !isPaused) {
                    // No probing while a reconnect is running or scheduled, so the poll never
                    // competes with it; the loop still sleeps and retries.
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
                            // A STALE probe changes nothing; the next poll tries again.
                            PhysicalAccess.STALE -> Unit
                            PhysicalAccess.OPEN -> {
                                if (!isReconnectInProgress && reconnectJob?.isActive != true) {
                                    scheduleReconnect("vpn_access_physical_recovered")
                                }
                            }
                        }
                    }
                    // The calls above suspend, so the flags may have changed during them; stop
                    // here rather than sleep another interval.
                    if (!isActive || !waitingForVpnAccess || userRequestedDisconnect || isPaused) return@launch
                    delay(VPN_WAIT_POLL_INTERVAL_MS)
                }
            }
        }
    }
    /**
     * Coroutines launched here run on the main thread and start without a dispatch when already on
     * it.
     */
    internal val serviceScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + Dispatchers.Main.immediate
    )

    internal var currentConfigJson: String? = null
    internal var currentRxSpeedBps = 0L
    internal var currentTxSpeedBps = 0L
    internal var userRequestedDisconnect = false
    internal var waitingForVpnAccess = false
    internal var waitingForInternet = false
    internal var reconnectJob: Job? = null
    private var isReconnectInProgress = false
    private var lastReconnectReason = ""

    internal var currentStatusText: String = "Отключено"

    private fun isUsableUnderlyingNetwork(capabilities: NetworkCapabilities?): Boolean {
        if (capabilities == null) return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // The service's own tunnel carries TRANSPORT_VPN and must not count as an underlying
        // network.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return true
    }

    private fun applyUnderlyingNetworks() {
        if (isAndroidTv()) {
            debugLog("setUnderlyingNetworks skipped in service for Android TV")
            return
        }
        runCatching {
            // Passing null lets the system follow its default network; a failure is only logged
            // and the tunnel keeps running.
            setUnderlyingNetworks(null)
            debugLog("setUnderlyingNetworks(null) OK")
        }.onFailure {
            Log.w("BondVpnService", "setUnderlyingNetworks failed")
        }
    }

    private fun shouldReconnectOnNetworkChange(): Boolean {
        if (isDisconnecting || userRequestedDisconnect || isPaused) {
            return false
        }
        // Network changes during the first connect are ignored unless that connect is already
        // waiting for internet.
        if (isInitialConnectInProgress && !waitingForInternet) {
            return false
        }
        if (currentConfigJson.isNullOrBlank()) {
            return false
        }
        return true
    }

    private fun scheduleReconnect(reason: String) {
        if (!shouldReconnectOnNetworkChange()) return
        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            // Calls made while a reconnect is pending collapse into one follow-up flag, so at most
            // one extra reconnect runs afterwards.
            pendingPhysicalRecheck = true; debugLog("scheduleReconnect(): already scheduled, follow-up queued")
            return
        }

        lastReconnectReason = reason

        reconnectJob = serviceScope.launch {
            try {
                delay(NETWORK_SETTLE_DELAY_MS)
                reconnectTunnelAfterNetworkChange(lastReconnectReason)
            } finally {
                // Cleared before the follow-up because this job is still active inside finally,
                // and scheduleReconnect would otherwise see it and only queue the request again.
                reconnectJob = null
                // The flag is cleared on both branches, so a follow-up refused here does not fire
                // on some later reconnect.
                if (pendingPhysicalRecheck && shouldReconnectOnNetworkChange()) {
                    pendingPhysicalRecheck = false
                    scheduleReconnect("physical_network_changed_during_check")
                } else {
                    pendingPhysicalRecheck = false
                }
            }
        }
    }

}
