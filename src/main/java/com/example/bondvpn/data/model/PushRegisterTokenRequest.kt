/*
 * Push token registration payload; only token is required, platform defaults to "android" and the
 * rest to null.
 */
package com.example.bondvpn.data.model

data class PushRegisterTokenRequest(
    val token: String,
    val platform: String = "android",
    val deviceModel: String? = null,
    val appVersion: String? = null,
    val deviceId: String? = null
)
