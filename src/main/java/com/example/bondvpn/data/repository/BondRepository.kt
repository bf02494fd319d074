/*
 * Serves as the app's single gateway to the backend: it gathers session and device data, calls
 * ApiService, and turns each failure into either a user-facing "no internet" error or a
 * passed-through backend error. Tokens live in TokenStorage, and most calls get a JWT from
 * ensureSessionToken, which reuses an unexpired stored token or starts a new anonymous session.
 * Network calls go through apiCall, which retries once after rebuilding the HTTP client. Server
 * lists merge free and paid sources and are cached in SharedPreferences for a day. Config loading
 * picks the paid or free endpoints from the free flag, the server id and the backend's error text.
 */
package com.example.bondvpn.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.AuthRequest
import com.example.bondvpn.data.model.AuthResponse
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.FreeMeResponse
import com.example.bondvpn.data.model.FreePingRequest
import com.example.bondvpn.data.model.FreePingResponse
import com.example.bondvpn.data.model.ProfileDetailsResponse
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.PushRegisterTokenRequest
import com.example.bondvpn.data.model.PushRegisterTokenResponse
import com.example.bondvpn.data.model.RedeemReferralRequest
import com.example.bondvpn.data.model.RedeemReferralResponse
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.model.ReferralPayoutRequest
import com.example.bondvpn.data.model.ReferralPayoutResponse
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.ServerSelectRequest
import com.example.bondvpn.data.model.ServerSelectResponse
import com.example.bondvpn.data.model.SessionStartRequest
import com.example.bondvpn.data.model.SessionStartResponse
import com.example.bondvpn.data.model.SupportCreateRequest
import com.example.bondvpn.data.model.SupportCreateResponse
import com.example.bondvpn.data.model.SupportReplyRequest
import com.example.bondvpn.data.model.SupportReplyResponse
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.model.SupportTicketsResponse
import com.example.bondvpn.data.model.SupportUnreadResponse
import com.example.bondvpn.data.model.VpnEventResponse
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.vpn.NetworkVpnEventPayload
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Holds one mutable ApiService shared by all calls. Both apiCall and resetNetworkStack replace it,
 * and because the field is volatile, the next call on any thread picks up the new instance.
 */
