package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.launch

// The members below are declared in the other parts of this class and are
// used by the code here:
//   fun loadServers()
//   private suspend fun ensureSession(silent: Boolean)
//   internal suspend fun refreshProfile(silent: Boolean)
//   internal suspend fun loadServers(silent: Boolean)
//   private suspend fun loadConfigForServer(serverId: Int, silent: Boolean)
//   private fun ServerItem.isActuallyFree(): Boolean
//   private fun String.toSafeVpnStatusForUi(): String?
//   private fun String.toSafeApiText(): String
class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object {
        private const val TAG = "HomeVM"

        private const val USER_CONNECTED = "Подключено"
        private const val USER_CONNECTING = "Подключение..."
        private const val USER_DISCONNECTING = "Отключение..."
        private const val USER_DISCONNECTED = "Отключено"
        private const val USER_NETWORK_ERROR = "Нет подключения к интернету"
        private const val USER_CONFIG_ERROR = "Не удалось загрузить конфиг"
        private const val USER_SWITCH_SERVER_ERROR = "Не удалось переключить сервер"
        private const val USER_SESSION_MISSING = "Сессия не создана"
        private const val USER_BACKEND_FREE_FLOW_ERROR = "Сервер помечен как Free на backend. Использую free flow."

        private const val LEGACY_FREE_SERVER_ID = 999
    }

    var state by mutableStateOf(HomeUiState())
        private set

    fun setVpnStatus(status: String) {
        // Технические статусы, для которых нет текста для интерфейса, игнорируются.
        val uiStatus = status.toSafeVpnStatusForUi()
        // A null or blank mapping leaves the current vpnStatus unchanged.
        if (!uiStatus.isNullOrBlank()) {
            state = state.copy(vpnStatus = uiStatus)
        } else {
            Log.d(TAG, "setVpnStatus() ignored technical status: $status")
        }
    }

    fun setApiResult(result: String) {
        state = state.copy(apiResult = result.toSafeApiText())
    }

    fun loadInitialData() {
        viewModelScope.launch {
            // Each stored read is wrapped so a failing read becomes null and startup continues
            // with the network path.
            val savedTokenResult = runCatching { repository.getSavedAccessToken() }
            if (savedTokenResult.isFailure) {
                Log.e(TAG, "loadInitialData() getSavedAccessToken failed", savedTokenResult.exceptionOrNull())
            }
            val savedToken = savedTokenResult.getOrNull()

            val savedServerIdResult = runCatching { repository.getSelectedServerId() }
            if (savedServerIdResult.isFailure) {
                Log.e(TAG, "loadInitialData() getSelectedServerId failed", savedServerIdResult.exceptionOrNull())
            }
            val savedServerId = savedServerIdResult.getOrNull()

            Log.d(TAG, "loadInitialData() savedTokenPresent=${!savedToken.isNullOrBlank()} savedServerIdPresent=${savedServerId != null}")

            // Saved values are published before any cache or network work, so the UI can show them
            // at once.
            state = state.copy(
                savedAccessToken = savedToken,
                selectedServerId = savedServerId
            )

            val startupCacheResult = runCatching { repository.loadCachedServersForStartup() }
            if (startupCacheResult.isFailure) {
                Log.w(TAG, "Startup cache unavailable", startupCacheResult.exceptionOrNull())
            }
            // Если кэша нет — ждём сеть.
            val cachedServers = startupCacheResult.getOrDefault(emptyList())
            if (cachedServers.isNotEmpty()) {
                // Fallback order: the saved id if the cache still lists it, then the first free
                // server, then the first entry. first() cannot throw because the list was checked
                // as non-empty.
                val restoredSelected = state.selectedServerId
                    ?.takeIf { selectedId -> cachedServers.any { it.id == selectedId } }
                    ?: cachedServers.firstOrNull { it.isActuallyFree() }?.id
                    ?: cachedServers.first().id
                state = state.copy(
                    servers = cachedServers,
                    selectedServerId = restoredSelected
                )
            }

            // These steps run one after another in this coroutine; a silent failure in one does
            // not stop the next.
            loadServers(silent = true)
            refreshProfile(silent = true)

            // Reads selectedServerId only after loadServers and refreshProfile finish, so the
            // config is fetched for whatever selection those calls leave in state.
            state.selectedServerId?.let { serverId ->
                loadConfigForServer(
                    serverId = serverId,
                    silent = true
                )
            }
        }
    }

    fun ensureSessionNow() {
        viewModelScope.launch { ensureSession(silent = false) }
    }

    fun refreshProfile() {
        // The named argument selects the suspend overload, not this function.
        viewModelScope.launch { refreshProfile(silent = false) }
    }

}
