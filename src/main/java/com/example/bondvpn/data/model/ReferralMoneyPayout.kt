/*
 * Describes one referral payout record; every field has a default, and note stays null when
 * absent.
 */
package com.example.bondvpn.data.model

data class ReferralMoneyPayout(
    val id: Long = 0L,
    val amountKopeks: Long = 0L,
    val status: String = "",
    val createdAt: Long = 0L,
    val paidAt: Long = 0L,
    val bank: String = "",
    val note: String? = null
)
