package com.example.bondvpn.data.model

data class SupportTicketsResponse(
    val ok: Boolean = false,
    val tickets: List<SupportTicket> = emptyList(),
    val unreadMessages: Int = 0
)
