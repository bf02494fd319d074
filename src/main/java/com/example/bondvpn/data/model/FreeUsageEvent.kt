/*
 * Records one usage event for a tgId; text fields default to empty strings, and only
 * selectedServerId is nullable.
 */
package com.example.bondvpn.data.model

data class FreeUsageEvent(
    val id: String,
    val tgId: Int,
    val event: String,
    val appVersion: String = "",
    val deviceId: String = "",
    val deviceModel: String = "",
    val androidVersion: String = "",
    val selectedServerId: Int? = null,
    val isVpnConnected: Boolean = false,
    val createdAt: Long
)
