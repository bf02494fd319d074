package com.example.bondvpn.data.model

data class SupportTicketDetailResponse(
    val ok: Boolean = false,
    val ticket: SupportTicket? = null,
    val messages: List<SupportMessage> = emptyList()
)
