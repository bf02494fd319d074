package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.ServerSelectRequest
import com.example.bondvpn.data.model.ServerSelectResponse

class BondRepository {

    /**
     * Volatile so a reassigned api is seen by coroutines on other threads.
     */
    @Volatile
    private var api: ApiService

    // Tries the new free-servers endpoint first and falls back to the legacy single-server one.
    suspend fun loadFreeServersWithFallback(): List<ServerItem> {
        val newEndpointResult = runCatching {
            apiCall("loadFreeServers") { api.getFreeServers() }
        }

        newEndpointResult.exceptionOrNull()?.let { error ->
            Log.e(TAG, "loadFreeServersWithFallback() new endpoint failed", error)
        }

        val newEndpointError = newEndpointResult.exceptionOrNull()

        if (newEndpointError == null) {
            // A null body becomes an empty list; a server is kept if it is free or has a positive
            // id.
            val servers = newEndpointResult.getOrNull().orEmpty()
                .filter { server ->
                    server.isActuallyFree() || server.id > 0
                }

            if (servers.isNotEmpty()) {
                Log.d(TAG, "loadFreeServersWithFallback() new endpoint servers=${servers.size}")
                return servers
            }
        } else if (newEndpointError.isNetworkLike()) {
            // A network-like failure is rethrown at once, so the legacy endpoint is tried only
            // after a non-network error or an empty result.
            throw newEndpointError.asSafeApiException()
        }

        val legacyResult = runCatching {
            apiCall("loadFreeServerLegacy") { api.getFreeServer() }
        }

        legacyResult.exceptionOrNull()?.let { error ->
            Log.e(TAG, "loadFreeServersWithFallback() legacy endpoint failed", error)
        }

        val legacyError = legacyResult.exceptionOrNull()

        if (legacyError != null) {
            if (legacyError.isNetworkLike()) {
                throw legacyError.asSafeApiException()
            }

            // Non-network legacy errors are swallowed, so the caller gets an empty list instead of
            // an exception.
            return emptyList()
        }

        // The legacy endpoint yields one server; null becomes an empty list.
        return legacyResult.getOrNull()
            ?.let { server ->
                listOf(server)
            }
            .orEmpty()
    }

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

    companion object {
        private const val TAG = "BondRepo"
    }
}
