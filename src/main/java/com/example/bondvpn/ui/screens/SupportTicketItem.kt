/*
 * Draws one ticket row in a lazy list and ties its click to an open action. That action gets the
 * shared opened-id, detail, page and error states.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.model.SupportTicketDetailResponse

@Composable
internal fun LazyItemScope.SupportTicketItem(
    items: List<SupportTicket>,
    openedId: MutableState<Int?>,
    detail: MutableState<SupportTicketDetailResponse?>,
    page: MutableState<SupportPage>,
    error: MutableState<String?>,
    index: Int,
) {
    val item = items[index]
    SupportTicketRow(
        ticket = item,
        onClick = remember(item) {
            // The action is remembered per ticket, so recomposition keeps the same object until
            // the ticket at this index changes.
            SupportTicketOpenAction(item, openedId, detail, page, error)
        }
    )
}
