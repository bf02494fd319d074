package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.FreePingRequest
import com.example.bondvpn.data.model.FreePingResponse

internal suspend fun BondRepository.pingFreeWithToken(
    accessToken: String?,
    request: FreePingRequest
): FreePingResponse {
    // A null, empty or whitespace-only token such as "  " sends a null header, so the ping goes
    // out unauthenticated.
    return if (accessToken.isNullOrBlank()) {
        api.pingFree(null, request)
    } else {
        val bearer = "Bearer $accessToken"
        api.pingFree(bearer, request)
    }
}
