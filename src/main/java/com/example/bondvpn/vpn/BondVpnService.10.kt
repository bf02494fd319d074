package com.example.bondvpn.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.max

class BondVpnService : VpnService() {
    companion object {
        private const val TAG = "BondVpnService"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the other loops. Main.immediate keeps
     * every job on the main thread, so these plain fields are read and written from one thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var vpnInterface: ParcelFileDescriptor? = null
    private var commandServer: CommandServer? = null
    private var platformInterface: BondPlatformInterface? = null
    private var statsJob: Job? = null
    private var reconnectJob: Job? = null
    private var connectingWatchdogJob: Job? = null
    private var networkLostJob: Job? = null
    private var internetWaitJob: Job? = null
    private var pendingPhysicalRecheck: Boolean = false

    var currentServerId: Int? = null
    var currentServerName: String = ""

    var currentConfigJson: String? = null
    var currentServerIsFree: Boolean? = null
    var pendingServerSwitch: PendingServerSwitch? = null

    var currentStatusText: String = "Отключено"
    private var lastUiStatusSent: String = ""
    private var vpnWaitStatusText: String = "Доступ к интернету ограничен"
    private var lastRxBytes: Long = 0L
    private var lastTxBytes: Long = 0L
    var currentRxSpeedBps: Long = 0L
    var currentTxSpeedBps: Long = 0L
    var connectedAtMs: Long = 0L

    private var isInitialConnectInProgress: Boolean = false
    private var isPaused: Boolean = false
    var waitingForInternet: Boolean = false
    var keepInternetWaitingVisible: Boolean = false
    var keepVpnAccessWaitingVisible: Boolean = false
    private var waitingForVpnAccess: Boolean = false
    private var vpnAccessRecoveryJob: Job? = null

    var resumeRequested: Boolean = false
    var manualConnectFastFailover: Boolean = false

    private var isReconnectInProgress: Boolean = false
    private var isDisconnecting: Boolean = false
    private var userRequestedDisconnect: Boolean = false

    private var connectionAttemptStartedAtMs: Long = 0L
    var connectionAttemptReason: String = ""
    private var connectionAttemptSuccessSent: Boolean = false
    private var disconnectEventSent: Boolean = false

    var startupHealthPassed: Boolean = false
    var consecutiveHealthFailures: Int = 0

    // ---------------- Config validation ----------------

    private fun validateSingBoxConfigOrThrow(configJson: String) {
        // A malformed string throws from JSONObject itself, before any of the named checks run.
        val root = JSONObject(configJson)

        val outbounds = root.optJSONArray("outbounds")
            ?: throw IllegalStateException("config_without_outbounds")

        if (outbounds.length() == 0) {
            throw IllegalStateException("empty_outbounds")
        }

        var hasVlessOutbound = false

        for (i in 0 until outbounds.length()) {
            // Entries that are not objects are skipped and do not count as outbounds.
            val outbound = outbounds.optJSONObject(i) ?: continue
            val type = outbound.optString("type")

            // Every vless outbound must pass all four checks. One valid vless entry does not
            // excuse an invalid one.
            if (type == "vless") {
                hasVlessOutbound = true

                if (outbound.has("path")) {
                    throw IllegalStateException("illegal_outbound_path")
                }

                val server = outbound.optString("server")
                if (server.isBlank()) {
                    throw IllegalStateException("empty_outbound_server")
                }

                // A missing port reads as 0 and is rejected.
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

        // Configs with outbounds but none of type vless fail here.
        if (!hasVlessOutbound) {
            throw IllegalStateException("vless_outbound_not_found")
        }

        val route = root.optJSONObject("route")
            ?: throw IllegalStateException("config_without_route")

        // A missing route.final reads as an empty string and is rejected.
        val finalTag = route.optString("final")
        if (finalTag.isBlank()) {
            throw IllegalStateException("empty_route_final")
        }
    }

    private fun hasActiveOrRecoverableSession(): Boolean {
        // A stored non-blank config alone counts as recoverable, even after the runtime has been
        // torn down.
        return isPaused ||
                isInitialConnectInProgress ||
                isReconnectInProgress ||
                (startupHealthPassed && vpnInterface != null && commandServer != null) ||
                !currentConfigJson.isNullOrBlank()
    }

    private fun publishAuthoritativeRuntimeStatus() {
        // The branch order sets priority. Waiting for internet or VPN access outranks pause,
        // disconnecting and connecting. "Подключено" needs a passed health check plus both live
        // runtime objects.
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
     * Unlike failConnectionAndStop, this keeps the service and the stored server and config. Only
     * the runtime is closed, so a later resume can retry.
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

        // Status and notification are set directly to paused rather than derived, because the
        // runtime objects were just nulled.
        currentStatusText = "На паузе"
        updateNotification()
        sendStatus("На паузе")
    }

    // ---------------- Cleanup / disconnect ----------------

    fun cleanupRuntimeOnly() {
        debugLog("cleanupRuntimeOnly()")

        try {
            // Each close is wrapped on its own, so one failure does not skip the ones after it.
            // Session fields are left untouched.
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
            platformInterface?.tunInterface?.close()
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
            // The reference is dropped even if close throws, so a later cleanup will not close it
            // twice.
            vpnInterface = null
        }
    }

    private fun fullDisconnect(notifyUi: Boolean, clearSession: Boolean) {
        // Calls made while a disconnect is running return at once. The flag is cleared in finally,
        // so a throwing step does not block later disconnects.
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

            // At most one disconnect event per session, and only when a server id is known. The
            // flag is reset only by clearSessionState.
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

            // Without clearSession, server and config stay set, so hasActiveOrRecoverableSession
            // still reports true.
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
        // The baselines take the current device totals, so the first tick measures only new
        // traffic and not the cumulative count.
        lastRxBytes = safeTotalRxBytes()
        lastTxBytes = safeTotalTxBytes()
        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L
    }

    private fun startStatsLoop() {
        stopStatsLoop()

        statsJob = serviceScope.launch {
            if (!isActive) return@launch

            // Samples come about 1 s apart, so each delta is read as bytes per second. For
            // example, totals of 10_000 then 10_500 give 500 B/s.
            delay(1_000)

            while (true) {
                val nowRx = safeTotalRxBytes()
                val nowTx = safeTotalTxBytes()

                // If a total drops below the previous sample, the speed reads 0 rather than a
                // negative value.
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

    fun beginConnectionAttempt(reason: String) {
        connectionAttemptStartedAtMs = System.currentTimeMillis()
        // The reason is trimmed and capped at 120 characters. The event and the watchdog both use
        // this capped form.
        connectionAttemptReason = reason.trim().take(120)
        connectionAttemptSuccessSent = false
        startConnectingWatchdog(connectionAttemptReason)
        sendVpnEventAsync(
            "connect_started",
            serverId = currentServerId,
            reason = connectionAttemptReason
        )
    }

    private fun startConnectingWatchdog(reason: String) {
        cancelConnectingWatchdog()
        val timeoutMs = 25_000L
        connectingWatchdogJob = serviceScope.launch {
            delay(timeoutMs)

            // The timeout fires only if the status text is still exactly "Подключение..." and no
            // pause, disconnect or health pass happened during the 25 s. A waiting status
            // therefore never times out here.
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
                    durationMs = elapsedConnectionAttemptMs()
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

    private fun failConnectionAndStop(reason: String) {
        // Order matters. Being offline turns a failure into waiting for internet, and a failed
        // resume falls back to pause. Only otherwise does the service report failure and stop.
        // None of these paths clears the session fields.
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
            durationMs = elapsedConnectionAttemptMs()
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

    fun elapsedConnectionAttemptMs(): Long? {
        // Returns null when no attempt has started, which is 0 after clearSessionState. The value
        // is clamped to 0 if the wall clock moved backwards.
        if (connectionAttemptStartedAtMs <= 0L) return null
        return (System.currentTimeMillis() - connectionAttemptStartedAtMs).coerceAtLeast(0L)
    }
}
