package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.repository.BondRepository

class HomeViewModel(

    private val repository: BondRepository

) : ViewModel() {
    companion object

    private suspend fun loadServers(silent: Boolean) {
        val result = runCatching {
            repository.loadServers(accessToken = state.accessToken)
        }.onFailure {
            Log.e("HomeVM", "loadServers() failed", it)
        }
        val servers = result.getOrNull()

        // Keep the list already shown when a refresh fails.
        if (result.isFailure && state.servers.isNotEmpty()) {
            Log.w("HomeVM", "loadServers(): keep current list after error, current=${state.servers.size}")
            if (!silent) {
                apiResult = result.exceptionOrNull()
                    ?.toUserMessage("Не удалось обновить серверы")
                    ?: "Не удалось обновить серверы"
            }
            return
        }

        // On a failed first load servers is null, so the flow continues with an empty list and
        // still clears or re-resolves the selection.
        val safeServers = servers.orEmpty()
        val serverSelected = resolveAutoSelectedServerId(
            servers = safeServers,
            currentSelectedServerId = state.selectedServerId,
            profileSelectedServerId = state.profileState?.selectedServerId,
            subscriptionActive = state.profileState?.subscriptionActive == true
        )

        // Prefers the stored token and keeps the in-memory one when that read fails or yields
        // null.
        val savedAccessToken = runCatching { repository.getSavedAccessToken() }.getOrNull()
        state = state.copy(
            servers = safeServers,
            selectedServerId = serverSelected,
            accessToken = savedAccessToken ?: state.accessToken
        )
        // A failed save is only logged; the new selection stays in state.
        if (serverSelected != null) {
            runCatching {
                repository.saveSelectedServerId(serverSelected)
            }.onFailure {
                Log.e("HomeVM", "loadServers() saveSelectedServerId failed", it)
            }
        }

        Log.d("HomeVM", "loadServers() servers=${safeServers.size} selectedPresent=${serverSelected != null}")
        safeServers.forEach { server ->
            Log.d("HomeVM", "loadServers() server id=${server.id} isFreeField=${server.isFree} isActuallyFree=${isActuallyFree(server)}")
        }

        if (!silent) {
            apiResult = when {
                result.isFailure -> {
                    // Only reached when nothing was shown before the failure, because a failure
                    // with a non-empty list returned earlier.
                    result.exceptionOrNull()?.toUserMessage("Не удалось загрузить серверы") ?: "Не удалось загрузить серверы"
                }
                safeServers.isEmpty() -> "Серверы недоступны"
                else -> "Серверы загружены"
            }
        }
    }

    private suspend fun restorePreviousServer(serverId: Int?, config: ConfigResponse?) {
        state = state.copy(
            selectedServerId = serverId,
            currentConfig = config
        )
        // A null serverId clears the selection in state but is never persisted.
        if (serverId != null) {
            runCatching {
                repository.saveSelectedServerId(serverId)
            }.onFailure {
                Log.e("HomeVM", "restorePreviousServer() saveSelectedServerId failed", it)
            }
        }
    }

    private suspend fun loadConfigForServer(serverId: Int, silent: Boolean) {
        val server = state.servers.firstOrNull { it.id == serverId }
        // A serverId missing from the current list counts as not free and takes the premium path.
        val actuallyFree = server?.let { isActuallyFree(it) } == true

        Log.d("HomeVM", "loadConfigForServer() serverId=$serverId isFreeField=${server?.isFree} isActuallyFree=$actuallyFree")

        // Premium configs need a session token.
        if (!actuallyFree && state.accessToken.isNullOrBlank()) {
            // The request below reads state.accessToken only after this call returns, so it sees
            // any token stored here.
            ensureSession(silent = true)
        }

        val result = runCatching {
            repository.loadConfig(
                serverId = serverId,
                isFree = actuallyFree,
                accessToken = state.accessToken
            )
        }

        if (result.isFailure) {
            Log.e("HomeVM", "loadConfigForServer() failed isFree=$actuallyFree", result.exceptionOrNull())
        }

        val config = result.getOrNull()

        // Retry through the free flow when the backend rejects the premium request.
        if (config == null && !actuallyFree) {
            if (isFreeFlowServerError(result.exceptionOrNull())) {
                Log.w("HomeVM", "loadConfigForServer(): premium config failed because backend requires free flow")
                // If the forced free load does not succeed, execution falls through and reports
                // the original premium failure.
                if (loadConfigForServerForcedFree(serverId, silent)) return
            }
        }

        if (config == null) {
            if (!silent) {
                vpnStatus = result.exceptionOrNull().toUserMessage("Не удалось загрузить конфиг")
            }
            return
        }

        // Only a successful load replaces currentConfig; every failure path returns before this
        // and keeps the previous config.
        state = state.copy(currentConfig = config)
        Log.d("HomeVM", "loadConfigForServer() config loaded isFree=$actuallyFree")
        if (!silent) {
            apiResult = "Конфиг загружен"
        }
    }

}
