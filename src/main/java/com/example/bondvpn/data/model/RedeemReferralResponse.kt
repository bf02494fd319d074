/*
 * Referral redemption result; ok defaults to false and status to an empty string.
 */
package com.example.bondvpn.data.model

data class RedeemReferralResponse(
    val ok: Boolean = false,
    val status: String = ""
)
