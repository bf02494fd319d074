/*
 * Carries ids, tokens and an expiry in seconds alongside ok, message and error; anything not
 * supplied defaults to false or null.
 */
package com.example.bondvpn.data.model

data class SessionStartResponse(
    val ok: Boolean = false,
    val userId: Int? = null,
    val installationId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresInSec: Long? = null,
    val message: String? = null,
    val error: String? = null
)
