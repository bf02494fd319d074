/*
 * Groups referral money flags with their amounts; by default every feature is off, with a
 * 30000-kopek minimum withdrawal, seven review days and manual payout mode.
 */
package com.example.bondvpn.data.model

data class ReferralMoneySettings(
    val enabled: Boolean = false,
    val connectionEnabled: Boolean = false,
    val connectionKopeks: Long = 0L,
    val premiumEnabled: Boolean = false,
    val premiumBps: Int = 0,
    val withdrawalsEnabled: Boolean = false,
    val minWithdrawKopeks: Long = 30000L,
    val reviewDays: Int = 7,
    val phoneVerificationEnabled: Boolean = false,
    val payoutMode: String = "manual"
)
