package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.model.ReferralPayoutRequest
import com.example.bondvpn.data.model.ReferralPayoutResponse
import com.example.bondvpn.data.storage.TokenStorage
import retrofit2.HttpException

class BondRepository(
    private val tokenStorage: TokenStorage
) {
    @Volatile
    internal var api: ApiService

    suspend fun ensureSessionToken(providedToken: String? = null): String? {
        // A caller's token takes priority. If it has expired it is refreshed, and storage is not
        // consulted.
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
        // A failed session start is logged, then rethrown through asSafeApiException. A missing or
        // blank token is returned as is but never saved.
        session.exceptionOrNull()?.let { throw asSafeApiException(it) }
        val accessToken = session.getOrNull()?.accessToken
        if (!accessToken.isNullOrBlank()) {
            tokenStorage.saveAccessToken(accessToken)
        }
        return accessToken
    }

    private suspend fun <T> supportRead(block: suspend (token: String) -> T): T {
        val token = requireFreshAccessToken()
        return try {
            apiCall("supportRead") { block(token) }
        } catch (e: HttpException) {
            // Only a 401 gets one refresh and one retry. If the refresh yields no token, the
            // original 401 is rethrown, and a failure on the retry propagates.
            if (e.code() == 401) {
                val refreshed = refreshSessionToken() ?: throw e
                apiCall("supportReadRefresh") { block(refreshed) }
            } else throw e
        }
    }

    suspend fun getReferralMoney(): ReferralMoneyState = supportRead { token ->
        api.getReferralMoney(token)
    }

    suspend fun requestReferralPayout(request: ReferralPayoutRequest): ReferralPayoutResponse = run {
        val token = requireFreshAccessToken()
        // Sent with a Bearer prefix, and without the 401 retry that supportRead gives.
        api.requestReferralPayout("Bearer $token", request)
    }

    suspend fun getReferralInfo(): ReferralInfo = supportRead { token ->
        api.getReferralInfo(token)
    }

    companion object {
        private const val TAG = "BondRepo"
    }
}
