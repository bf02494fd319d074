/*
 * Bundles a user's subscription, plan, server choice, client identifiers, stats, optional presence
 * and activity histories into one profile response.
 */
package com.example.bondvpn.data.model

/**
 * The four history lists default to empty when a constructor call omits them.
 */
data class ProfileDetailsResponse(
    val userId: Int,
    val userName: String,
    val subscriptionActive: Boolean,
    val expiresAt: String?,
    val planName: String,
    val planKey: String,
    val selectedServerId: Int?,
    val xuiClientEmail: String?,
    val xuiClientUuid: String?,
    val stats: ProfileStatsInfo,
    val presence: PresenceInfo?,
    val ipHistory: List<IpHistoryItem> = emptyList(),
    val vpnSessions: List<UserVpnSessionItem> = emptyList(),
    val errors: List<UserErrorItem> = emptyList(),
    val events: List<UserEventItem> = emptyList()
)
