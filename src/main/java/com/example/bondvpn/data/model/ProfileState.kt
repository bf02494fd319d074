/*
 * Holds a user's profile, subscription and selected-server data; every field has a default, so
 * ProfileState() is an empty profile with null ids and blank strings.
 */
package com.example.bondvpn.data.model

data class ProfileState(
    val userId: Int? = null,
    val userName: String = "",
    val subscriptionActive: Boolean = false,
    val expiresAt: String? = null,
    val planName: String = "",
    val planKey: String = "",
    val selectedServerId: Int? = null,
    val xuiClientEmail: String? = null,
    val xuiClientUuid: String? = null
)
