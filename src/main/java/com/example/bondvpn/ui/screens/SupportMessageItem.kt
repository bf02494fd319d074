/*
 * Draws one support message in a lazy list, chosen by its index, and passes the bubble the ticket
 * id from the loaded detail.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.bondvpn.data.model.SupportMessage
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository

@Composable
internal fun LazyItemScope.SupportMessageItem(
    items: List<SupportMessage>,
    current: SupportTicketDetailResponse,
    repository: BondRepository,
    index: Int,
) {
    // If the detail has no ticket, the id falls back to 0.
    SupportMessageBubble(
        message = items[index],
        ticketId = current.ticket?.id ?: 0,
        repository = repository
    )
}
