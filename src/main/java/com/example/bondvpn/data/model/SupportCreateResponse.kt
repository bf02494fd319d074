/*
 * Pairs an ok flag with a SupportTicket; they default to false and null.
 */
package com.example.bondvpn.data.model

data class SupportCreateResponse(
    val ok: Boolean = false,
    val ticket: SupportTicket? = null
)
