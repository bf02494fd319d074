package com.example.bondvpn.data.model

/**
 * Dashboard payload for the user's personal referral info.
 *
 *  - `myInvitation`    — the invitation this user signed up with, if any.
 *  - `pending` / `approved` / `awardedDays` — status rollups.
 *  - `items`           — referral list with per-entry status + days.
 */
data class ReferralInfo(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val bonusDays: Int = 0,
    val code: String = "",
    val myInvitation: String? = null,
    val invitedTotal: Int = 0,
    val pending: Int = 0,
    val approved: Int = 0,
    val awardedDays: Int = 0,
    val items: List<ReferralEntry> = emptyList(),
)
