/*
 * Wraps a payout reply, where ok defaults to false and payout to null.
 */
package com.example.bondvpn.data.model

data class ReferralPayoutResponse(
    val ok: Boolean = false,
    val payout: ReferralMoneyPayout? = null
)
