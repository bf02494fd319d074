package com.example.bondvpn.data.free

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Telemetrias del tunel FREE al backend.
 *
 * - Eventos puntuales (connect_start/connected/disconnect/open) se envian con
 *   `fireAndForget` (lanzado en el scope propio, devuelve al instante): asi no bloquean
 *   el estado del boton de conexion si la red esta lenta.
 * - Heartbeat: mientras hay conexion se envia el evento `free_heartbeat` de forma
 *   periodica para mantener vivo el tiempo de conexion.
 */
class FreeUsageTracker(
    private val context: Context,
    private val repository: BondRepository
) {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the other sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null

    var adsConfig: AdsConfig = AdsConfig()
        private set

    fun updateAdsConfig(config: AdsConfig) {
        adsConfig = config
    }

    // Cada evento se lanza en el scope propio y devuelve al instante, asi no bloquea
    // ni retrasa el estado del boton de conexion. runCatching para que un fallo del
    // envio no tumbe nada.
    private fun fireAndForget(
        event: String,
        selectedServerId: Int? = 999,
        isVpnConnected: Boolean? = null
    ) {
        scope.launch {
            runCatching {
                repository.pingFree(
                    event = event,
                    appVersion = appVersion(),
                    deviceId = deviceId(),
                    deviceModel = deviceModel(),
                    androidVersion = androidVersion(),
                    selectedServerId = selectedServerId,
                    isVpnConnected = isVpnConnected
                )
            }
        }
    }

    fun onFreeOpened(selectedServerId: Int? = 999) =
        fireAndForget(EVENT_FREE_OPEN, selectedServerId, isVpnConnected = false)

    fun onConnectStart(selectedServerId: Int? = 999) =
        fireAndForget(EVENT_FREE_CONNECT_START, selectedServerId, isVpnConnected = false)

    fun onConnected(selectedServerId: Int? = 999) {
        fireAndForget(EVENT_FREE_CONNECTED, selectedServerId, isVpnConnected = true)
        startHeartbeat(selectedServerId)
    }

    fun onDisconnect(selectedServerId: Int? = 999) {
        // The loop is cancelled first so that no new heartbeat starts once the disconnect event is
        // queued.
        stopHeartbeat()
        fireAndForget(EVENT_FREE_DISCONNECT, selectedServerId, isVpnConnected = false)
    }

    fun startHeartbeat(selectedServerId: Int? = 999) {
        // Only one heartbeat loop runs at a time, so a repeated onConnected keeps the first loop
        // and its first selectedServerId.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (isActive) {
                runCatching {
                    repository.pingFree(
                        event = EVENT_FREE_HEARTBEAT,
                        appVersion = appVersion(),
                        deviceId = deviceId(),
                        deviceModel = deviceModel(),
                        androidVersion = androidVersion(),
                        selectedServerId = selectedServerId,
                        isVpnConnected = true
                    )
                }
                // The first heartbeat goes out right away and then every 30 s. runCatching also
                // swallows a cancellation thrown inside pingFree, so the isActive check and this
                // delay are what end the loop.
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    fun release() {
        stopHeartbeat()
        // After this the tracker can't be reused, because coroutines launched on a cancelled scope
        // never run.
        scope.cancel()
    }

    private fun deviceId(): String? = runCatching {
        // Null if ANDROID_ID is null or the read throws, so pingFree falls back to its own device id.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()

    private fun appVersion(): String = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /**
     * trim drops the space when either part is empty, e.g. " Pixel" becomes "Pixel".
     */
    private fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Falls back to the SDK level as text, e.g. "34".
     */
    private fun androidVersion(): String = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

    companion object {
        // Cada 30 s.
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val EVENT_FREE_OPEN = "free_open"
        const val EVENT_FREE_CONNECT_START = "free_connect_start"
        const val EVENT_FREE_CONNECTED = "free_connected"
        const val EVENT_FREE_DISCONNECT = "free_disconnect"
        const val EVENT_FREE_HEARTBEAT = "free_heartbeat"
    }
}
