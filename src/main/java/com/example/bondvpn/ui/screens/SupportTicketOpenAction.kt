/*
 * Packages the opening of one ticket as a no-argument function object, so a list row can take it
 * as its click callback.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.model.SupportTicketDetailResponse

internal class SupportTicketOpenAction(
    private val ticket: SupportTicket,
    private val openedId: MutableState<Int?>,
    private val detail: MutableState<SupportTicketDetailResponse?>,
    private val page: MutableState<SupportPage>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Opens the ticket captured at construction, using the shared dialog, page and error state
     * held by this object.
     */
    override fun invoke() {
        supportScreenOpenDialog(openedId, detail, page, error, ticket.id)
    }
}
