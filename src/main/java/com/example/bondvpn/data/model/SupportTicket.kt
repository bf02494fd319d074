package com.example.bondvpn.data.model

/**
 * Names are snake_case like SupportMessage.
 */
data class SupportTicket(
    val id: Int = 0,
    val subject: String = "",
    val category: String = "",
    val status: String = "",
    val updated_at: Long = 0L,
    val unread: Int = 0
)
