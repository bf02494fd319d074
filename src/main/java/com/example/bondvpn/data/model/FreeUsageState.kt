/*
 * Holds one connection-status snapshot with device details, keyed by tgId, compared by value as a
 * data class.
 */
package com.example.bondvpn.data.model

/**
 * Unset timestamps and selected server stay null rather than zero.
 */
data class FreeUsageState(
    val tgId: Int,
    val isConnected: Boolean = false,
    val connectedAt: Long? = null,
    val disconnectedAt: Long? = null,
    val lastHeartbeatAt: Long? = null,
    val lastEventAt: Long? = null,
    val appVersion: String = "",
    val deviceId: String = "",
    val deviceModel: String = "",
    val androidVersion: String = "",
    val selectedServerId: Int? = null,
    val sessionsCount: Int = 0
)
