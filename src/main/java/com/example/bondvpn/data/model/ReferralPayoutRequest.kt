/*
 * None of the payout request fields has a default, so callers must supply each one.
 */
package com.example.bondvpn.data.model

data class ReferralPayoutRequest(
    val amountKopeks: Int,
    val bank: String,
    val phone: String,
    val requestId: String
)
