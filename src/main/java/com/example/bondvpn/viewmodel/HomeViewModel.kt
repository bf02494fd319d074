/*
 * Holds the home screen's state as one immutable HomeUiState snapshot and replaces it with a copy
 * after each coroutine step on viewModelScope, so the UI always reads a whole snapshot. Startup
 * restores the saved token and server id, shows cached servers, then refreshes the profile, the
 * server list and the config, in that order. Server choice follows one rule set in
 * resolveAutoSelectedServerId: without an active subscription only free servers are kept. A paid
 * server goes through selectPaidServer before its config loads, and a backend reply saying the
 * server needs the free flow leads to a retry as free. Failures are caught, logged and turned into
 * short user text by the string classifiers at the bottom.
 */
package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.ServerSelectResponse
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.model.isActuallyFree
import com.example.bondvpn.data.repository.BondRepository
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Public entry points return at once and do their work in viewModelScope coroutines. The internal
 * suspend overloads of refreshProfile and loadServers can be awaited directly by callers in the
 * same module.
 */
class HomeViewModel(
    internal val repository: BondRepository
) : ViewModel() {

    companion object {
        /**
         * Log tag for the companion-based calls; most methods below pass the same literal "HomeVM"
         * directly.
         */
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

    /**
     * Compose-observable snapshot that only this class can assign. Each write builds a new
     * HomeUiState with copy, so a write made after a suspension point keeps the fields other
     * coroutines changed meanwhile. viewModelScope runs on the main dispatcher, so these writes do
     * not race each other across threads.
     */
    var state by mutableStateOf(HomeUiState())
        private set

    /**
     * Passes the raw status through toSafeVpnStatusForUi. For example "Connecting to server"
     * becomes the connecting text, while "network changed" maps to null, is only logged and leaves
     * vpnStatus as it was.
     */
    fun setVpnStatus(status: String) {
        // Технические статусы, для которых нет текста для интерфейса, игнорируются.
        val uiStatus = status.toSafeVpnStatusForUi()
        if (!uiStatus.isNullOrBlank()) {
            state = state.copy(vpnStatus = uiStatus)
        } else {
            Log.d(TAG, "setVpnStatus() ignored technical status: $status")
        }
    }

    fun setApiResult(result: String) {
        // Blank input sets an empty string, network wording becomes the no-internet text, and any
        // other text is cut to 160 characters unless it looks like exception or 5xx text.
        state = state.copy(apiResult = result.toSafeApiText())
    }

    /**
     * These setters replace the stored set or mode as a whole; nothing is merged with the previous
     * value.
     */
    fun updateBypassPackages(packages: Set<String>) {
        state = state.copy(bypassPackages = packages)
    }

    fun updateBypassDomains(domains: Set<String>) {
        state = state.copy(bypassDomains = domains)
    }

    fun updateRoutingMode(mode: VpnRoutingMode) {
        state = state.copy(routingMode = mode)
    }

    // The startup load; an import waits for it, so the guest's profile it may load cannot replace the imported one.
    private var initialLoad: Job? = null

    /**
     * Each call overwrites initialLoad with the new job, so handleImportedToken only waits for the
     * most recent startup run.
     */
    fun loadInitialData() {
        initialLoad = viewModelScope.launch {
            // Each storage read is wrapped on its own, so a failing read leaves that value null
            // and startup goes on with the next step.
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

            // Written before the cache is read, so the restore step below can test the saved id
            // against the cached list.
            state = state.copy(
                accessToken = savedToken,
                selectedServerId = savedServerId
            )

            val startupCacheResult = runCatching { repository.loadCachedServersForStartup() }
            if (startupCacheResult.isFailure) {
                Log.w(TAG, "Startup cache unavailable", startupCacheResult.exceptionOrNull())
            }
            // Если кэша нет — ждём сеть.
            val cachedServers = startupCacheResult.getOrDefault(emptyList())
            if (cachedServers.isNotEmpty()) {
                // Keeps the saved id only if the cache still lists it, else picks the first free
                // server, else the first server. Example: saved id 7 with cache [3 paid, 5 free]
                // gives 5; a cache of [3 paid, 4 paid] gives 3.
                val restoredSelected = state.selectedServerId
                    ?.takeIf { selectedId -> cachedServers.any { it.id == selectedId } }
                    ?: cachedServers.firstOrNull { it.isActuallyFree }?.id
                    ?: cachedServers.first().id
                state = state.copy(
                    servers = cachedServers,
                    selectedServerId = restoredSelected
                )
            }

            // These steps run one after another in this coroutine; a silent failure in one does
            // not stop the next. The profile comes first, so the server choice already knows
            // whether the user has a subscription.
            refreshProfile(silent = true)
            loadServers(silent = true)

            // Reads selectedServerId only after refreshProfile and loadServers finish, so the
            // config is fetched for whatever selection those calls leave in state.
            state.selectedServerId?.let { serverId ->
                loadConfigForServer(
                    serverId = serverId,
                    silent = true
                )
            }
        }
    }

    /**
     * Non-silent wrapper, so success or failure is reported through setApiResult.
     */
    fun ensureSessionNow() {
        viewModelScope.launch { ensureSession(silent = false) }
    }

    /**
     * Non-silent wrapper around the suspend refreshProfile below; the result text goes to
     * apiResult.
     */
    fun refreshProfile() {
        viewModelScope.launch { refreshProfile(silent = false) }
    }

    /**
     * Non-silent wrapper: reports loaded, empty or failed through apiResult.
     */
    fun loadServers() {
        viewModelScope.launch {
            loadServers(silent = false)
        }
    }

    /**
     * Unlike startup, servers load before the profile here. The list is first resolved against the
     * subscription held in state, and refreshProfile then resolves the selection again with the
     * fresh subscription.
     */
    fun recoverAfterNetworkChange(reason: String = "network_changed") {
        viewModelScope.launch {
            Log.d("HomeVM", "recoverAfterNetworkChange() reason=$reason")
            // The stack is reset first, so the silent reloads run after it.
            repository.resetNetworkStack(reason = reason)
            loadServers(silent = true)
            refreshProfile(silent = true)
            state.selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

    /**
     * Skips the profile, so the selection is resolved with whatever profileState is already held.
     */
    fun reloadServersAndConfig() {
        viewModelScope.launch {
            loadServers(silent = true)
            state.selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

    /**
     * Shows a progress text at once, then waits for the startup job. Otherwise that job could
     * write the guest token and profile after the imported ones.
     */
    fun handleImportedToken(token: String) {
        viewModelScope.launch {
            setApiResult("Импортирую профиль...")
            initialLoad?.join()

            // Exchanges the imported token for an access token. Both an exception and a missing or
            // blank accessToken end in the failure text with state unchanged.
            val accessToken = runCatching {
                repository.auth(token)
            }.onFailure {
                Log.e("HomeVM", "handleImportedToken() auth failed", it)
            }.getOrNull()?.accessToken

            if (accessToken.isNullOrBlank()) {
                setApiResult("Не удалось импортировать профиль")
                return@launch
            }

            // Both saves share one runCatching. If the first save throws, the second is skipped,
            // but state still receives the new token below.
            runCatching {
                repository.saveImportedToken(token)
                repository.saveAccessToken(accessToken)
            }.onFailure {
                Log.e("HomeVM", "handleImportedToken() save token failed", it)
            }

            state = state.copy(
                accessToken = accessToken
            )

            Log.d("HomeVM", "handleImportedToken() profile imported")

            setApiResult("Профиль импортирован")

            // Same order as startup: profile first, so the server list is resolved with the
            // imported account's subscription before the config is fetched.
            refreshProfile(silent = true)
            loadServers(silent = true)

            state.selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

    fun selectServer(serverId: Int) {
        // An id missing from the list counts as not free, and a missing profile counts as no
        // subscription.
        val selectedServer = state.servers.firstOrNull { it.id == serverId }
        val serverIsActuallyFree = selectedServer?.isActuallyFree == true

        val subscriptionOk = state.profileState?.subscriptionActive == true

        Log.d(
            "HomeVM",
            "selectServer() serverId=$serverId isFreeField=${selectedServer?.isFree} " +
                    "isActuallyFree=$serverIsActuallyFree hasSubscription=$subscriptionOk"
        )

        // Without a subscription a paid server cannot be picked, so a free one is selected instead.
        if (!serverIsActuallyFree && !subscriptionOk) {
            // If the list has no free server, the call returns with the selection unchanged and
            // nothing shown.
            val freeServerId = findFreeServerId(state.servers)

            if (freeServerId != null) {
                // The redirect to the free server is written, persisted and given its config
                // inside one coroutine; the caller's choice is dropped.
                viewModelScope.launch {
                    state = state.copy(
                        selectedServerId = freeServerId,
                        selectedConfig = null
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

        // Captured before the optimistic update so every failure path below can roll back to the
        // old server and its config.
        val previousServerId = state.selectedServerId
        val previousConfig = state.selectedConfig

        // The optimistic update clears the config, so the old server's config is not held under
        // the new id while the new one loads.
        state = state.copy(
            selectedServerId = serverId,
            selectedConfig = null
        )

        viewModelScope.launch {
            runCatching {
                repository.saveSelectedServerId(serverId)
            }.onFailure {
                Log.e("HomeVM", "selectServer() saveSelectedServerId failed", it)
            }

            // Free servers need no session or paid selection; only their config is fetched, with
            // errors shown.
            if (isFreeServer(serverId)) {
                loadConfigForServer(serverId, silent = false)
                return@launch
            }

            // Mutable locals because the runCatching callbacks assign them; the copy into a val
            // below allows the smart cast after the blank check.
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

            if (token.isNullOrBlank()) {
                restorePreviousServer(previousServerId, previousConfig)
                // Uses the exception text when there is one, else the literal session-missing
                // text.
                setVpnStatus(tokenError.toUserMessage("Сессия не создана"))
                return@launch
            }

            state = state.copy(
                accessToken = token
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
            // Priority: response message, then response error, then the parsed HTTP error body,
            // then the raw exception message. Example: a 403 with body {"error":"subscription
            // inactive"} and no response gives "subscription inactive".
            val backendMessage =
                response?.message
                    ?: response?.error
                    ?: selectError.extractBackendErrorMessage()
                    ?: selectError?.message

            Log.d(
                "HomeVM",
                "selectServer() responseOk=${response?.ok == true} message=${backendMessage ?: ""}"
            )

            // A null response means selectPaidServer threw; a non-null response with ok false is a
            // backend refusal.
            if (response == null || !response.ok) {
                if (isFreeFlowServerMessage(backendMessage)) {
                    Log.w("HomeVM", "selectServer(): backend says server is free, fallback to free flow")

                    // Not silent, so a failed forced-free load sets a status that the restore path
                    // below then replaces.
                    val connected = loadConfigForServerForcedFree(serverId, false)

                    if (connected) {
                        // On success the selection stays on this server, now held with a free
                        // config; the previous server is not restored.
                        setApiResult("Сервер помечен как Free на backend. Использую free flow.")
                        return@launch
                    }
                }

                restorePreviousServer(previousServerId, previousConfig)
                setVpnStatus(selectError.toUserMessage(backendMessage ?: "Не удалось переключить сервер"))
                return@launch
            }

            // After a paid selection succeeds the profile is reloaded silently, since it may carry
            // the new selectedServerId, then the config loads with errors shown.
            refreshProfile(true)
            loadConfigForServer(serverId, silent = false)
        }
    }

    /**
     * Prepares a config for the VPN start and hands it to onReady, or sends one user-facing string
     * to onError. Both callbacks run on the viewModelScope dispatcher. Unlike selectServer, it
     * loads the profile and servers fresh instead of trusting state.
     */
    fun prepareConnection(
        onReady: (ConfigResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // Goes through setVpnStatus, so the raw text is mapped to the connecting status.
                setVpnStatus("Подключение...")

                val tokenResult = runCatching { repository.getAccessToken() }
                if (tokenResult.isFailure) {
                    android.util.Log.e(
                        "HomeVM",
                        "prepareConnection() getAccessToken failed",
                        tokenResult.exceptionOrNull()
                    )
                }
                val accessToken = tokenResult.getOrNull()
                // Only a non-blank token is written, so a failed read keeps any token already in
                // state.
                if (!accessToken.isNullOrBlank()) {
                    state = state.copy(accessToken = accessToken)
                }

                // Profile and server list are loaded in parallel
                val (profile, serversResult) = coroutineScope {
                    val profileDeferred = async {
                        if (accessToken.isNullOrBlank()) {
                            null
                        } else {
                            runCatching { repository.loadProfile(accessToken) }.getOrNull()
                        }
                    }
                    val serversDeferred = async { runCatching { repository.loadServers() } }
                    profileDeferred.await() to serversDeferred.await()
                }

                // An empty list and a failed request both end here; with a failure its exception
                // text is used, else the servers-unavailable text.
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

                // Same rules as resolveAutoSelectedServerId, applied to the fresh list. Example
                // without subscription: state selection 3 (paid), servers [3 paid, 5 free] gives
                // 5; with subscription and no usable state selection, the profile's
                // selectedServerId wins if listed, else the first paid server.
                val targetServerId = if (!hasActiveSubscription) {
                    val preferredServerId = state.selectedServerId
                    if (
                        preferredServerId != null &&
                        servers.any { it.id == preferredServerId && it.isActuallyFree }
                    ) {
                        preferredServerId
                    } else {
                        freeServerId ?: servers.firstOrNull()?.id
                    }
                } else {
                    val preferredServerId = state.selectedServerId
                    val preferredFromProfile = profile?.selectedServerId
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

                // A var because a backend free-flow reply below switches the config request to the
                // free flow.
                var isFree = selectedServerItem.isActuallyFree
                android.util.Log.d(
                    "HomeVM",
                    "prepareConnection() targetServerId=$targetServerId isFreeField=${selectedServerItem.isFree} isActuallyFree=$isFree hasSubscription=$hasActiveSubscription"
                )

                if (!isFree) {
                    // A paid selection needs a token; without one the call stops before any
                    // network request.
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
                    val responseMessage = selectPaidResponse?.message
                        ?: selectPaidResponse?.error
                        ?: selectPaidResult.exceptionOrNull().extractBackendErrorMessage()
                        ?: selectPaidResult.exceptionOrNull()?.message
                    // Treats both a thrown call (null response) and ok false as failure.
                    if (selectPaidResponse?.ok != true) {
                        // Backend may report the server as free; continue with the free flow then.
                        if (isFreeFlowServerMessage(responseMessage)) {
                            android.util.Log.w(
                                "HomeVM",
                                "prepareConnection(): backend says server is free, fallback to free flow"
                            )
                            // Continues with the same server, but its config is requested as free.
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

                // Not wrapped in runCatching: a config or save failure throws into the catch
                // below, and the state update and onReady are skipped.
                val config = repository.loadConfig(
                    serverId = targetServerId,
                    isFree = isFree,
                    accessToken = accessToken
                )
                // Persisted only after a config arrives, so storage is not moved to a server that
                // could not be prepared.
                repository.saveSelectedServerId(targetServerId)

                // Merges the fresh results; a null token or profile keeps the values state already
                // had.
                state = state.copy(
                    accessToken = accessToken ?: state.accessToken,
                    profileState = profile ?: state.profileState,
                    servers = servers,
                    selectedServerId = targetServerId,
                    selectedConfig = config
                )

                android.util.Log.d(
                    "HomeVM",
                    "prepareConnection() ready serverId=$targetServerId isFree=$isFree tokenPresent=${!accessToken.isNullOrBlank()}"
                )
                // onReady runs after state holds the config, so observers and the callback see the
                // same server.
                onReady(config)
            } catch (e: Exception) {
                android.util.Log.e("HomeVM", "prepareConnection() failed", e)
                // Any exception whose body or message says the server needs the free flow gets the
                // fixed free-flow text instead of the generic one.
                if (isFreeFlowServerError(e)) {
                    onError("Сервер помечен как Free на backend. Использую free flow.")
                } else {
                    onError(e.toUserMessage("Не удалось подготовить подключение"))
                }
            }
        }
    }

    /**
     * Gets a fresh token from the repository. When silent is true, nothing is shown either way;
     * only logs are written.
     */
    private suspend fun ensureSession(silent: Boolean) {
        val tokenResult = runCatching {
            repository.requireFreshAccessToken()
        }.onFailure { error ->
            Log.e("HomeVM", "ensureSession() requireFreshAccessToken failed", error)
        }
        val token = tokenResult.getOrNull()

        if (token.isNullOrBlank()) {
            if (!silent) {
                // A blank token with no exception falls back to the literal session failure text.
                setApiResult(tokenResult.exceptionOrNull().toUserMessage("Не удалось создать сессию"))
            }
            return
        }

        // Persist the token only when it differs from the one already held in state
        if (state.accessToken != token) {
            runCatching { repository.saveAccessToken(token) }
                .onFailure { error ->
                    Log.e("HomeVM", "ensureSession() saveAccessToken failed", error)
                }
        }

        // Written even when the token is unchanged; the new-session text is shown only when not
        // silent.
        state = state.copy(accessToken = token)
        if (!silent) {
            setApiResult("Сессия создана")
        }
    }

    /**
     * Prefers the token in state and reads storage only when state has none. Also resolves the
     * server selection again, because the subscription decides which servers may stay selected.
     */
    internal suspend fun refreshProfile(silent: Boolean) {
        val token = runCatching {
            state.accessToken ?: repository.getAccessToken()
        }.onFailure { error ->
            Log.e("HomeVM", "refreshProfile() get token failed", error)
        }.getOrNull()

        if (token.isNullOrBlank()) {
            // A missing token clears profileState, so the later server-selection rules treat the
            // user as having no subscription.
            state = state.copy(
                profileState = null
            )
            Log.w("HomeVM", "refreshProfile() token missing")
            if (!silent) {
                setApiResult("Сессия не создана")
            }
            return
        }

        // Writes the token back so a value read from storage is held in state for the following
        // calls.
        state = state.copy(accessToken = token)

        val profileResult = runCatching {
            repository.loadProfile(token)
        }.onFailure { error ->
            Log.e("HomeVM", "refreshProfile() loadProfile failed", error)
        }
        val profile = profileResult.getOrNull()

        // On a failed load the previous profileState is kept; only the message depends on silent.
        if (profile == null) {
            if (!silent) {
                setApiResult(profileResult.exceptionOrNull().toUserMessage("Не удалось обновить профиль"))
            }
            return
        }

        // Example: the subscription has lapsed, paid server 3 is selected and server 5 is free;
        // the result is 5, which is then persisted.
        val resolvedSelectedServerId = resolveAutoSelectedServerId(
            servers = state.servers,
            currentSelectedServerId = state.selectedServerId,
            profileSelectedServerId = profile.selectedServerId,
            subscriptionActive = profile.subscriptionActive
        )

        state = state.copy(
            profileState = profile,
            selectedServerId = resolvedSelectedServerId
        )

        // Persisted even when unchanged; a null result, from an empty list, is not written to
        // storage.
        if (resolvedSelectedServerId != null) {
            runCatching {
                repository.saveSelectedServerId(resolvedSelectedServerId)
            }.onFailure { error ->
                Log.e("HomeVM", "refreshProfile() saveSelectedServerId failed", error)
            }
        }

        Log.d("HomeVM", "refreshProfile() subscriptionActive=${profile.subscriptionActive}")
        Log.d("HomeVM", "refreshProfile() selectedServerIdPresent=${resolvedSelectedServerId != null}")
        if (!silent) {
            setApiResult("Профиль обновлён")
        }
    }

    internal suspend fun loadServers(silent: Boolean) {
        // Sends the token held in state, which may be null when no session exists.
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
                setApiResult(
                    result.exceptionOrNull()
                        ?.toUserMessage("Не удалось обновить серверы")
                        ?: "Не удалось обновить серверы"
                )
            }
            return
        }

        // Reached on success, or on failure with an empty current list. In the failure case the
        // list stays empty and resolveAutoSelectedServerId returns null, which clears the
        // selection.
        val safeServers = servers.orEmpty()
        val serverSelected = resolveAutoSelectedServerId(
            servers = safeServers,
            currentSelectedServerId = state.selectedServerId,
            profileSelectedServerId = state.profileState?.selectedServerId,
            subscriptionActive = state.profileState?.subscriptionActive == true
        )

        // A token from storage overrides the one in state; a missing or failing read keeps the
        // token in state.
        val savedAccessToken = runCatching { repository.getSavedAccessToken() }.getOrNull()
        state = state.copy(
            servers = safeServers,
            selectedServerId = serverSelected,
            accessToken = savedAccessToken ?: state.accessToken
        )
        if (serverSelected != null) {
            runCatching {
                repository.saveSelectedServerId(serverSelected)
            }.onFailure {
                Log.e("HomeVM", "loadServers() saveSelectedServerId failed", it)
            }
        }

        Log.d("HomeVM", "loadServers() servers=${safeServers.size} selectedPresent=${serverSelected != null}")
        // Logs both the raw isFree field and the computed isActuallyFree, since the two can
        // differ.
        safeServers.forEach { server ->
            Log.d("HomeVM", "loadServers() server id=${server.id} isFreeField=${server.isFree} isActuallyFree=${isActuallyFree(server)}")
        }

        if (!silent) {
            // Failure is checked before emptiness, so a failed first load shows the error and not
            // the servers-unavailable text.
            setApiResult(when {
                result.isFailure -> {
                    result.exceptionOrNull()?.toUserMessage("Не удалось загрузить серверы") ?: "Не удалось загрузить серверы"
                }
                safeServers.isEmpty() -> "Серверы недоступны"
                else -> "Серверы загружены"
            })
        }
    }

    /**
     * Rolls back both the selection and its config in one write. Only a non-null id is persisted;
     * a null id leaves storage as it was.
     */
    private suspend fun restorePreviousServer(serverId: Int?, config: ConfigResponse?) {
        state = state.copy(
            selectedServerId = serverId,
            selectedConfig = config
        )
        if (serverId != null) {
            runCatching {
                repository.saveSelectedServerId(serverId)
            }.onFailure {
                Log.e("HomeVM", "restorePreviousServer() saveSelectedServerId failed", it)
            }
        }
    }

    private suspend fun loadConfigForServer(serverId: Int, silent: Boolean) {
        // A server missing from the list is treated as paid, so it goes through the session check
        // and the premium request.
        val server = state.servers.firstOrNull { it.id == serverId }
        val actuallyFree = server?.let { isActuallyFree(it) } == true

        Log.d("HomeVM", "loadConfigForServer() serverId=$serverId isFreeField=${server?.isFree} isActuallyFree=$actuallyFree")

        // Premium configs need a session token.
        if (!actuallyFree && state.accessToken.isNullOrBlank()) {
            // Silent, so a failure here shows nothing; the premium request below then runs with a
            // null token and its own error is reported.
            ensureSession(silent = true)
        }

        // Reads state.accessToken after ensureSession, so a token created just above is the one
        // sent.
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
                // If the forced-free retry also fails, the code goes on and reports the original
                // premium error, unless silent is true.
                if (loadConfigForServerForcedFree(serverId, silent)) return
            }
        }

        // Failure leaves selectedConfig untouched and changes the status only when not silent.
        if (config == null) {
            if (!silent) {
                setVpnStatus(result.exceptionOrNull().toUserMessage("Не удалось загрузить конфиг"))
            }
            return
        }

        // Only a successful load replaces selectedConfig; every failure path returns before this
        // and keeps the previous config.
        state = state.copy(selectedConfig = config)
        Log.d("HomeVM", "loadConfigForServer() config loaded isFree=$actuallyFree")
        if (!silent) {
            setApiResult("Конфиг загружен")
        }
    }

    /**
     * Always requests the config with isFree = true, whatever the server is. Returns false on
     * any load failure and shows a status only when silent is false.
     */
    private suspend fun loadConfigForServerForcedFree(
        serverId: Int,
        silent: Boolean
    ): Boolean {
        // Unlike loadConfigForServer, a success also sets and persists selectedServerId, so state
        // and storage point at the server whose free config is now held.
        val result = runCatching {
            repository.loadConfig(
                serverId = serverId,
                isFree = true,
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

        // Config and id are set in one copy, so no snapshot holds the new config under an old id.
        state = state.copy(
            selectedConfig = config,
            selectedServerId = serverId
        )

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
        // Looks up the current state list, not a list passed in; an unknown id gives false.
        return state.servers.firstOrNull { it.id == serverId }?.isActuallyFree == true
    }

    private fun findFreeServerId(servers: List<ServerItem>): Int? {
        // The first match in list order wins, so the backend's ordering decides the default free
        // server.
        return servers.firstOrNull { it.isActuallyFree }?.id
    }

    private fun findPremiumServerId(servers: List<ServerItem>): Int? {
        // First server that is not actually free, in list order; null when every server is free.
        return servers.firstOrNull { !it.isActuallyFree }?.id
    }

    /**
     * Single rule set for the selection used by refreshProfile and loadServers. Without a
     * subscription the current id survives only if it is listed and free, else the first free
     * server, else the first server. With a subscription the current id, then the profile's id,
     * then the first paid, first free or first server.
     */
    private fun resolveAutoSelectedServerId(
        servers: List<ServerItem>,
        currentSelectedServerId: Int?,
        profileSelectedServerId: Int?,
        subscriptionActive: Boolean
    ): Int? {
        // An empty list yields null, which clears the selection in the callers.
        if (servers.isEmpty()) return null

        val freeServerId = findFreeServerId(servers)
        val premiumServerId = findPremiumServerId(servers)

        // Example: servers [3 paid, 5 free], current 3, no subscription gives 5. The same input
        // with a subscription keeps 3.
        if (!subscriptionActive) {
            if (currentSelectedServerId != null &&
                servers.any { it.id == currentSelectedServerId && it.isActuallyFree }
            ) {
                return currentSelectedServerId
            }
            return freeServerId ?: servers.firstOrNull()?.id
        }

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
        // Turns a raw status into one of the fixed status texts, null for technical noise, or
        // trimmed and shortened text. A null result tells setVpnStatus to leave vpnStatus
        // unchanged.
        val text = trim()
        if (text.isBlank()) return null

        // Network wording is checked before the status keywords, so a text such as "connecting:
        // timeout" becomes the no-internet text rather than the connecting one.
        if (isNetworkErrorText(text)) {
            return "Нет подключения к интернету"
        }

        // Order matters: "Disconnected" contains "connected", but isConnectedStatus rejects it
        // first, so it falls through to the disconnected branch.
        return when {
            isConnectedStatus(text) -> "Подключено"
            isDisconnectingStatus(text) -> "Отключение..."
            isDisconnectedStatus(text) -> "Отключено"
            isConnectingStatus(text) -> "Подключение..."
            // Technical texts map to null and are dropped; every other text is shown after
            // toUserVisibleText.
            isTechnicalStatus(text) -> null
            isUserFacingErrorText(text) -> text.toUserVisibleText()
            else -> text.toUserVisibleText()
        }
    }

    private fun String.toSafeApiText(): String {
        val value = trim()
        // An empty string clears apiResult instead of keeping the old text.
        if (value.isBlank()) return ""

        if (isNetworkErrorText(value)) {
            return "Нет подключения к интернету"
        }

        val lower = value.lowercase()
        // Text that looks like a class name, a library name or an HTTP 5xx is replaced by a
        // generic request-failed text rather than shown raw.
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
            // Limits apiResult to 160 characters; toUserVisibleText below uses 140.
            value.take(160)
        }
    }

    private fun String.toUserVisibleText(): String {
        val value = trim()
        // Blank text becomes a generic action-failed text, so callers always get something to
        // show.
        if (value.isBlank()) return "Не удалось выполнить действие"

        if (isNetworkErrorText(value)) {
            return "Нет подключения к интернету"
        }

        // Any free-flow wording is replaced by one fixed sentence, whatever the backend wrote.
        if (isFreeFlowServerMessage(value)) {
            return "Сервер помечен как Free на backend. Использую free flow."
        }

        val lower = value.lowercase()
        // Same markers as toSafeApiText, but with the action-failed wording and a 140-character
        // cap.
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

    /**
     * Order: parsed backend text first, then the exception type, then the exception message, then
     * HTTP 502/503/504, then the fallback. The 5xx branch is reached only when the backend text is
     * blank or itself reads as a network error.
     */
    private fun Throwable?.toUserMessage(
        fallback: String = "Не удалось выполнить запрос"
    ): String {
        // A null receiver, meaning no exception, returns the fallback after the same cleanup.
        if (this == null) return fallback.toUserVisibleText()

        val backendMessage = extractBackendErrorMessage()
        if (!backendMessage.isNullOrBlank()) {
            if (isFreeFlowServerMessage(backendMessage)) {
                return "Сервер помечен как Free на backend. Использую free flow."
            }
            // Backend text that looks like a network error is not shown itself; the network checks
            // below handle that case.
            if (!isNetworkErrorText(backendMessage)) {
                return backendMessage.toUserVisibleText()
            }
        }

        return when {
            isNetworkProblem(this) -> "Нет подключения к интернету"
            isNetworkErrorMessage(message) -> "Нет подключения к интернету"
            isServerUnavailableHttp(this) -> "Нет подключения к интернету"
            else -> fallback.toUserVisibleText()
        }
    }

    /**
     * Returns null for anything that is not an HttpException, either directly or as its immediate
     * cause; deeper causes are not searched.
     */
    private fun Throwable?.extractBackendErrorMessage(): String? {
        if (this == null) return null

        val http = this as? retrofit2.HttpException
            ?: (cause as? retrofit2.HttpException)
            ?: return null

        val raw = runCatching {
            // peek() reads the error body without consuming it, so another reader of the same body
            // still sees its bytes. Any read failure becomes an empty string.
            http.response()?.errorBody()?.source()?.peek()?.readUtf8().orEmpty()
        }.getOrDefault("")

        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            // An empty body falls back to the HTTP status message, which can itself be empty.
            return http.message()
        }

        // Prefer the backend's "message", then "error", then "detail"; fall back to the raw body.
        return runCatching {
            // Example: {"error":"server disabled"} gives "server disabled". A plain-text body
            // makes JSONObject throw, which leaves "", so the first 240 characters of the raw body
            // are returned.
            val json = JSONObject(trimmed)
            val serverMessage = json.optString("message", "")
            val error = json.optString("error", "")
            val detail = json.optString("detail", "")

            serverMessage.ifBlank { error }.ifBlank { detail }
        }.getOrDefault("")
            .trim()
            .ifBlank { trimmed.take(240) }
    }

    /**
     * UnknownHostException, SocketTimeoutException, ConnectException and SSLException are all
     * IOException subclasses, so any IOException matches. Otherwise the cause chain is walked
     * recursively until a match or a null cause.
     */
    private fun isNetworkProblem(error: Throwable): Boolean {
        return when (error) {
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SSLException,
            is IOException -> true
            else -> error.cause?.let { isNetworkProblem(it) } == true
        }
    }

    /** 502/503/504 — сервер или шлюз временно недоступны. */
    private fun isServerUnavailableHttp(error: Throwable): Boolean {
        // Checks the exception and its direct cause only; a non-HTTP error gives a null code and
        // false.
        val code = (error as? HttpException)?.code()
            ?: (error.cause as? HttpException)?.code()
        return code == 502 || code == 503 || code == 504
    }

    private fun isNetworkErrorMessage(value: String?): Boolean =
        isNetworkErrorText(value.orEmpty())

    private fun isFreeFlowServerError(error: Throwable?): Boolean {
        // The parsed HTTP body is checked before the exception's own message, since the backend's
        // wording usually sits in the body.
        if (error == null) return false
        val responseMessage = error.extractBackendErrorMessage()
        if (isFreeFlowServerMessage(responseMessage)) return true
        return isFreeFlowServerMessage(error.message)
    }

    private fun isFreeFlowServerMessage(value: String?): Boolean {
        // Case-insensitive. Example: "Free server must be used through free flow" matches; a text
        // with "free flow" but not "free server" and not "must be used through free flow" does
        // not.
        val text = value.orEmpty().trim().lowercase()
        if (text.isBlank()) return false
        return text.contains("free server must be used through free flow") ||
            text.contains("must be used through free flow") ||
            (text.contains("free flow") && text.contains("free server"))
    }

    private fun isConnectedStatus(value: String): Boolean {
        val text = value.lowercase()
        // Needed because "disconnected" contains "connected"; the connecting check also rejects
        // texts that are still in progress.
        if (isDisconnectedStatus(value)) return false
        if (isConnectingStatus(value)) return false
        return text.contains("подключено") || text.contains("connected")
    }

    private fun isConnectingStatus(value: String): Boolean {
        // Example: "Starting tunnel" gives true, while "Connected" gives false, since it has
        // "connected" without "connecting".
        val text = value.lowercase()
        if (isDisconnectedStatus(value)) return false
        if (text.contains("подключено")) return false
        if (text.contains("connected") && !text.contains("connecting")) return false
        return text.contains("подключение") ||
            text.contains("connecting") ||
            text.contains("запуск") ||
            text.contains("создаю") ||
            text.contains("готовлю") ||
            text.contains("подготавливаю") ||
            text.contains("starting")
    }

    private fun isDisconnectingStatus(value: String): Boolean {
        // Matched before the disconnected check in toSafeVpnStatusForUi, so an in-progress
        // disconnect keeps its own text.
        val text = value.lowercase()
        return text.contains("отключение") || text.contains("disconnecting")
    }

    private fun isDisconnectedStatus(value: String): Boolean {
        // "stopped" also counts as disconnected, so a stopped service shows the disconnected
        // status.
        val text = value.lowercase()
        return text.contains("отключено") ||
            text.contains("disconnected") ||
            text.contains("stopped")
    }

    private fun isTechnicalStatus(value: String): Boolean {
        // Includes progress and confirmation texts such as config loaded or profile updated; when
        // one of these reaches setVpnStatus it is dropped instead of replacing the connection
        // status.
        val text = value.lowercase()
        return text.contains("сеть изменилась") ||
            text.contains("network changed") ||
            text.contains("маршрутизация обновлена") ||
            text.contains("применяю маршрутизацию") ||
            text.contains("routing updated") ||
            text.contains("route updated") ||
            text.contains("config loaded") ||
            text.contains("конфиг загружен") ||
            text.contains("сессия создана") ||
            text.contains("профиль обновлён") ||
            text.contains("серверы загружены") ||
            text.contains("ads config") ||
            text.contains("remote rules saved") ||
            text.contains("underlying network") ||
            text.contains("network available") ||
            text.contains("network lost")
    }

    private fun isUserFacingErrorText(value: String): Boolean {
        // Matches common error wording in both languages plus a few backend phrases such as
        // forbidden or subscription inactive.
        val text = value.lowercase()
        return isNetworkErrorText(value) ||
            isFreeFlowServerMessage(value) ||
            text.contains("ошибка") ||
            text.contains("не удалось") ||
            text.contains("нет подключения") ||
            text.contains("нет конфига") ||
            text.contains("server disabled") ||
            text.contains("server not found") ||
            text.contains("subscription inactive") ||
            text.contains("forbidden") ||
            text.contains("unauthorized") ||
            text.contains("failed") ||
            text.contains("error")
    }

    private fun isNetworkErrorText(value: String): Boolean {
        // Plain substring checks, so any text containing "ssl", "timeout" or "java.net" counts as
        // a network error. The last clause needs one particular host name together with an
        // unavailable, not-responding or failed phrase.
        val text = value.lowercase()
        return text.contains("нет подключения к интернету") ||
            text.contains("unknownhost") ||
            text.contains("unable to resolve host") ||
            text.contains("failed to connect") ||
            text.contains("connection refused") ||
            text.contains("connectexception") ||
            text.contains("sockettimeoutexception") ||
            text.contains("timeout") ||
            text.contains("timed out") ||
            text.contains("ssl") ||
            text.contains("ioexception") ||
            text.contains("java.net") ||
            text.contains("no address associated") ||
            text.contains("network unreachable") ||
            text.contains("no route to host") ||
            (text.contains("bondlab") && (text.contains("недоступ") || text.contains("не отвечает") || text.contains("не удалось")))
    }
}
