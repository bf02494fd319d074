package com.example.bondvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.MainActivity
import com.example.bondvpn.R
import com.example.bondvpn.tv.TvMainActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

// This file shows part of the BondVpnService class. This part covers sending status and errors to the UI,
// sanitising error text, building the foreground notification, formatting transfer speeds, and the
// revoke and destroy callbacks. The members it uses from other parts are:
//   private fun unregisterNetworkCallbackSafe()
//   fun stopHealthMonitor()
//   private fun isAndroidTv(): Boolean
//   fun cleanupRuntimeOnly()
//   private fun fullDisconnect(notify: Boolean, clearSession: Boolean)
//   fun stopStatsLoop()
//   fun cancelConnectingWatchdog()
//   fun stopHeartbeatLoop()
//   fun saveRuntimeStatus(status: String, connected: Boolean)
//   private fun saveDisconnectedRuntimeStatus()
//   private fun visibleStatusDuringRecovery(status: String): String
class BondVpnService : VpnService() {

    companion object {
        const val ACTION_STATUS = "com.example.bondvpn.VPN_STATUS"

        const val EXTRA_STATUS = "extra_status"
        const val EXTRA_ERROR = "extra_error"
        const val EXTRA_CURRENT_SERVER_ID = "extra_current_server_id"
        const val EXTRA_CURRENT_SERVER_NAME = "extra_current_server_name"

        const val ACTION_DISCONNECT = "com.example.bondvpn.DISCONNECT"
        const val ACTION_PAUSE = "com.example.bondvpn.PAUSE"
        const val ACTION_RESUME = "com.example.bondvpn.RESUME"
    }

    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var reconnectJob: Job? = null

    private var isPaused = false

    private var manualConnectFastFailover = false

    private var currentServerId: Int? = null

    private var currentServerName: String = ""

    private var currentRxSpeedBps: Long = 0L

    private var currentTxSpeedBps: Long = 0L

    private var isInitialConnectInProgress = false

    private var userRequestedDisconnect = false

    private var vpnAccessRecoveryJob: Job? = null

    /**
     * Probes run on at most 6 daemon threads.
     */
    private val healthProbePool: ExecutorService =
        Executors.newFixedThreadPool(6) { runnable ->
            Thread(runnable, "bondvpn-health-probe").apply { isDaemon = true }
        }

    private var currentStatusText: String = "Отключено"

    private var lastUiStatusSent: String = ""


    fun sendStatus(status: String) {
        // A status that maps to null is dropped entirely. It is neither saved nor broadcast.
        val visibleStatus = mapStatusForUi(visibleStatusDuringRecovery(status)) ?: return
        // The status is saved before the duplicate check, so the stored status stays current even
        // when no broadcast goes out.
        saveRuntimeStatus(visibleStatus, visibleStatus == "Подключено")
        if (visibleStatus == lastUiStatusSent) {
            debugLog("sendStatus(): skip duplicate $visibleStatus")
            return
        }
        lastUiStatusSent = visibleStatus

        val intent = Intent(ACTION_STATUS).apply {
            putExtra(EXTRA_STATUS, visibleStatus)
            // -1 means no current server.
            putExtra(EXTRA_CURRENT_SERVER_ID, currentServerId ?: -1)
            putExtra(EXTRA_CURRENT_SERVER_NAME, currentServerName)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        debugLog("sendStatus(): $visibleStatus")
    }

    private fun sendError(message: String) {
        val safeMessage = sanitizeErrorForUi(message)
        saveRuntimeStatus(safeMessage, connected = false)
        // Setting this marker means the next status broadcasts even if it equals the one shown
        // before the error.
        lastUiStatusSent = "Ошибка"
        val intent = Intent(ACTION_STATUS).apply {
            putExtra(EXTRA_STATUS, "Ошибка")
            putExtra(EXTRA_ERROR, safeMessage)
            putExtra(EXTRA_CURRENT_SERVER_ID, currentServerId ?: -1)
            putExtra(EXTRA_CURRENT_SERVER_NAME, currentServerName)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Log.e("BondVpnService", "sendError(): $safeMessage")
    }

    /**
     * Order matters. "disconnecting" contains "connecting", so it is excluded explicitly, and
     * "connected" must match exactly so that "disconnected" falls through to "Отключено". Any text
     * naming two states takes the earlier branch. Unmatched text returns null.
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
     * A blank message, or one containing any technical keyword, becomes one generic message.
     * Anything else is cut to 120 characters. The match is by substring, so plain text containing
     * words such as "config" is also replaced.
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

    private fun buildNotification(): Notification {
        // This runs on every build. Recreating a channel with an existing id does not add a second
        // channel.
        createNotificationChannel()

        val safeStatus = visibleStatusDuringRecovery(currentStatusText)

        val openIntent = Intent(this, if (isAndroidTv()) TvMainActivity::class.java else MainActivity::class.java)
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_UPDATE_CURRENT
        // lets each rebuild swap the pause action between PAUSE and RESUME.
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

        // This channel id must match the one in createNotificationChannel.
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
     * Units are binary, and the thresholds are inclusive. For example, 1023 gives "1023 B/s", 1536
     * gives "2 KB/s" (%.0f rounds 1.5 up), and 1_572_864 gives "1.50 MB/s". The decimal separator
     * follows the default locale.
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

    override fun onRevoke() {
        Log.w("BondVpnService", "onRevoke(): VPN permission/session revoked by system")
        // A revoke is not a user disconnect. The session is kept, so only runtime state is torn
        // down.
        userRequestedDisconnect = false
        saveDisconnectedRuntimeStatus()
        fullDisconnect(notify = true, clearSession = false)
        // The parent is called last, after local teardown has finished.
        super.onRevoke()
    }

    override fun onDestroy() {
        debugLog("onDestroy()")
        // Flags are cleared and jobs cancelled before runtime cleanup, so no reconnect or watchdog
        // work restarts the tunnel while it is being torn down.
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
        // The disconnected status is saved after cleanup, so any status written during teardown is
        // overwritten.
        saveDisconnectedRuntimeStatus()
        serviceScope.cancel()
        // shutdownNow interrupts running probes and drops queued ones. The pool cannot be reused
        // afterwards.
        healthProbePool.shutdownNow()
        super.onDestroy()
    }

    // Debug logging is a no-op in this build.
    fun debugLog(message: String) {
    }

    private data class FailoverResult(
        val serverId: Int,
        val serverName: String,
        val configJson: String,
        val isFree: Boolean?
    )

    private data class PendingServerSwitch(
        val originalServerId: Int,
        val targetServerId: Int,
        val reason: String
    )

    private enum class PhysicalAccess {
        OFFLINE,
        RESTRICTED,
        OPEN,
        STALE
    }
}
