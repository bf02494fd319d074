package com.example.bondvpn.data.model

/**
 * One row in the user's referral list. `status` is kept as the raw string
 * the backend sends; a new entry defaults to "waiting_connection".
 * `rewardDays` is the number of days granted for this specific entry.
 */
data class ReferralEntry(
    val id: Int = 0,
    val invitedUserId: Int = 0,
    val status: String = "waiting_connection",
    val createdAt: Long = 0L,
    val rewardDays: Int = 0,
)
