package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.model.SupportTicketDetailResponse

private class SupportTicketItem(
    private val items: List<SupportTicket>,
    private val openedId: MutableState<Int?>,
    private val detail: MutableState<SupportTicketDetailResponse?>,
    private val page: MutableState<Int>,
    private val error: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, the list the lazy list counts.
        val item = items[index]
        SupportTicketRow(
            ticket = item,
            onClick = remember(item) {
                ticketOpenAction(item, openedId, detail, page, error)
            }
        )
    }
}
