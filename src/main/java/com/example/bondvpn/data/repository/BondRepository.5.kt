package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.FreeMeResponse
import com.example.bondvpn.data.model.FreePingRequest
import com.example.bondvpn.data.model.FreePingResponse
import com.example.bondvpn.data.model.PushRegisterTokenRequest
import com.example.bondvpn.data.model.PushRegisterTokenResponse
import com.example.bondvpn.data.storage.TokenStorage

class BondRepository(
    private val tokenStorage: TokenStorage
) {
    @Volatile
    private lateinit var api: ApiService

    companion object {
        private const val TAG = "BondRepo"
        private const val TAG_PUSH = "BondPush"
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
        // An explicit accessToken overrides the stored one.
        val token = accessToken ?: tokenStorage.getAccessToken()
        // Null device fields fall back to local lookups, but selectedServerId and isVpnConnected
        // stay null, and networkType is always read fresh.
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
        return apiCall("pingFree") {
            api.pingFree("Bearer $token", request)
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
        // Only whether a session token exists is logged, never its value.
        Log.d(TAG_PUSH, "registerPushToken() start accessTokenPresent=${!sessionToken.isNullOrBlank()}")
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
        // The result is the server's ok flag.
        return response.ok
    }

    suspend fun syncCurrentPushToken(): Boolean {
        // Without an FCM token this returns false and makes no network call.
        val token = getCurrentFcmToken() ?: return false
        return registerPushToken(token)
    }

}
