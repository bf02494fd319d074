/*
 * One referral money record: a Long kopek amount, with kind and status kept as plain strings.
 */
package com.example.bondvpn.data.model

data class ReferralMoneyEntry(
    val id: Long = 0L,
    val kind: String = "",
    val amountKopeks: Long = 0L,
    val status: String = "",
    val createdAt: Long = 0L,
    val eligibleAt: Long = 0L,
    val invitedId: Long = 0L,
    val note: String? = null,
)
