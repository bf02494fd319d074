/*
 * Submits the ticket form to the repository; only a response with ok set and a ticket id above
 * zero clears subject and draft and opens the new ticket, otherwise an error message is stored.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository
import java.util.concurrent.CancellationException

internal suspend fun supportCreateTicket(
    repository: BondRepository,
    subject: MutableState<String>,
    category: MutableState<String>,
    draft: MutableState<String>,
    error: MutableState<String?>,
    openedId: MutableState<Int?>,
    detail: MutableState<SupportTicketDetailResponse?>,
    page: MutableState<SupportPage>,
    busy: MutableState<Boolean>,
) {
    try {
        val resp = repository.createSupportTicket(
            subject.value.trim(),
            category.value,
            draft.value.trim(),
        )
        val id = resp.ticket?.id ?: 0
        if (resp.ok && id > 0) {
            subject.value = ""
            draft.value = ""
            supportScreenOpenDialog(openedId, detail, page, error, id)
        } else {
            error.value = "Не удалось создать обращение"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the calling coroutine stops
        // normally.
        throw e
    } catch (e: Exception) {
        error.value = supportFailure(e)
    } finally {
        // Cleared on every outcome, including cancellation, so the form never stays busy.
        busy.value = false
    }
}
