package com.example.bondvpn.vpn

import android.app.NotificationManager
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.BuildConfig
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BondVpnService : VpnService() {

    companion object

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var startupHealthPassed: Boolean = false

    private var heartbeatJob: Job? = null

    private var currentServerId: Int? = null

    private var currentServerName: String = ""

    private var isDisconnecting: Boolean = false

    private var isPaused: Boolean = false

    private var keepInternetWaitingVisible: Boolean = false

    private var keepVpnAccessWaitingVisible: Boolean = false

    private var userRequestedDisconnect: Boolean = false

    private var vpnSessionKey: String = newVpnSessionKey()

    private var currentStatusText: String = "Отключено"

    private var vpnWaitStatusText: String = "Доступ к интернету ограничен"

    private fun startHeartbeatLoop() {
        stopHeartbeatLoop()

        // The first heartbeat comes only after a full minute. Calling stopHeartbeatLoop first
        // keeps at most one loop running.
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                delay(60_000)

                // Heartbeats go out only for a connected session that passed the startup health
                // check and is not paused or being torn down.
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
        // Captured so that events from a session that has since been replaced are dropped instead
        // of being retried into the new one.
        val eventVpnSessionKey = vpnSessionKey

        val isConnectSuccess = eventName == "connect_success"

        // Delays in milliseconds between attempts; the index of a failed attempt picks its wait.
        val eventRetryDelaysMs = longArrayOf(
            2_000,
            5_000,
            10_000,
            20_000,
            30_000
        )

        // Runs on SupervisorJob, so a failed send never cancels the heartbeat or other sends.
        serviceScope.launch(Dispatchers.IO) {
            // Runs six attempts in all: the first at once, then one after each of the five delays,
            // so the last try starts about 67 s later (2+5+10+20+30).
            for (attemptIndex in 0..eventRetryDelaysMs.size) {
                // Checked before every attempt because a reconnect can change vpnSessionKey while
                // the loop waits in delay().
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

                // On the final index there is no delay left to index, so it stops here instead of
                // reading past the array.
                if (attemptIndex == eventRetryDelaysMs.size) {
                    debugLog("sendVpnEventAsync: final retry failed event=$eventName")
                    return@launch
                }

                delay(eventRetryDelaysMs[attemptIndex])
            }
        }
    }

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
                // The session key is checked again at each step, because the token lookup, server
                // lookup and request can each outlast a reconnect. A stale result always returns
                // null, so it never counts as accepted.
                if (vpnSessionKey != eventVpnSessionKey) {
                    debugLog("postVpnEvent: stopped, stale vpnSessionKey event=$eventName")
                    return@withContext null
                }

                val accessToken = repository.getAccessToken()

                // A missing token returns null like a failure, so the caller keeps retrying until
                // a token appears or the attempts run out.
                if (accessToken.isNullOrBlank()) {
                    if (vpnSessionKey != eventVpnSessionKey) return@withContext null

                    debugLog("postVpnEvent: skipped event=$eventName reason=empty_token")
                    return@withContext null
                }

                val isFreeForTelemetry = serverId?.let { resolveServerIsFreeForTelemetry(it) }
                val deviceTypeForTelemetry = getDeviceTypeForTelemetry()

                // Failover success carries both ids in the name, e.g. from 3 to 7 gives
                // "failover_success:3->7". It stays plain if either id is null.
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

                // Reading the error body can itself throw. The log then records that failure
                // instead of losing the original HTTP code.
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
            // Failures are only logged, so a storage error never stops the failover reconnect.
            tokenStorage.saveSelectedServerId(serverId)
        } catch (_: Throwable) {
            Log.w("BondVpnService", "saveSelectedServerAfterFailover() failed")
        }
    }

    /**
     * Tells the UI that failover moved the connection to another server.
     */
    private fun sendServerChangedBroadcast(fromServerId: Int, toServerId: Int, toServerName: String, reason: String) {
        // The saved status is set to connecting before the broadcast, so a screen reading the
        // stored state agrees with the one receiving the broadcast.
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

    private fun inferIsFreeFromConfig(serverId: Int, configJson: String): Boolean? {
        // Server 999 is always treated as free.
        if (serverId == 999) {
            return true
        }

        return try {
            val config = JSONObject(configJson)

            when {
                // An explicit "isFree" key wins over "role". Role matching ignores case, an
                // unknown role gives null, and malformed JSON gives null instead of throwing.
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
        // Same rule for server 999 as inferIsFreeFromConfig, and it skips the network lookup.
        if (serverId == 999) return true

        return try {
            val accessToken = repository.getAccessToken()

            val servers = repository.loadServers(accessToken)

            // Null when the server is not in the loaded list. Any lookup failure also yields null,
            // so telemetry is still sent.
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

    private fun getUnderlyingNetworkType(): String {
        val network = findUnderlyingNetwork() ?: return "unknown"

        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return "unknown"

        // Order decides the label when a network reports several transports: Wi-Fi beats cellular,
        // which beats ethernet.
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

    private fun safeTotalRxBytes(): Long {
        val value = TrafficStats.getTotalRxBytes()

        // TrafficStats returns a negative value when counters are unsupported, so it is clamped to
        // 0 to keep sums and differences non-negative.
        return if (value < 0) 0L else value
    }

    private fun safeTotalTxBytes(): Long {
        val value = TrafficStats.getTotalTxBytes()

        return if (value < 0) 0L else value
    }

    private fun updateNotification() {
        // Ensures the channel exists before posting. The fixed id 1001 makes each call replace the
        // previous notification.
        createNotificationChannel()

        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(1001, buildNotification())
    }

    private fun currentBootCount(): Int {
        return try {
            // Gives -1 when the setting is absent or unreadable, which keeps saveRuntimeStatus
            // from failing.
            Settings.Global.getInt(
                contentResolver,
                Settings.Global.BOOT_COUNT,
                -1
            )
        } catch (e: Throwable) {
            -1
        }
    }

    private fun saveRuntimeStatus(status: String, connected: Boolean) {
        try {
            val editor = getSharedPreferences("bondvpn_runtime_state", 0)
                .edit()
                .putString("vpn_status", status)
                .putBoolean("vpn_connected", connected)
                .putLong("vpn_updated_at", System.currentTimeMillis())
                .putInt("vpn_boot_count", currentBootCount())

            val serverId = currentServerId

            // Ids of 0 or below and blank names are removed, not written, so no value from an
            // earlier server is left behind.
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

            // apply() writes asynchronously, so this never blocks the caller's thread.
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
        // When both waits are flagged, the internet wait wins. Statuses other than
        // "Подключение..." always pass through unchanged.
        if (keepInternetWaitingVisible && status == "Подключение...") {
            return "Ожидание интернета"
        }

        if (keepVpnAccessWaitingVisible && status == "Подключение...") {
            return vpnWaitStatusText
        }

        return status
    }
}
