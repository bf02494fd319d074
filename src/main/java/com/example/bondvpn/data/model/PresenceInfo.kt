/*
 * Immutable snapshot of a user's latest network location, connection and device details.
 */
package com.example.bondvpn.data.model

/**
 * Only lastSeenAt is nullable; every text field requires a value.
 */
data class PresenceInfo(
    val lastSeenAt: Long?,
    val currentIp: String,
    val currentCountry: String,
    val currentCity: String,
    val currentProvider: String,
    val currentAsn: String,
    val currentNetworkType: String,
    val currentDeviceName: String,
    val currentDeviceModel: String,
    val currentAndroidVersion: String,
    val currentAppVersion: String
)
