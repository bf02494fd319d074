package com.example.bondvpn

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.viewmodel.HomeViewModel
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        private const val PREFS_VPN_RUNTIME_STATE = "bondvpn_runtime_state"

        private const val KEY_VPN_STATUS = "vpn_status"

        private const val KEY_VPN_UPDATED_AT = "vpn_updated_at"

        private const val KEY_VPN_BOOT_COUNT = "vpn_boot_count"

        private const val VPN_CONNECTED = "Подключено"

        private const val VPN_CONNECTING = "Подключение..."

        private const val VPN_DISCONNECTING = "Отключение..."

        private const val VPN_DISCONNECTED = "Отключено"

        private const val VPN_PAUSED = "На паузе"

        private const val STALE_CONNECTED_GUARD_MS = 45_000L

        private const val STALE_TRANSITION_GUARD_MS = 35_000L
    }

    private lateinit var viewModel: HomeViewModel

    private var vpnStartPending = false

    private var vpnRuntimeSyncJob: Job? = null

    private fun startVpnRuntimeSyncLoop() {
        // Cancels any earlier loop so only one runs; lifecycleScope stops it with the activity.
        // The first sync happens after 5 s, not immediately.
        vpnRuntimeSyncJob?.cancel()

        vpnRuntimeSyncJob = lifecycleScope.launch {
            while (true) {
                delay(5_000)
                syncVpnStatusFromRuntimeState()
            }
        }
    }

    private fun syncVpnStatusFromRuntimeState() {
        // While a start is pending, stored state may still be from before it and would overwrite
        // the in-progress UI.
        if (vpnStartPending) {
            return
        }

        val prefs = getSharedPreferences(PREFS_VPN_RUNTIME_STATE, MODE_PRIVATE)

        val updatedAt = prefs.getLong(KEY_VPN_UPDATED_AT, 0L)

        // Zero means nothing has been written yet, so the current UI state is kept.
        if (updatedAt <= 0L) {
            return
        }

        val rawStatus = prefs.getString(KEY_VPN_STATUS, "")
            ?.trim()
            .orEmpty()

        val connected = prefs.getBoolean("vpn_connected", false)

        val uiStatus = toSafeVpnStatusForUi(rawStatus)

        // Clamped so a timestamp ahead of the clock reads as age 0 (fresh) rather than negative.
        val ageMs = (System.currentTimeMillis() - updatedAt)
            .coerceAtLeast(0L)

        val savedBootCount = prefs.getInt(KEY_VPN_BOOT_COUNT, -1)

        val currentBootCount = currentBootCount()

        // Runs before the age checks: state written before a reboot is dropped whatever its age. A
        // negative count on either side means unknown and skips this check.
        if (
            savedBootCount >= 0 &&
            currentBootCount >= 0 &&
            savedBootCount != currentBootCount
        ) {
            Log.w(
                "BondVpnStatus",
                "Dropping runtime state from previous boot: saved=$savedBootCount current=$currentBootCount"
            )
            forceDisconnectedUiState("previous_boot_runtime_state")
            return
        }

        // A connected state whose last update is 45 s old or more is treated as dead.
        if (
            connected &&
            uiStatus == VPN_CONNECTED &&
            ageMs >= STALE_CONNECTED_GUARD_MS
        ) {
            Log.w("BondVpnStatus", "Dropping stale connected state ageMs=$ageMs")
            forceDisconnectedUiState("stale_connected_runtime_state")
            return
        }

        // Connecting or disconnecting should not last 35 s; past that the state is treated as
        // stuck.
        if (
            !connected &&
            ageMs >= STALE_TRANSITION_GUARD_MS &&
            (uiStatus == VPN_CONNECTING || uiStatus == VPN_DISCONNECTING)
        ) {
            Log.w("BondVpnStatus", "Dropping stale runtime status=$rawStatus ageMs=$ageMs")
            forceDisconnectedUiState("stale_runtime_state")
            return
        }

        if (!uiStatus.isNullOrBlank()) {
            viewModel.setVpnStatus(uiStatus)

            if (uiStatus == VPN_CONNECTING) {
                armVpnUiWatchdog()
            } else {
                cancelVpnUiWatchdog()
            }
        }

        // Also covers statuses mapped to null (technical or unknown), so a disconnected runtime
        // never leaves the previous status on screen.
        if (!connected && (uiStatus == VPN_DISCONNECTED || uiStatus.isNullOrBlank())) {
            forceDisconnectedUiState("runtime_disconnected")
        }
    }

    private fun applyVpnServiceStatus(rawStatus: String?, rawError: String?) {
        // An error wins over any status and also goes to the API result line.
        if (!rawError.isNullOrBlank()) {
            cancelVpnUiWatchdog()
            val user = toUserStatusText(rawError)
            viewModel.setVpnStatus(user)
            viewModel.setApiResult(user)
            return
        }

        val safeStatus = toSafeVpnStatusForUi(rawStatus)

        if (!safeStatus.isNullOrBlank()) {
            viewModel.setVpnStatus(safeStatus)

            if (safeStatus == VPN_CONNECTING) {
                armVpnUiWatchdog()
            } else {
                cancelVpnUiWatchdog()
            }

            return
        }

        // Null means unrecognised or technical; the current status stays as it was.
        Log.d("BondVpnStatus", "Ignored technical status: $rawStatus")
    }

    private fun toSafeVpnStatusForUi(value: String?): String? {
        val raw = value
            ?.trim()
            .orEmpty()

        if (raw.isBlank()) {
            return null
        }

        if (raw.equals("Ожидание интернета", ignoreCase = true)) {
            return "Ожидание интернета"
        }

        if (raw.equals("Доступ к интернету ограничен", ignoreCase = true)) {
            return "Доступ к интернету ограничен"
        }

        if (raw.equals("Восстановление VPN", ignoreCase = true)) {
            return "Восстановление VPN"
        }

        // Mapped to the same text as recovery so the UI shows one state for both.
        if (raw.equals("Ожидание доступа к VPN", ignoreCase = true)) {
            return "Восстановление VPN"
        }

        // Order matters: network errors go first, and paused and disconnecting are checked before
        // disconnected and connecting.
        if (isNetworkErrorText(raw)) {
            return "Нет подключения к интернету"
        }

        if (isConnectedStatus(raw)) {
            return VPN_CONNECTED
        }

        if (isDisconnectingStatus(raw)) {
            return VPN_DISCONNECTING
        }

        if (isPausedStatus(raw)) {
            return VPN_PAUSED
        }

        if (isDisconnectedStatus(raw)) {
            return VPN_DISCONNECTED
        }

        if (isConnectingStatus(raw)) {
            return VPN_CONNECTING
        }

        if (isTechnicalStatus(raw)) {
            return null
        }

        // Anything else returns null, so unknown text never reaches the UI.
        if (isUserFacingErrorText(raw)) {
            return toUserStatusText(raw)
        }

        return null
    }

    private fun toUserStatusText(value: String?): String {
        val raw = value
            ?.trim()
            .orEmpty()

        if (raw.isBlank()) {
            return "Не удалось подключиться"
        }

        if (isNetworkErrorText(raw)) {
            return "Нет подключения к интернету"
        }

        if (isTechnicalStatus(raw)) {
            return "Не удалось подключиться"
        }

        val lower = raw.lowercase()

        // Texts that look like stack traces, library names or 5xx codes get the generic failure
        // text.
        if (
            lower.contains("exception") ||
            lower.contains("java.") ||
            lower.contains("kotlin.") ||
            lower.contains("retrofit") ||
            lower.contains("okhttp") ||
            lower.contains("http 500") ||
            lower.contains("http 502") ||
            lower.contains("http 503") ||
            lower.contains("http 504")
        ) {
            return "Не удалось подключиться"
        }

        // Capped at 120 characters, e.g. a 300-char message shows its first 120.
        return raw.take(120)
    }

    private fun toUserMessage(
        error: Throwable,
        fallback: String = "Не удалось выполнить запрос"
    ): String {
        if (isNetworkProblem(error)) {
            return "Нет подключения к интернету"
        }

        val msg = error.message.orEmpty()

        if (isNetworkErrorMessage(msg)) {
            return "Нет подключения к интернету"
        }

        return fallback
    }

    private fun isNetworkProblem(error: Throwable): Boolean {
        // Every listed type is an IOException subclass, so any IOException counts; the cause chain
        // is followed recursively until a match or a null cause.
        if (
            error is UnknownHostException ||
            error is SocketTimeoutException ||
            error is ConnectException ||
            error is SSLException ||
            error is IOException
        ) {
            return true
        }

        return error.cause?.let { isNetworkProblem(it) } == true
    }

    private fun isNetworkErrorMessage(message: String?): Boolean {
        return isNetworkErrorText(message.orEmpty())
    }

    private fun isConnectedStatus(value: String): Boolean {
        val lower = value.lowercase()

        // "disconnected" contains "connected", so it has to be excluded first.
        if (isDisconnectedStatus(value)) {
            return false
        }

        if (isConnectingStatus(value)) {
            return false
        }

        return lower.contains("подключено") ||
            lower.contains("connected")
    }

    private fun isConnectingStatus(value: String): Boolean {
        val lower = value.lowercase()

        if (isDisconnectedStatus(value)) {
            return false
        }

        if (lower.contains("подключено")) {
            return false
        }

        // "connecting" does not contain "connected", so this excludes only finished states.
        if (lower.contains("connected") && !lower.contains("connecting")) {
            return false
        }

        return lower.contains("подключение") ||
            lower.contains("connecting") ||
            lower.contains("запуск") ||
            lower.contains("создаю") ||
            lower.contains("готовлю") ||
            lower.contains("подготавливаю") ||
            lower.contains("starting")
    }

    private fun isPausedStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("на паузе") ||
            lower == "paused"
    }

    private fun isDisconnectingStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("отключение") ||
            lower.contains("disconnecting")
    }

    private fun isDisconnectedStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("отключено") ||
            lower.contains("disconnected") ||
            lower.contains("stopped")
    }

}
