/*
 * Reloads the ticket list on refresh through supportScreenLoadTickets with unchanged arguments, so
 * refresh and screen entry share the same loading, error and unread-count handling.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.repository.BondRepository

internal suspend fun supportScreenLoadTicketsOnRefresh(
    repository: BondRepository,
    onUnreadChanged: (Int) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tickets: MutableState<List<SupportTicket>>,
) {
    supportScreenLoadTickets(repository, onUnreadChanged, loading, error, tickets)
}
