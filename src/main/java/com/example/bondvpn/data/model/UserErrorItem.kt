/*
 * Holds one user error entry as an immutable value, with server, location, device and app details
 * alongside the error.
 */
package com.example.bondvpn.data.model

/**
 * Only createdAt and serverId may be null.
 */
data class UserErrorItem(
    val id: Int,
    val createdAt: Long?,
    val errorGroup: String,
    val errorCode: String,
    val errorMessage: String,
    val serverId: Int?,
    val ip: String,
    val country: String,
    val city: String,
    val provider: String,
    val deviceName: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String,
    val detailsJson: String,
)
