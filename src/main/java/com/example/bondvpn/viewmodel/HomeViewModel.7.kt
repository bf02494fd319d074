package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.repository.BondRepository
import org.json.JSONObject

class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object

    /**
     * Always requests the config with forceFree = true, whatever the server is. Returns false on
     * any load failure and shows a status only when silent is false.
     */
    private suspend fun loadConfigForServerForcedFree(
        serverId: Int,
        silent: Boolean
    ): Boolean {
        val result = runCatching {
            repository.loadConfig(
                serverId = serverId,
                forceFree = true,
                accessToken = state.accessToken
            )
        }.onFailure {
            Log.e("HomeVM", "loadConfigForServerForcedFree() failed", it)
        }

        val config = result.getOrNull()
        if (config == null) {
            if (!silent) {
                setVpnStatus(
                    result.exceptionOrNull().toUserMessage(
                        fallback = "Не удалось загрузить конфиг"
                    )
                )
            }
            return false
        }

        state = state.copy(
            activeConfig = config,
            selectedServerId = serverId
        )

        // A failed save is only logged. The config already applied to state stays, and the call
        // still returns true.
        runCatching {
            repository.saveSelectedServerId(serverId)
        }.onFailure {
            Log.e("HomeVM", "loadConfigForServerForcedFree() saveSelectedServerId failed", it)
        }

        Log.d("HomeVM", "loadConfigForServerForcedFree() config loaded serverId=$serverId")

        if (!silent) {
            setApiResult("Конфиг загружен через free flow")
        }

        return true
    }

    private fun isFreeServer(serverId: Int): Boolean {
        // An id missing from state.servers counts as not free.
        return state.servers.firstOrNull { it.id == serverId }?.isActuallyFree == true
    }

    // Server 999 is treated as free even when the backend does not flag it.
    private val ServerItem.isActuallyFree: Boolean
        get() = isFree || id == 999

    private fun findFreeServerId(servers: List<ServerItem>): Int? {
        return servers.firstOrNull { it.isActuallyFree }?.id
    }

    private fun findPremiumServerId(servers: List<ServerItem>): Int? {
        return servers.firstOrNull { !it.isActuallyFree }?.id
    }

    private fun resolveAutoSelectedServerId(
        servers: List<ServerItem>,
        currentSelectedServerId: Int?,
        profileSelectedServerId: Int?,
        subscriptionActive: Boolean
    ): Int? {
        // An empty server list yields no selection.
        if (servers.isEmpty()) return null

        val freeServerId = findFreeServerId(servers)
        val premiumServerId = findPremiumServerId(servers)

        // Without a subscription the current selection survives only if it is free. Otherwise the
        // first free server is used, or the first server at all when none is free.
        if (!subscriptionActive) {
            if (currentSelectedServerId != null &&
                servers.any { it.id == currentSelectedServerId && it.isActuallyFree }
            ) {
                return currentSelectedServerId
            }
            return freeServerId ?: servers.firstOrNull()?.id
        }

        // With a subscription the current choice wins if still listed, then the profile's saved
        // choice, then the first premium server.
        if (currentSelectedServerId != null && servers.any { it.id == currentSelectedServerId }) {
            return currentSelectedServerId
        }

        if (profileSelectedServerId != null && servers.any { it.id == profileSelectedServerId }) {
            return profileSelectedServerId
        }

        return premiumServerId ?: freeServerId ?: servers.firstOrNull()?.id
    }

    // ---------------------------
    // Helpers for UI-safe statuses / errors
    // ---------------------------

    private fun String.toSafeVpnStatusForUi(): String? {
        val text = trim()
        if (text.isBlank()) return null

        // The network check runs before status matching, so network errors always read as no
        // connection.
        if (isNetworkErrorText(text)) {
            return "Нет подключения к интернету"
        }

        return when {
            isConnectedStatus(text) -> "Подключено"
            isDisconnectingStatus(text) -> "Отключение..."
            isDisconnectedStatus(text) -> "Отключено"
            isConnectingStatus(text) -> "Подключение..."
            // Technical statuses map to null so they are not shown.
            isTechnicalStatus(text) -> null
            isUserFacingErrorText(text) -> text.toUserVisibleText()
            else -> text.toUserVisibleText()
        }
    }

    private fun String.toSafeApiText(): String {
        val value = trim()
        if (value.isBlank()) return ""

        if (isNetworkErrorText(value)) {
            return "Нет подключения к интернету"
        }

        val lower = value.lowercase()
        return if (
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
            "Не удалось выполнить запрос"
        } else {
            // Plain API text is capped at 160 characters. User-visible text below is capped at
            // 140.
            value.take(160)
        }
    }

    private fun String.toUserVisibleText(): String {
        val value = trim()
        if (value.isBlank()) return "Не удалось выполнить действие"

        if (isNetworkErrorText(value)) {
            return "Нет подключения к интернету"
        }

        if (isFreeFlowServerMessage(value)) {
            return "Сервер помечен как Free на backend. Использую free flow."
        }

        val lower = value.lowercase()
        return if (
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
            "Не удалось выполнить действие"
        } else {
            value.take(140)
        }
    }

    private fun Throwable?.toUserMessage(
        fallback: String = "Не удалось выполнить запрос"
    ): String {
        if (this == null) return fallback.toUserVisibleText()

        val backendMessage = extractBackendErrorMessage()
        if (!backendMessage.isNullOrBlank()) {
            if (isFreeFlowServerMessage(backendMessage)) {
                return "Сервер помечен как Free на backend. Использую free flow."
            }
            // A backend message that looks like a network error is skipped. The throwable's own
            // checks below then pick the message.
            if (!isNetworkErrorText(backendMessage)) {
                return backendMessage.toUserVisibleText()
            }
        }

        return when {
            isNetworkProblem() -> "Нет подключения к интернету"
            message.isNetworkErrorMessage() -> "Нет подключения к интернету"
            // Unavailable-server HTTP errors are shown with the same no-connection text.
            isServerUnavailableHttp() -> "Нет подключения к интернету"
            else -> fallback.toUserVisibleText()
        }
    }

    private fun Throwable?.extractBackendErrorMessage(): String? {
        if (this == null) return null

        // Only this throwable and its direct cause are checked for HttpException.
        val http = this as? retrofit2.HttpException
            ?: (cause as? retrofit2.HttpException)
            ?: return null

        // Any failure while reading the error body counts as an empty body.
        val raw = runCatching {
            http.response()?.errorBody()?.string().orEmpty()
        }.getOrDefault("")

        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            // With an empty body the HTTP status message is returned.
            return http.message()
        }

        // Prefer the backend's "message", then "error", then "detail"; fall back to the raw body.
        return runCatching {
            // A body that is not a JSON object throws here. The result turns blank, so the first
            // 240 characters of the raw body are returned.
            val json = JSONObject(trimmed)
            val serverMessage = json.optString("message", "")
            val error = json.optString("error", "")
            val detail = json.optString("detail", "")

            // Example: {"message":"","error":"Quota"} gives "Quota".
            serverMessage.ifBlank { error }.ifBlank { detail }
        }.getOrDefault("")
            .trim()
            .ifBlank { trimmed.take(240) }
    }

}
