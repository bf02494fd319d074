/*
 * Two boolean restriction flags, full and payout; both default to false.
 */
package com.example.bondvpn.data.model

data class ReferralManualRestrictions(
    val full: Boolean = false,
    val payout: Boolean = false,
)
