/*
 * Referral money totals in seven buckets, each a Long count of kopeks, defaulting to zero.
 */
package com.example.bondvpn.data.model

data class ReferralMoneyBalance(
    val holdingKopeks: Long = 0L,
    val frozenKopeks: Long = 0L,
    val availableKopeks: Long = 0L,
    val debtKopeks: Long = 0L,
    val reservedKopeks: Long = 0L,
    val paidKopeks: Long = 0L,
    val earnedKopeks: Long = 0L,
)
