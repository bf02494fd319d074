/*
 * Sends a trimmed reply on ticket id, then reloads its dialog; failures go to error, and busy is
 * cleared on every exit path.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository
import java.util.concurrent.CancellationException

suspend fun sendSupportReply(
  repository: BondRepository,
  id: Int,
  reply: MutableState<String>,
  onUnreadChanged: (Int) -> Unit,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  detail: MutableState<SupportTicketDetailResponse?>,
  busy: MutableState<Boolean>,
) {
  try {
    val r = repository.sendSupportMessage(id, reply.value.trim())
    if (!r.ok) {
      error.value = "Не удалось отправить сообщение"
      return
    }
    // The draft is cleared only after the server accepts it, so a rejected send keeps the text for
    // a retry.
    reply.value = ""
    supportScreenLoadDialog(repository, onUnreadChanged, loading, error, detail, id, false)
  } catch (e: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of being shown as an error.
    throw e
  } catch (e: Exception) {
    error.value = supportFailure(e)
  } finally {
    busy.value = false
  }
}
