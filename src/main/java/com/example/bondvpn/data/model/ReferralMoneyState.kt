/*
 * Bundles settings, restrictions, balance, entries and payouts into one referral money state; each
 * part defaults to a default instance or an empty list, and ok to false.
 */
package com.example.bondvpn.data.model

data class ReferralMoneyState(
    val ok: Boolean = false,
    val settings: ReferralMoneySettings = ReferralMoneySettings(),
    val restrictions: ReferralManualRestrictions = ReferralManualRestrictions(),
    val balance: ReferralMoneyBalance = ReferralMoneyBalance(),
    val entries: List<ReferralMoneyEntry> = emptyList(),
    val payouts: List<ReferralMoneyPayout> = emptyList()
)
