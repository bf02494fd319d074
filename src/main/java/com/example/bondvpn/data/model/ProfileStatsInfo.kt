/*
 * Carries connection statistics: a connected flag, a count and two nullable Long timestamps.
 */
package com.example.bondvpn.data.model

data class ProfileStatsInfo(
    val everConnected: Boolean,
    val connectionsCount: Int,
    val firstConnectedAt: Long?,
    val lastConnectedAt: Long?
)