class BondRepository(
    private val appContext: Context,
    private val tokenStorage: TokenStorage,
    private val useFakeApi: Boolean = false
) {
    /**
     * Keeps only the application context, builds TokenStorage from the given context and leaves
     * the fake-API flag at its default of false.
     */
    constructor(context: Context) : this(context.applicationContext, TokenStorage(context))

    companion object {
        private const val TAG = "BondRepo"
        private const val TAG_PUSH = "BondPush"

        private const val API_RETRY_ATTEMPTS = 2
        private const val API_RETRY_DELAY_MS = 350L

        private const val SERVER_CACHE_PREFS = "bondvpn_server_cache"
        private const val SERVER_CACHE_UPDATED_AT = "servers_updated_at"
        private const val SERVER_CACHE_JSON = "servers_json"
        // Equals 86,400,000 ms. loadServersCache drops a cache older than this or one stamped in
        // the future.
        private const val SERVER_CACHE_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24 часа

        private const val USER_NETWORK_ERROR = "Нет подключения к интернету"

        private const val LEGACY_FREE_SERVER_ID = 999
    }

    // Клиент хранится в поле и пересоздаётся через resetNetworkStack().
    @Volatile
    var api: ApiService = ApiFactory.create()

    /**
     * Created on first use, and only the server cache helpers use it.
     */
    private val gson: Gson by lazy { Gson() }
    /**
     * A private preferences file kept apart from TokenStorage, opened lazily on the first cache
     * read or write.
     */
    private val serverCachePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(SERVER_CACHE_PREFS, Context.MODE_PRIVATE)
    }

    // -------------------- stateful getters/setters --------------------

    suspend fun getImportedToken(): String? = tokenStorage.getImportedToken()
    /**
     * Returns the stored token as is, without the expiry check and session refresh that
     * getAccessToken applies.
     */
    suspend fun getSavedAccessToken(): String? = tokenStorage.getAccessToken()
    /**
     * Возвращает JWT из ensureSessionToken(); при ошибке пишет её в лог и возвращает null.
     */
    suspend fun getAccessToken(): String? = runCatching { ensureSessionToken() }
        .onFailure { Log.e(TAG, "getAccessToken() failed", it) }
        .getOrNull()
    suspend fun getSelectedServerId(): Int? = tokenStorage.getSelectedServerId()
    suspend fun saveImportedToken(token: String) { tokenStorage.saveImportedToken(token) }
    suspend fun saveAccessToken(token: String) { tokenStorage.saveAccessToken(token) }
    suspend fun clearAccessToken() { tokenStorage.clearAccessToken() }
    suspend fun saveSelectedServerId(serverId: Int) { tokenStorage.saveSelectedServerId(serverId) }
    /**
     * Clears only what TokenStorage holds; the server cache in its own preferences file stays.
     */
    suspend fun clearAll() { tokenStorage.clearAll() }

    /**
     * Полностью выбрасывает пул соединений и HTTP-стек.
     */
    fun resetNetworkStack(reason: String = "manual") {
        Log.w(TAG, "resetNetworkStack(): $reason")
        ApiFactory.evictConnections()
        // Assigning the field swaps the client for every later call, including calls made through
        // apiCall.
        api = ApiFactory.recreate()
    }

    // -------------------- core API calls --------------------

    /**
     * Запускает анонимную сессию (installation_id) на сервере.
     * Непустой access_token из ответа сразу сохраняется в tokenStorage.
     */
    suspend fun startSession(): SessionStartResponse = apiCall("startSession") {
        // The installation id is the device id, and a missing app version is sent as "1.0.0". The
        // token is stored here, so callers such as ensureSessionToken find it in storage
        // afterwards.
        api.startSession(
            SessionStartRequest(
                installationId = getInstallationId(),
                deviceName = getDeviceName(),
                appVersion = getAppVersionName() ?: "1.0.0",
                deviceModel = getDeviceModel(),
                androidVersion = getAndroidVersion(),
                networkType = getNetworkType()
            )
        ).also { response -> if (!response.accessToken.isNullOrBlank()) tokenStorage.saveAccessToken(response.accessToken) }
    }

    /**
     * Always starts a new session, even when the stored token is still valid. startSession has
     * already stored a non-blank token, so this save repeats it. Returns null when the server sent
     * no token.
     */
    suspend fun refreshSessionToken(): String? = startSession().accessToken.also {
        if (!it.isNullOrBlank()) tokenStorage.saveAccessToken(it)
    }

    /**
     * Unlike ensureSessionToken, this ignores any caller token and throws IllegalStateException
     * instead of returning null when the new session yields no token. Example: a stored token
     * whose exp is 10 seconds away counts as expired because of the 30-second skew, so a new
     * session is started.
     */
    suspend fun requireFreshAccessToken(): String {
        val saved = tokenStorage.getAccessToken()
        if (!saved.isNullOrBlank() && !isJwtExpired(saved)) return saved
        if (!saved.isNullOrBlank()) Log.w(TAG, "Saved JWT expired, refreshing session")
        return refreshSessionToken() ?: throw IllegalStateException("Не удалось создать сессию")
    }

    /**
     * Both tokens are saved only when the response carries a non-blank access token, so a rejected
     * token leaves the stored pair untouched. The imported token is written before the access
     * token.
     */
    suspend fun authenticate(token: String): AuthResponse = apiCall("authenticate") {
        api.auth(AuthRequest(token)).also { response -> if (!response.accessToken.isNullOrBlank()) { tokenStorage.saveImportedToken(token); tokenStorage.saveAccessToken(response.accessToken) } }
    }

    /**
     * Alias with the same behaviour as authenticate.
     */
    suspend fun auth(token: String): AuthResponse = authenticate(token)

    /**
     * requireAccessToken runs outside apiCall, so a failed session start surfaces from
     * ensureSessionToken and is not retried here.
     */
    suspend fun loadProfile(accessToken: String? = null): ProfileState {
        val token = requireAccessToken(accessToken)
        return apiCall("loadProfile") { api.getProfile("Bearer $token") }
    }

    suspend fun loadProfileDetails(accessToken: String? = null): ProfileDetailsResponse {
        val token = requireAccessToken(accessToken)
        return apiCall("loadProfileDetails") { api.getProfileDetails("Bearer $token") }
    }

    // Merges free and paid servers; falls back to the cache, then to a network error, when nothing loaded.
    suspend fun loadServers(accessToken: String? = null): List<ServerItem> = coroutineScope {
        // Each branch wraps its work in runCatching. A failure in one branch therefore does not
        // cancel its sibling in this scope, and both results are always awaited.
        val freeDeferred = async { runCatching { loadFreeServersWithFallback() } }
        val tokenDeferred = async { runCatching { requireAccessToken(accessToken) } }

        val freeResult = freeDeferred.await()
        val tokenResult = tokenDeferred.await()

        val free = freeResult.getOrElse { emptyList() }
        val token = tokenResult.getOrNull()

        // The paid list depends on the token, so it is fetched only after both parallel tasks
        // finish. Without a token, the paid part counts as an empty success rather than an error.
        val paid = if (token.isNullOrBlank()) {
            Result.success(emptyList())
        } else {
            runCatching { apiCall("loadServersPaid") { fetchPaidServers(token) } }
        }
        paid.exceptionOrNull()?.let { Log.e("BondRepo", "loadServers() paid servers failed", it) }
        val paidList = paid.getOrElse { emptyList() }

        Log.d(
            "BondRepo",
            "loadServers() free=${free.size}, paid=${paidList.size}, tokenPresent=${!token.isNullOrBlank()}"
        )

        // distinctBy keeps the first entry for each id, and free entries come first, so a server
        // returned by both sources keeps its free version. A server without network_rank sorts as
        // Int.MIN_VALUE, after every ranked one; ties fall back to name, then id. Example: ranks
        // 5, null and 5 with names B, A and A give the order A(5), B(5), A(null).
        val out = (free + paidList)
            .distinctBy { it.id }
            .sortedWith(compareByDescending<ServerItem> { it.network_rank ?: Int.MIN_VALUE }.thenBy { it.name }.thenBy { it.id })

        // Only a non-empty merged list refreshes the cache, so an empty result never overwrites
        // the last good list.
        if (out.isNotEmpty()) {
            saveServersCache(out)
            return@coroutineScope out
        }
        val cached = loadServersCache()
        if (cached.isNotEmpty()) {
            Log.w("BondRepo", "loadServers(): using cached list size=${cached.size}")
            return@coroutineScope cached
        }
        // Errors are checked in the order free, token, paid, and only a network-like one is
        // thrown. If every failure is of another kind, or nothing failed, the caller gets an empty
        // list.
        val pickedError = listOfNotNull(freeResult.exceptionOrNull(), tokenResult.exceptionOrNull(), paid.exceptionOrNull())
            .firstOrNull { isNetworkLike(it) }
        if (pickedError != null) throw asSafeApiException(pickedError)
        emptyList()
    }

    // Tries the new free-servers endpoint first and falls back to the legacy single-server one.
    suspend fun loadFreeServersWithFallback(): List<ServerItem> {
        // From the new endpoint, only entries marked free or with a positive id count. If none
        // remain, or the call failed with a non-network error, the legacy endpoint is tried next.
        val newEndpointResult = runCatching {
            apiCall("loadFreeServers") { api.getFreeServers() }
        }

        newEndpointResult.exceptionOrNull()?.let { error ->
            Log.e(TAG, "loadFreeServersWithFallback() new endpoint failed", error)
        }

        val newEndpointError = newEndpointResult.exceptionOrNull()

        if (newEndpointError == null) {
            val servers = newEndpointResult.getOrNull().orEmpty()
                .filter { server ->
                    server.isActuallyFree || server.id > 0
                }

            if (servers.isNotEmpty()) {
                Log.d(TAG, "loadFreeServersWithFallback() new endpoint servers=${servers.size}")
                return servers
            }
        } else if (isNetworkLike(newEndpointError)) {
            throw asSafeApiException(newEndpointError)
        }

        val legacyResult = runCatching {
            apiCall("loadFreeServerLegacy") { api.getFreeServer() }
        }

        legacyResult.exceptionOrNull()?.let { error ->
            Log.e(TAG, "loadFreeServersWithFallback() legacy endpoint failed", error)
        }

        val legacyError = legacyResult.exceptionOrNull()

        // A non-network legacy error yields an empty list, so loadServers can still use paid
        // servers or the cache.
        if (legacyError != null) {
            if (isNetworkLike(legacyError)) {
                throw asSafeApiException(legacyError)
            }

            return emptyList()
        }

        // The legacy endpoint returns a single server, which is wrapped in a one-element list; a
        // null body gives an empty list.
        return legacyResult.getOrNull()
            ?.let { server ->
                listOf(server)
            }
            .orEmpty()
    }

    /**
     * The server id is sent as given, with no check here for whether it is free or paid.
     */
    suspend fun selectPaidServer(
        serverId: Int,
        accessToken: String? = null
    ): ServerSelectResponse {
        val token = requireAccessToken(accessToken)

        return apiCall("selectPaidServer") {
            api.selectServer(
                "Bearer $token",
                ServerSelectRequest(serverId)
            )
        }
    }

    /**
     * Free servers never reach the paid endpoint, and neither does id 999, even when isFree is
     * false. They go straight to loadFreeConfigForServer, which maps 999 to the generic free
     * config.
     */
    suspend fun loadConfig(serverId: Int, isFree: Boolean, accessToken: String? = null): ConfigResponse {
        if (isFree || serverId == 999) {
            Log.d(TAG, "loadConfig() using free flow serverId=$serverId")
            return loadFreeConfigForServer(serverId)
        }

        // ensureSessionToken returns null when a new session carries no token, and error() turns
        // that into an IllegalStateException.
        val currentAccessToken = ensureSessionToken(accessToken)
            ?: error("Access token отсутствует")

        val result = runCatching {
            apiCall("loadConfig") {
                api.getConfig("Bearer $currentAccessToken", serverId)
            }
        }

        result.onSuccess {
            Log.d(TAG, "loadConfig() paid config loaded serverId=$serverId")
        }

        // Only the free-flow rejection is recovered. apiCall passes such errors through unchanged,
        // and the error body was only peeked, so its message can still be read here. Example: if
        // server 42 gets an HTTP error whose body is {"message":"Free server must be used through
        // free flow"}, it is retried as loadFreeConfigForServer(42); any other error is rethrown.
        return result.getOrElse { throwable ->
            if (isFreeFlowServerError(throwable)) {
                Log.w(TAG, "loadConfig() backend says serverId=$serverId is free, retry through free flow")
                loadFreeConfigForServer(serverId)
            } else {
                throw throwable
            }
        }
    }

    /**
     * Sends no token and names no server; this is the generic free config.
     */
    suspend fun loadFreeConfig(): ConfigResponse {
        return apiCall("loadFreeConfig") {
            api.getFreeConfig()
        }
    }

    suspend fun loadFreeConfigForServer(serverId: Int): ConfigResponse {
        // Zero, negative ids and 999 get the generic free config instead of a per-server request.
        if (serverId <= 0 || serverId == 999) {
            return loadFreeConfig()
        }

        val result = runCatching {
            apiCall("loadFreeConfigByServerId") {
                api.getFreeConfigByServerId(serverId)
            }
        }

        result.onFailure { throwable ->
            Log.e(TAG, "loadFreeConfigForServer() new endpoint failed", throwable)
        }

        result.onSuccess {
            Log.d(TAG, "loadFreeConfigForServer() config loaded serverId=$serverId")
        }

        // A network-like failure is rethrown as the user-facing error. Any other failure falls
        // back to the generic free config, and if that also fails, the error propagates from
        // apiCall.
        return result.getOrElse { throwable ->
            if (isNetworkLike(throwable)) {
                throw asSafeApiException(throwable)
            }

            val backendMessage = extractBackendErrorMessage(throwable)

            Log.w(
                TAG,
                "loadFreeConfigForServer() fallback to legacy free config serverId=$serverId, error=${backendMessage ?: throwable.message}"
            )

            apiCall("loadFreeConfigForServerLegacyFallback") {
                api.getFreeConfig()
            }
        }
    }

    suspend fun pingFree(
        event: String,
        appVersion: String? = null,
        deviceId: String? = null,
        deviceModel: String? = null,
        androidVersion: String? = null,
        selectedServerId: Int? = null,
        isVpnConnected: Boolean? = null,
        accessToken: String? = null
    ): FreePingResponse {
        // A caller token takes priority. Otherwise the stored token is used as is, with no expiry
        // check and no new session, and it may be null.
        val token = accessToken ?: tokenStorage.getAccessToken()
        // Each device field the caller leaves null is filled from the local helpers.
        // selectedServerId and isVpnConnected stay null when not given, and the network type is
        // always read fresh.
        val request = FreePingRequest(
            event = event,
            appVersion = appVersion ?: getAppVersionName(),
            deviceId = deviceId ?: getDeviceId(),
            deviceModel = deviceModel ?: getDeviceModel(),
            androidVersion = androidVersion ?: getAndroidVersion(),
            selectedServerId = selectedServerId,
            isVpnConnected = isVpnConnected,
            networkType = getNetworkType()
        )
        // A missing token leaves the header out instead of sending "Bearer null".
        return apiCall("pingFree") {
            pingFreeWithToken(token, request)
        }
    }

    suspend fun getFreeMe(accessToken: String? = null): FreeMeResponse {
        val token = requireAccessToken(accessToken)
        return apiCall("getFreeMe") {
            api.getFreeMe("Bearer $token")
        }
    }

    suspend fun registerPushToken(token: String): Boolean {
        // Registration still goes ahead without a session token; the header is then omitted.
        val sessionToken = runCatching {
            ensureSessionToken()
        }.onFailure { error ->
            Log.e(TAG, "registerPushToken() ensureSessionToken failed", error)
        }.getOrNull()
        val deviceId = getDeviceId()
        Log.d(TAG_PUSH, "registerPushToken() start accessTokenPresent=${!sessionToken.isNullOrBlank()}")
        // A failure of the registration call itself propagates from apiCall; success is reported
        // only through response.ok.
        val response: PushRegisterTokenResponse = apiCall("registerPushToken") {
            api.registerPushToken(
                accessTokenHeader = sessionToken?.let { "Bearer $it" },
                request = PushRegisterTokenRequest(
                    token = token,
                    platform = "android",
                    deviceModel = getDeviceModel(),
                    appVersion = getAppVersionName(),
                    deviceId = deviceId
                )
            )
        }
        Log.d(TAG_PUSH, "registerPushToken() ok=${response.ok}")
        return response.ok
    }

    /**
     * Returns false without calling the backend when Firebase yields no token or a blank one.
     */
    suspend fun syncCurrentPushToken(): Boolean {
        val token = getCurrentFcmToken() ?: return false
        return registerPushToken(token)
    }

    /**
     * Resolution order: a usable caller token; a new session if the caller token has expired; a
     * usable stored token; and finally a new session. An expired caller token never falls back to
     * the stored one. A startSession failure is rethrown through asSafeApiException, while a
     * session without a token returns null.
     */
    suspend fun ensureSessionToken(providedToken: String? = null): String? {
        if (!providedToken.isNullOrBlank()) {
            if (!isJwtExpired(providedToken)) {
                return providedToken
            } else {
                return refreshSessionToken()
            }
        }
        val saved = tokenStorage.getAccessToken()
        if (!saved.isNullOrBlank() && !isJwtExpired(saved)) {
            return saved
        }
        if (!saved.isNullOrBlank()) {
            Log.w("BondRepo", "Saved token expired, creating new session")
        }
        val session = runCatching { startSession() }
            .onFailure { Log.e("BondRepo", "ensureSessionToken() startSession failed", it) }
        session.exceptionOrNull()?.let { throw asSafeApiException(it) }
        val accessToken = session.getOrNull()?.accessToken
        if (!accessToken.isNullOrBlank()) {
            tokenStorage.saveAccessToken(accessToken)
        }
        return accessToken
    }

    /**
     * Shared by the read-only support and referral calls. The token is checked for expiry first,
     * and an HTTP 401 triggers one new session and one more attempt. The catch works because
     * apiCall leaves non-network HTTP errors unchanged; a 502–504 has already been wrapped and
     * never reaches it. A second 401 propagates.
     */
    private suspend fun <T> supportRead(block: suspend (auth: String) -> T): T {
        val token = requireFreshAccessToken()
        return try {
            apiCall("supportRead") { callWithToken(token, block) }
        } catch (e: HttpException) {
            if (e.code() == 401) {
                val refreshed = refreshSessionToken() ?: throw e
                apiCall("supportReadRefresh") { callWithRefreshedToken(refreshed, block) }
            } else throw e
        }
    }

    suspend fun getReferralMoney(): ReferralMoneyState = supportRead { auth ->
        api.getReferralMoney(auth)
    }

    /**
     * This call and the other write calls below use ApiService directly and skip apiCall. They get
     * no retry, no client rebuild and no 401 refresh, and raw exceptions reach the caller.
     */
    suspend fun requestReferralPayout(request: ReferralPayoutRequest): ReferralPayoutResponse = run {
        val token = requireFreshAccessToken()
        api.requestReferralPayout("Bearer $token", request)
    }

    suspend fun getReferralInfo(): ReferralInfo = supportRead { auth ->
        api.getReferralInfo(auth)
    }

    /**
     * The code is trimmed before sending, so surrounding whitespace does not reach the backend.
     */
    suspend fun redeemReferral(code: String): RedeemReferralResponse {
        val token = requireFreshAccessToken()
        return api.redeemReferral("Bearer $token", RedeemReferralRequest(code.trim()))
    }

    suspend fun getSupportTickets(): SupportTicketsResponse = supportRead { auth -> api.getSupportTickets(auth) }

    suspend fun getSupportUnread(): SupportUnreadResponse = supportRead { auth -> api.getSupportUnread(auth) }

    suspend fun getSupportTicket(id: Int): SupportTicketDetailResponse = supportRead { auth -> api.getSupportTicket(auth, id) }

    suspend fun createSupportTicket(subject: String, category: String, message: String): SupportCreateResponse {
        val token = requireFreshAccessToken()
        return api.createSupportTicket("Bearer $token", SupportCreateRequest(subject, category, message))
    }

    suspend fun sendSupportMessage(id: Int, message: String): SupportReplyResponse {
        val token = requireFreshAccessToken()
        return api.sendSupportMessage("Bearer $token", id, SupportReplyRequest(message))
    }

    suspend fun uploadSupportAttachment(id: Int, bytes: ByteArray, mime: String): Boolean {
        // Attachments must be non-empty images of at most 3 MB
        require(bytes.isNotEmpty() && bytes.size <= 3_145_728) { "Изображение должно быть не больше 3 МБ" }
        // Only JPEG, PNG and WebP are accepted, and the mime string must match exactly, including
        // case.
        require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "Неподдерживаемое изображение" }
        val token = requireAccessToken()
        // The raw bytes become the body with the given media type. The call bypasses apiCall, so
        // its errors are neither retried nor wrapped.
        val body = bytes.toRequestBody(mime.toMediaType())
        return api.uploadSupportAttachment("Bearer $token", id, body).ok
    }

    suspend fun uploadSupportAttachmentForMobile(id: Int, bytes: ByteArray, mime: String): Boolean =
        uploadSupportAttachment(id, bytes, mime)

    /**
     * The given token is used without an expiry check; apiCall still retries a network failure
     * once.
     */
    suspend fun sendVpnEvent(accessToken: String, payload: NetworkVpnEventPayload): VpnEventResponse =
        apiCall("sendVpnEvent") { api.sendVpnEvent("Bearer $accessToken", payload) }

    // Attachments larger than 3 MiB are rejected, both by declared length and by actual size.
    suspend fun downloadSupportAttachment(id: Int, attachmentId: Int): ByteArray {
        // contentLength is -1 when the size is unknown, which passes the first check. Such bodies
        // are rejected only by the byte count taken after reading. use closes the body on every
        // path.
        val token = requireAccessToken(); return api.downloadSupportAttachment("Bearer $token", id, attachmentId).use { body -> check(body.contentLength() <= 3_145_728L) { "Файл слишком большой" }; val bytes = body.bytes(); require(bytes.size <= 3_145_728) { "Файл слишком большой" }; bytes }
    }

    /**
     * Turns a null from ensureSessionToken into IllegalStateException("Access token отсутствует").
     */
    private suspend fun requireAccessToken(providedToken: String? = null): String =
        ensureSessionToken(providedToken) ?: error("Access token отсутствует")

    /**
     * Exposes the model's own free flag to callers that hold the repository.
     */
    fun isActuallyFree(server: ServerItem): Boolean = server.isActuallyFree

    /**
     * Runs the block at most twice. Only a network-like failure on the first attempt leads to a
     * retry, after the client is rebuilt and a 350 ms wait. Any other failure, and any failure on
     * the second attempt, is thrown at once through asSafeApiException. Cancellation is rethrown
     * untouched, so it is never reported as a network error.
     */
    private suspend fun <T> apiCall(name: String, block: suspend () -> T): T {
        var lastError: Throwable? = null
        repeat(2) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError = e
                // attempt < 1 limits the retry to the first pass. Example: a timeout on attempt 0
                // is retried; a second timeout on attempt 1 takes the else branch and is thrown as
                // the user-facing error.
                val likelyNetwork = attempt < 1 && isNetworkLike(e)
                if (likelyNetwork) {
                    Log.w("BondRepo", "$name network failure attempt=${attempt + 1}/2; recreate OkHttp/Retrofit")
                    // Replacing the shared client here means one network failure gives every later
                    // call a fresh client.
                    api = ApiFactory.recreate()
                    delay(350)
                } else {
                    Log.e("BondRepo", "$name failed attempt=${attempt + 1}", e)
                    throw asSafeApiException(e)
                }
            }
        }
        throw asSafeApiException(lastError ?: IllegalStateException("Нет подключения к интернету"))
    }

    /**
     * Free-flow errors pass through first, so loadConfig can still read their body. Network-like
     * errors become an IllegalStateException with the Russian no-internet message and the original
     * as cause. Everything else, including other HTTP errors, is returned unchanged. That message
     * itself matches isNetworkErrorMessage, so an already wrapped error is wrapped again if it
     * comes through here a second time.
     */
    private fun asSafeApiException(t: Throwable): Throwable = when {
        t is CancellationException -> t
        isFreeFlowServerError(t) -> t
        isNetworkLike(t) -> IllegalStateException("Нет подключения к интернету", t)
        else -> t
    }

    /**
     * Free-flow errors are excluded first, so a backend rejection whose text mentions a timeout or
     * SSL is still not treated as a connectivity problem.
     */
    private fun isNetworkLike(t: Throwable): Boolean {
        if (isFreeFlowServerError(t)) return false
        return isNetworkProblem(t) || isServerUnavailableHttp(t) || t.message.isNetworkErrorMessage()
    }

    /**
     * IOException already covers the socket types listed before it, so any I/O failure anywhere in
     * the cause chain counts as a network problem. Retrofit's HttpException is not an IOException
     * and counts only through its status code or message.
     */
    private fun isNetworkProblem(t: Throwable): Boolean =
        t is UnknownHostException ||
            t is SocketTimeoutException ||
            t is ConnectException ||
            t is SSLException ||
            t is IOException ||
            t.cause?.let(::isNetworkProblem) == true

    /**
     * Only the exception and its direct cause are inspected. 502, 503 and 504 count as the server
     * being unreachable; 500, for example, does not.
     */
    private fun isServerUnavailableHttp(t: Throwable): Boolean {
        val code = when {
            t is HttpException -> t.code()
            t.cause is HttpException -> (t.cause as HttpException).code()
            else -> null
        }
        return code == 502 || code == 503 || code == 504
    }

    /**
     * Checks the parsed backend body, then the exception message, then the cause's message, so the
     * rejection is found whether the HttpException is thrown directly or wrapped.
     */
    private fun isFreeFlowServerError(t: Throwable): Boolean {
        val message = extractBackendErrorMessage(t)
        if (isFreeFlowServerMessage(message)) return true
        if (isFreeFlowServerMessage(t.message)) return true
        return isFreeFlowServerMessage(t.cause?.message)
    }

    /**
     * Looks only at the exception or its direct cause. It prefers the JSON field message, then
     * error, then detail; if the body is not JSON or all three are blank, it returns the first 240
     * characters of the raw body. A blank body yields the HTTP status message instead. Example:
     * {"detail":"x"} gives "x".
     */
    private fun extractBackendErrorMessage(t: Throwable): String? {
        val httpException = t as? HttpException ?: t.cause as? HttpException ?: return null
        // The error body is read inside runCatching, so a read failure falls back to the HTTP
        // status message. It is peeked, not consumed, so every later check still sees it.
        val body = runCatching { httpException.response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull()?.trim().orEmpty()
        if (body.isBlank()) return httpException.message()
        return runCatching {
            val json = JSONObject(body)
            json.optString("message", "").ifBlank { json.optString("error", "") }.ifBlank { json.optString("detail", "") }
        }.getOrNull()?.trim().orEmpty().ifBlank { body.take(240) }
    }

    /**
     * The text is lowercased first, so matching ignores case. The last clause also catches
     * messages that mention "free flow" and "free server" in either order.
     */
    private fun isFreeFlowServerMessage(message: String?): Boolean {
        val value = (message ?: "").lowercase()
        return value.contains("free server must be used through free flow") ||
            value.contains("must be used through free flow") ||
            (value.contains("free flow") && value.contains("free server"))
    }

    /**
     * Matches substrings of the lowercased message, so broad fragments such as "ssl", "timeout"
     * and "java.net" match anywhere in the text. The final clause needs one specific name together
     * with one of three Russian phrases for unavailable, not responding or failed. A null message
     * is treated as empty and matches nothing.
     */
    private fun String?.isNetworkErrorMessage(): Boolean {
        val msg = this.orEmpty().lowercase()
        if (isFreeFlowServerMessage(msg)) return false
        return "нет подключения к интернету" in msg ||
            "unknownhost" in msg ||
            "unable to resolve host" in msg ||
            "failed to connect" in msg ||
            "connection refused" in msg ||
            "connectexception" in msg ||
            "sockettimeoutexception" in msg ||
            "timeout" in msg ||
            "timed out" in msg ||
            "ssl" in msg ||
            "ioexception" in msg ||
            "java.net" in msg ||
            "no address associated" in msg ||
            "network unreachable" in msg ||
            "no route to host" in msg ||
            "bondlab" in msg && (
                "недоступ" in msg ||
                    "не отвечает" in msg ||
                    "не удалось" in msg
                )
    }

    /**
     * Moves the preference read and JSON parsing to the IO dispatcher. The same 24-hour age limit
     * applies as in loadServers.
     */
    suspend fun loadCachedServersForStartup(): List<ServerItem> = withContext(Dispatchers.IO) {
        loadServersCache()
    }

    /**
     * Completes with null instead of throwing when Firebase fails, and turns a blank token into
     * null.
     */
    private suspend fun getCurrentFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                cont.resume(null)
                return@addOnCompleteListener
            }
            cont.resume(task.result?.trim()?.ifBlank { null })
        }
    }

    /**
     * Serialisation or write failures are logged and dropped, so a caching problem never fails
     * loadServers; apply writes asynchronously. The timestamp saved with the list drives the age
     * check in loadServersCache.
     */
    private fun saveServersCache(servers: List<ServerItem>) {
        if (servers.isEmpty()) return
        runCatching {
            val json = gson.toJson(servers)
            serverCachePrefs.edit()
                .putString(SERVER_CACHE_JSON, json)
                .putLong(SERVER_CACHE_UPDATED_AT, System.currentTimeMillis())
                .apply()
        }.onFailure { err ->
            Log.w("BondRepo", "saveServersCache() failed", err)
        }
    }

    /**
     * Returns an empty list when there is no timestamp, the timestamp is in the future, the age
     * exceeds 24 hours, the JSON is blank or parsing fails. Parsed entries keep only positive ids,
     * drop duplicate ids and sort free first, then by name and id. This differs from the
     * rank-based order loadServers returns. Example: a cache written 25 hours ago gives an empty
     * list.
     */
    private fun loadServersCache(): List<ServerItem> {
        return runCatching {
            val updatedAt = serverCachePrefs.getLong(SERVER_CACHE_UPDATED_AT, 0L)
            if (updatedAt <= 0L) return emptyList()
            val ageMs = System.currentTimeMillis() - updatedAt
            if (ageMs < 0L || ageMs > SERVER_CACHE_MAX_AGE_MS) return emptyList()

            val json = serverCachePrefs.getString(SERVER_CACHE_JSON, null).orEmpty()
            if (json.isBlank()) return emptyList()

            // Gson needs the full generic type from ServerListTypeToken to build ServerItem
            // elements; orEmpty covers a JSON null.
            val type = ServerListTypeToken().type
            val parsed = gson.fromJson<List<ServerItem>>(json, type).orEmpty()
            parsed
                .filter { it.id > 0 }
                .distinctBy { it.id }
                .sortedWith(
                    compareByDescending<ServerItem> { it.isActuallyFree }
                        .thenBy { it.name }
                        .thenBy { it.id }
                )
        }.getOrElse { err ->
            Log.w("BondRepo", "loadServersCache() failed", err)
            emptyList()
        }
    }

    /**
     * Decodes only the payload segment as URL-safe Base64 and reads exp in seconds; the signature
     * is not checked. A token with fewer than two parts, a missing or non-positive exp, or any
     * parse error counts as expired. With the 30-second skew, exp = 1000 counts as expired from
     * now = 970 onward.
     */
    private fun isJwtExpired(token: String, skewSeconds: Long = 30L): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return true
            val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val payloadJson = String(payloadBytes, Charsets.UTF_8)
            val exp = JSONObject(payloadJson).optLong("exp", 0L)
            if (exp <= 0L) return true
            val now = System.currentTimeMillis() / 1000L
            now >= exp - skewSeconds
        } catch (e: Exception) {
            Log.w("BondRepo", "isJwtExpired() failed")
            true
        }
    }

    private fun getInstallationId(): String {
        // Use device ID as installation ID
        return getDeviceId()
    }

    /**
     * When ANDROID_ID is missing or blank, builds a name from manufacturer and model with spaces
     * replaced by underscores; for example, "Acme" and "X 1" give "unknown_Acme_X_1". The same
     * value serves as the installation id sent by startSession.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty().ifBlank {
            "unknown_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        }
    }

    /**
     * trim removes only outer whitespace, such as when the model is empty.
     */
    private fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    private fun getDeviceModel(): String {
        return Build.MODEL?.trim().orEmpty().ifBlank { "unknown" }
    }

    /**
     * Falls back to the SDK level as a number string when the release name is blank.
     */
    private fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE?.trim().orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() }
    }

    /**
     * Transports are checked in order, so a network that reports both Wi-Fi and VPN transports is
     * labelled "wifi". No active network, no capabilities, or any thrown error gives "unknown".
     */
    private fun getNetworkType(): String {
        return runCatching {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork ?: return "unknown"
            val capabilities = manager.getNetworkCapabilities(network) ?: return "unknown"
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "unknown"
            }
        }.getOrDefault("unknown")
    }

    /**
     * Android 13 and later need the PackageInfoFlags overload. Any failure returns null, which
     * startSession replaces with "1.0.0" and other callers send as null.
     */
    private fun getAppVersionName(): String? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            }
        }.getOrNull()
    }
}
