package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.bondvpn.data.model.SupportMessage
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository

private class SupportMessageItem(
    private val items: List<SupportMessage>,
    private val current: SupportTicketDetailResponse,
    private val repository: BondRepository
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        SupportMessageBubble(
            message = items[index],
            ticketId = current.ticket?.id ?: 0,
            repository = repository
        )
    }
}
