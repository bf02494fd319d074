/*
 * Pairs an ok flag with an optional SupportMessage that defaults to null.
 */
package com.example.bondvpn.data.model

data class SupportReplyResponse(
    val ok: Boolean = false,
    val message: SupportMessage? = null
)
