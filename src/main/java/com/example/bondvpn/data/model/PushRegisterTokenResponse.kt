/*
 * Push token registration result; identityType and deviceId are optional and default to null.
 */
package com.example.bondvpn.data.model

data class PushRegisterTokenResponse(
    val ok: Boolean,
    val userId: Int,
    val tokensForUser: Int,
    val identityType: String? = null,
    val deviceId: String? = null
)
