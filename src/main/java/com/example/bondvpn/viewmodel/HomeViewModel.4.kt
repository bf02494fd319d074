package com.example.bondvpn.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object

    fun prepareConnection(
        onReady: (ConfigResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                setVpnStatus("Подключение...")

                // A token failure is only logged; the flow goes on without a token, so free
                // servers stay reachable.
                val tokenResult = runCatching { repository.getAccessToken() }
                if (tokenResult.isFailure) {
                    android.util.Log.e(
                        "HomeVM",
                        "prepareConnection() getAccessToken failed",
                        tokenResult.exceptionOrNull()
                    )
                }
                val accessToken = tokenResult.getOrNull()
                if (!accessToken.isNullOrBlank()) {
                    setState(state.copy(accessToken = accessToken))
                }

                // Profile and server list are loaded in parallel
                val (profile, serversResult) = coroutineScope {
                    // The profile is null when there is no token or the fetch fails, and a null
                    // profile counts as no subscription.
                    val profileDeferred = async {
                        if (accessToken.isNullOrBlank()) {
                            null
                        } else {
                            runCatching { repository.getProfileState(accessToken) }.getOrNull()
                        }
                    }
                    // runCatching keeps a server-list failure from cancelling the profile request
                    // running beside it.
                    val serversDeferred = async { runCatching { repository.getServers() } }
                    profileDeferred.await() to serversDeferred.await()
                }

                // A failed request and an empty list are handled alike; the exception's message is
                // used when there is one.
                val servers = serversResult.getOrNull().orEmpty()
                if (servers.isEmpty()) {
                    onError(
                        serversResult.exceptionOrNull().toUserMessage("Серверы недоступны")
                    )
                    return@launch
                }

                val hasActiveSubscription = profile?.subscriptionActive == true
                val freeServerId = findFreeServerId(servers)
                val premiumServerId = findPremiumServerId(servers)

                // Without a subscription, the saved choice is kept only if it is really free.
                // Otherwise the free server is used, then the first server, which may be paid.
                val targetServerId = if (!hasActiveSubscription) {
                    val preferredServerId = state.selectedServerId
                    if (
                        preferredServerId != null &&
                        servers.any { it.id == preferredServerId && it.isActuallyFree() }
                    ) {
                        preferredServerId
                    } else {
                        freeServerId ?: servers.firstOrNull()?.id
                    }
                } else {
                    val preferredServerId = state.selectedServerId
                    val preferredFromProfile = profile?.selectedServerId
                    // With a subscription, the order is the current selection, then the profile's
                    // choice, then premium, free and first server.
                    when {
                        preferredServerId != null &&
                            servers.any { it.id == preferredServerId } -> preferredServerId
                        preferredFromProfile != null &&
                            servers.any { it.id == preferredFromProfile } -> preferredFromProfile
                        else -> premiumServerId ?: freeServerId ?: servers.firstOrNull()?.id
                    }
                }

                if (targetServerId == null) {
                    onError("Не найден сервер для подключения")
                    return@launch
                }

                val selectedServerItem = servers.firstOrNull { it.id == targetServerId }
                if (selectedServerItem == null) {
                    onError("Сервер не найден")
                    return@launch
                }

                // This is a var because the backend may answer that a paid-looking server is free.
                var isFree = selectedServerItem.isActuallyFree()
                android.util.Log.d(
                    "HomeVM",
                    "prepareConnection() targetServerId=$targetServerId isFreeField=${selectedServerItem.isFree} isActuallyFree=$isFree hasSubscription=$hasActiveSubscription"
                )

                if (!isFree) {
                    val selectionToken = accessToken
                    if (selectionToken.isNullOrBlank()) {
                        onError("Сессия не создана")
                        return@launch
                    }

                    val selectPaidResult = runCatching {
                        repository.selectPaidServer(
                            serverId = targetServerId,
                            accessToken = selectionToken
                        )
                    }
                    if (selectPaidResult.isFailure) {
                        android.util.Log.e(
                            "HomeVM",
                            "prepareConnection() selectPaidServer failed",
                            selectPaidResult.exceptionOrNull()
                        )
                    }
                    val selectPaidResponse = selectPaidResult.getOrNull()
                    // Message priority is the response message, then the response error, then the
                    // backend error in the exception, then the exception text.
                    val responseMessage = selectPaidResponse?.message
                        ?: selectPaidResponse?.error
                        ?: selectPaidResult.exceptionOrNull().extractBackendErrorMessage()
                        ?: selectPaidResult.exceptionOrNull()?.message
                    // ok must be exactly true; a missing response counts as failure.
                    if (selectPaidResponse?.ok != true) {
                        // Backend may report the server as free; continue with the free flow then.
                        if (isFreeFlowServerMessage(responseMessage)) {
                            android.util.Log.w(
                                "HomeVM",
                                "prepareConnection(): backend says server is free, fallback to free flow"
                            )
                            isFree = true
                        } else {
                            onError(
                                selectPaidResult.exceptionOrNull().toUserMessage(
                                    responseMessage ?: "Не удалось выбрать сервер"
                                )
                            )
                            return@launch
                        }
                    }
                }

                // This call is not wrapped, so its errors reach the catch block below.
                val config = repository.loadConfig(
                    serverId = targetServerId,
                    isFree = isFree,
                    accessToken = accessToken
                )
                // The id is saved only after the config loaded, so a failed load keeps the old
                // choice.
                repository.saveSelectedServerId(targetServerId)

                setState(
                    state.copy(
                        accessToken = accessToken ?: state.accessToken,
                        profileState = profile ?: state.profileState,
                        servers = servers,
                        selectedServerId = targetServerId,
                        config = config
                    )
                )

                android.util.Log.d(
                    "HomeVM",
                    "prepareConnection() ready serverId=$targetServerId isFree=$isFree tokenPresent=${!accessToken.isNullOrBlank()}"
                )
                // onReady runs after state is set, so callers see the new selection.
                onReady(config)
            } catch (e: Exception) {
                android.util.Log.e("HomeVM", "prepareConnection() failed", e)
                if (isFreeFlowServerError(e)) {
                    onError("Сервер помечен как Free на backend. Использую free flow.")
                } else {
                    onError(e.toUserMessage("Не удалось подготовить подключение"))
                }
            }
        }
    }

}
