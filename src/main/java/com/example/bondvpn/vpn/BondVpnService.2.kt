package com.example.bondvpn.vpn

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns only when no underlying network is found; otherwise loops until the scope is cancelled.
 */
internal suspend fun BondVpnService.runHealthMonitor(scope: CoroutineScope, alreadyVerified: Boolean) {
    val warmupStartedAt = SystemClock.elapsedRealtime()

    // Warmup timing starts before this delay, so a 5000 ms wait already uses the whole 5000 ms
    // startup grace.
    delay(if (alreadyVerified) 5000L else 250L)

    while (scope.isActive) {
        val underlyingNetwork = findUnderlyingNetwork()
        if (underlyingNetwork == null) {
            enterWaitingForInternet("health_no_underlying_network")
            return
        }

        if (!shouldRunHealthCheck()) {
            delay(10000)
            continue
        }

        val startupMode = !startupHealthPassed
        val fastManualFailover = startupMode && manualConnectFastFailover
        // Startup fails after 2 consecutive counted failures, stable after 3; at 1000 ms spacing
        // that is about two seconds plus check time.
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

        val ok = checkInternetThroughVpn(timeoutMs = 5500)

        if (ok) {
            // This runs once, on the first success, and clears every waiting and startup flag
            // together.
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

                pendingServerSwitch?.let { pendingSwitch ->
                    if (pendingSwitch.targetServerId == currentServerId) {
                        pendingServerSwitch = null
                        serviceScope.launch { saveSelectedServerAfterFailover(pendingSwitch.targetServerId) }
                        sendServerChangedBroadcast(
                            fromId = pendingSwitch.originalServerId,
                            toId = pendingSwitch.targetServerId,
                            toName = currentServerName,
                            reason = pendingSwitch.reason
                        )
                    }
                }

                debugLog("health startup OK, switch to stable mode")
                currentStatusText = "Подключено"
                updateNotification()
                sendStatus("Подключено")

                // This guard keeps connect_success and the heartbeat loop to one start per
                // connection attempt.
                if (!connectionAttemptSuccessSent) {
                    connectionAttemptSuccessSent = true
                    connectedAtMs = System.currentTimeMillis()
                    sendVpnEventAsync("connect_success", currentServerId, reason = connectionAttemptReason, durationMs = elapsedConnectionAttemptMs())
                    startHeartbeatLoop()
                }
            }

            if (consecutiveHealthFailures > 0) {
                debugLog("health OK, reset failures")
            }
            consecutiveHealthFailures = 0
            saveRuntimeStatus("Подключено", true)
        } else {
            // During the startup warmup window failed checks are retried without being counted
            val startupGraceMs = if (fastManualFailover) 3000L else 5000L
            // Grace is measured from loop entry, not from this check, so a slow 5500 ms check can
            // end it.
            if (startupMode && SystemClock.elapsedRealtime() - warmupStartedAt < startupGraceMs) {
                debugLog("health startup warmup: retry without counting a failure")
                delay(healthIntervalMs)
                continue
            }

            consecutiveHealthFailures++
            debugLog("health FAIL $consecutiveHealthFailures/$needFailures mode=$healthMode")

            if (consecutiveHealthFailures >= needFailures) {
                // The counter is reset first, so the next action again needs a full run of
                // failures.
                consecutiveHealthFailures = 0
                val reason = if (startupMode) "no_internet_startup" else "no_internet_stable"
                sendVpnEventAsync("health_failed", currentServerId, reason = reason)

                when (probePhysicalAccess(fastProbe = fastManualFailover)) {
                    BondVpnService.PhysicalAccess.OFFLINE -> enterWaitingForInternet("health_physical_unavailable")
                    BondVpnService.PhysicalAccess.RESTRICTED -> enterWaitingForVpnAccess("health_carrier_restricted", startupMode = true)
                    // No action here; the next iteration checks again.
                    BondVpnService.PhysicalAccess.STALE -> debugLog("health: underlay changed during probe; wait for recheck")
                    BondVpnService.PhysicalAccess.OPEN -> triggerFailover(reason = reason)
                }
                // This pause comes on top of the regular interval below.
                delay(15000L)
            }
        }

        delay(healthIntervalMs)
    }
}
