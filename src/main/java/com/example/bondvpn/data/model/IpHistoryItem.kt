/*
 * One recorded IP entry with network and device details; createdAt is the only field that may be
 * null.
 */
package com.example.bondvpn.data.model

data class IpHistoryItem(
    val id: Int,
    val createdAt: Long?,
    val ip: String,
    val country: String,
    val city: String,
    val provider: String,
    val asn: String,
    val networkType: String,
    val deviceName: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String
)
