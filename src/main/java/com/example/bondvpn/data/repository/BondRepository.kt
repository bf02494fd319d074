package com.example.bondvpn.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.AuthRequest
import com.example.bondvpn.data.model.AuthResponse
import com.example.bondvpn.data.model.SessionStartRequest
import com.example.bondvpn.data.model.SessionStartResponse
import com.example.bondvpn.data.storage.TokenStorage
import com.google.gson.Gson

class BondRepository(
    private val appContext: Context,
    private val tokenStorage: TokenStorage,
    private val useFakeApi: Boolean = false
) {
    companion object {
        private const val TAG = "BondRepo"

        private const val API_RETRY_ATTEMPTS = 2
        private const val API_RETRY_DELAY_MS = 350L

        private const val SERVER_CACHE_PREFS = "bondvpn_server_cache"
        private const val SERVER_CACHE_UPDATED_AT = "servers_updated_at"
        private const val SERVER_CACHE_JSON = "servers_json"
        /**
         * 24 * 60 * 60 * 1000 = 86 400 000 ms.
         */
        private const val SERVER_CACHE_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24 часа

        private const val USER_NETWORK_ERROR = "Нет подключения к интернету"

        private const val LEGACY_FREE_SERVER_ID = 999
    }

    // Клиент хранится в поле и пересоздаётся через resetNetworkStack().
    @Volatile
    var api: ApiService = ApiFactory.create()

    private val gson: Gson by lazy { Gson() }
    private val serverCachePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(SERVER_CACHE_PREFS, Context.MODE_PRIVATE)
    }

    // -------------------- stateful getters/setters --------------------

    suspend fun getImportedToken(): String? = tokenStorage.getImportedToken()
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
    suspend fun clearAll() { tokenStorage.clearAll() }

    /**
     * Полностью выбрасывает пул соединений и HTTP-стек.
     */
    fun resetNetworkStack(reason: String = "manual") {
        Log.w(TAG, "resetNetworkStack(): $reason")
        ApiFactory.evictConnections()
        // Connections are evicted first, then the field gets a new client; api is @Volatile so
        // other threads read the replacement.
        api = ApiFactory.recreate()
    }

    // -------------------- core API calls --------------------

    /**
     * Запускает анонимную сессию (installation_id) на сервере.
     * Непустой access_token из ответа сразу сохраняется в tokenStorage.
     */
    suspend fun startSession(): SessionStartResponse = apiCall("startSession") {
        // A null app version name is sent as "1.0.0".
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
     * Returns null when the server sends no access token; a blank token is returned but not saved.
     */
    suspend fun refreshSessionToken(): String? = startSession().accessToken.also {
        if (!it.isNullOrBlank()) tokenStorage.saveAccessToken(it)
    }

    suspend fun requireFreshAccessToken(): String {
        val saved = tokenStorage.getAccessToken()
        // A blank saved token counts as missing; a non-blank one is reused only while isJwtExpired
        // reports it as valid, otherwise a new session is started.
        if (!saved.isNullOrBlank() && !isJwtExpired(saved)) return saved
        if (!saved.isNullOrBlank()) Log.w(TAG, "Saved JWT expired, refreshing session")
        // Only a null token from the new session throws here, so this method never returns null,
        // though a blank token can pass through.
        return refreshSessionToken() ?: throw IllegalStateException("Не удалось создать сессию")
    }

    suspend fun authenticate(token: String): AuthResponse = apiCall("authenticate") {
        // The imported token is stored only when the server answers with a non-blank access token,
        // so a rejected token is never kept and both tokens are saved together.
        api.auth(AuthRequest(token)).also { response -> if (!response.accessToken.isNullOrBlank()) { tokenStorage.saveImportedToken(token); tokenStorage.saveAccessToken(response.accessToken) } }
    }

}
