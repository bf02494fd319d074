/*
 * Authentication reply in which every field is nullable, so any may be absent.
 */
package com.example.bondvpn.data.model

data class AuthResponse(
    val accessToken: String?,
    val active: Boolean?,
    val expiresAt: String?,
    val message: String?
)
