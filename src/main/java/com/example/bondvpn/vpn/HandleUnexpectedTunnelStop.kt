package com.example.bondvpn.vpn

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun BondVpnService.handleUnexpectedTunnelStop(reason: String) {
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

        // With no stored config, the stop ends after cleanup and no reconnect is attempted.
        val configJson = currentConfigJson ?: return
        beginConnectionAttempt(reason)
        connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
    } finally {
        // Runs on every exit, including the early return and cancellation.
        reconnectJob = null
    }
}
