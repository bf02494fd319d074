package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.ConfigResponse

class BondRepository {

    companion object {
        private const val TAG = "BondRepo"
    }

    @Volatile
    private var api: ApiService = ApiClient.api

    suspend fun loadConfig(serverId: Int, isFree: Boolean, accessToken: String): ConfigResponse {
        // Free servers and serverId 999 never need a token, so they skip ensureSessionToken.
        if (isFree || serverId == 999) {
            Log.d(TAG, "loadConfig() using free flow serverId=$serverId")
            return loadFreeConfigForServer(serverId)
        }

        // A null token ends the call with IllegalStateException.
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

        // A paid request the backend rejects as a free-flow server is retried without the token;
        // any other failure is rethrown unchanged.
        return result.getOrElse { throwable ->
            if (isFreeFlowServerError(throwable)) {
                Log.w(TAG, "loadConfig() backend says serverId=$serverId is free, retry through free flow")
                loadFreeConfigForServer(serverId)
            } else {
                throw throwable
            }
        }
    }

    suspend fun loadFreeConfig(): ConfigResponse {
        return apiCall("loadFreeConfig") {
            api.getFreeConfig()
        }
    }

    suspend fun loadFreeConfigForServer(serverId: Int): ConfigResponse {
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

        // Network-like failures are rethrown wrapped, so an offline device gets an error instead
        // of a legacy config; other failures fall back to the generic free config, which ignores
        // serverId.
        return result.getOrElse { throwable ->
            if (isNetworkLike(throwable)) {
                throw asSafeApiException(throwable)
            }

            val backendMessage = extractBackendErrorMessage(throwable)

            Log.w(
                TAG,
                "loadFreeConfigForServer() fallback to legacy free config serverId=$serverId, error=${backendMessage ?: throwable.message}"
            )

            // A failure here propagates to the caller; there is no further fallback.
            apiCall("loadFreeConfigForServerLegacyFallback") {
                api.getFreeConfig()
            }
        }
    }

}
