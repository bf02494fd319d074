/*
 * Immutable record of one VPN session, bundling server, timing, traffic, ping, failure and
 * location data, with equality generated from all fields.
 */
package com.example.bondvpn.data.model

/**
 * Only serverId, the two timestamps and the ping fields may be null.
 */
data class UserVpnSessionItem(
    val id: Int,
    val serverId: Int?,
    val serverName: String,
    val isFree: Boolean,
    val startedAt: Long?,
    val endedAt: Long?,
    val durationSec: Int,
    val connectSuccess: Boolean,
    val bytesUp: Long,
    val bytesDown: Long,
    val connectPingMs: Int?,
    val avgPingMs: Int?,
    val disconnectReason: String,
    val failStage: String,
    val failMessage: String,
    val ip: String,
    val country: String,
    val city: String,
    val provider: String
)
