/*
 * Loads the ticket list when the support screen is entered, forwarding every argument unchanged to
 * supportScreenLoadTickets, exactly as the refresh variant does.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.repository.BondRepository

internal suspend fun supportScreenLoadTicketsOnEnter(
    repository: BondRepository,
    onUnreadChanged: (Int) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tickets: MutableState<List<SupportTicket>>,
) {
    supportScreenLoadTickets(repository, onUnreadChanged, loading, error, tickets)
}
