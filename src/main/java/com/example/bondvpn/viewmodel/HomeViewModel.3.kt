package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bondvpn.data.model.ServerSelectResponse
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object

    fun selectServer(serverId: Int) {
        // An id missing from the list leaves selectedServer null, which counts as not free here.
        val selectedServer = state.servers.firstOrNull { it.id == serverId }
        val serverIsActuallyFree = selectedServer?.isActuallyFree() == true

        val subscriptionOk = state.profileState?.subscriptionActive == true

        Log.d(
            "HomeVM",
            "selectServer() serverId=$serverId isFreeField=${selectedServer?.isFree} " +
                    "isActuallyFree=$serverIsActuallyFree hasSubscription=$subscriptionOk"
        )

        // Without a subscription a paid server cannot be picked, so a free one is selected instead.
        if (!serverIsActuallyFree && !subscriptionOk) {
            val freeServerId = findFreeServerId(state.servers)

            // With no free server in the list nothing changes: the selection and state stay as
            // they were.
            if (freeServerId != null) {
                viewModelScope.launch {
                    setState(
                        state.copy(
                            selectedServerId = freeServerId,
                            selectedConfig = null
                        )
                    )

                    runCatching {
                        repository.saveSelectedServerId(freeServerId)
                    }.onFailure {
                        Log.e("HomeVM", "selectServer() saveSelectedServerId(autoFreeId) failed", it)
                    }

                    loadConfigForServer(
                        serverId = freeServerId,
                        silent = true
                    )
                }
            }

            return
        }

        // Captured before the optimistic update below so a failed token or paid selection can
        // restore the previous server and its config.
        val previousServerId = state.selectedServerId
        val previousConfig = state.selectedConfig

        // Applied synchronously before any network call; the config is cleared so the old server's
        // config is not shown for the new id.
        setState(
            state.copy(
                selectedServerId = serverId,
                selectedConfig = null
            )
        )

        viewModelScope.launch {
            runCatching {
                repository.saveSelectedServerId(serverId)
            }.onFailure {
                Log.e("HomeVM", "selectServer() saveSelectedServerId failed", it)
            }

            if (isFreeServer(serverId)) {
                loadConfigForServer(serverId, silent = false)
                return@launch
            }

            var loadedToken: String? = null
            var tokenError: Throwable? = null

            runCatching {
                repository.requireFreshAccessToken()
            }.onSuccess {
                loadedToken = it
            }.onFailure {
                tokenError = it
                Log.e("HomeVM", "selectServer() requireFreshAccessToken failed", it)
            }

            val token = loadedToken

            // A failed call and a blank token are handled the same way.
            if (token.isNullOrBlank()) {
                restorePreviousServer(previousServerId, previousConfig)
                setVpnStatus(tokenError.toUserMessage("Сессия не создана"))
                return@launch
            }

            setState(
                state.copy(
                    accessToken = token
                )
            )

            var responseOrNull: ServerSelectResponse? = null
            var selectError: Throwable? = null

            runCatching {
                repository.selectPaidServer(serverId, token)
            }.onSuccess {
                responseOrNull = it
            }.onFailure {
                selectError = it
                Log.e("HomeVM", "selectServer() selectPaidServer failed", it)
            }

            val response = responseOrNull
            // Message priority: the response's message, then its error, then a backend error
            // pulled from the exception, then the raw exception message.
            val backendMessage =
                response?.message
                    ?: response?.error
                    ?: selectError.extractBackendErrorMessage()
                    ?: selectError?.message

            Log.d(
                "HomeVM",
                "selectServer() responseOk=${response?.ok == true} message=${backendMessage ?: ""}"
            )

            if (response == null || !response.ok) {
                // A rejected paid selection may still succeed through the free flow; previous
                // state is restored only when that also fails to connect.
                if (isFreeFlowServerMessage(backendMessage)) {
                    Log.w("HomeVM", "selectServer(): backend says server is free, fallback to free flow")

                    val connected = loadConfigForServerForcedFree(serverId, false)

                    if (connected) {
                        setApiResult("Сервер помечен как Free на backend. Использую free flow.")
                        return@launch
                    }
                }

                restorePreviousServer(previousServerId, previousConfig)
                setVpnStatus(selectError.toUserMessage(backendMessage ?: "Не удалось переключить сервер"))
                return@launch
            }

            // Profile refresh runs only after the backend accepts the paid selection.
            refreshProfile(true)
            loadConfigForServer(serverId, silent = false)
        }
    }
}
