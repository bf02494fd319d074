/*
 * One message tied to a ticket by ticket_id; sender defaults to "user", numbers to zero,
 * attachment to null.
 */
package com.example.bondvpn.data.model

data class SupportMessage(
    val id: Int = 0,
    val ticket_id: Int = 0,
    val sender: String = "user",
    val body: String = "",
    val created_at: Long = 0L,
    val attachment: SupportAttachment? = null
)
