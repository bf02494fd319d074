/*
 * Carries an event name plus device, app and connection details; every field except event may be
 * null.
 */
package com.example.bondvpn.data.model

data class FreePingRequest(
    val event: String,
    val appVersion: String? = null,
    val deviceId: String? = null,
    val deviceModel: String? = null,
    val androidVersion: String? = null,
    val selectedServerId: Int? = null,
    val isVpnConnected: Boolean? = null,
    val networkType: String? = null
)
