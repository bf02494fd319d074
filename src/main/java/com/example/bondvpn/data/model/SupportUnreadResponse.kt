package com.example.bondvpn.data.model

data class SupportUnreadResponse(
    val ok: Boolean = false,
    val unreadMessages: Int = 0
)
