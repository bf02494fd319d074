/*
 * Loads a ticket's detail after the user selects it by forwarding every argument to
 * supportScreenLoadDialog, passing true as its last argument.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository

internal suspend fun supportScreenLoadDialogOnSelect(
    repository: BondRepository,
    onUnreadChanged: (Int) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<SupportTicketDetailResponse?>,
    ticketId: Int,
) {
    supportScreenLoadDialog(repository, onUnreadChanged, loading, error, detail, ticketId, true)
}
