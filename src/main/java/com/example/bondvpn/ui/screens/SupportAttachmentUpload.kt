/*
 * Checks a picked image's media type and size, uploads it to a support ticket on the IO
 * dispatcher, and then reloads that ticket's detail. Progress and error text go back to the caller
 * through the MutableState holders it passes in.
 */
package com.example.bondvpn.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadSupportAttachment(
    context: Context,
    uri: Uri,
    repository: BondRepository,
    detailId: Int,
    sendingAttachment: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<SupportTicketDetailResponse?>
) {
    // The sending flag goes up and any old error is cleared before work starts; the finally block
    // lowers the flag on every exit path.
    sendingAttachment.value = true
    error.value = null
    try {
        val mediaType = context.contentResolver.getType(uri).orEmpty()
        // An unknown type becomes an empty string through orEmpty and fails this check. require
        // throws IllegalArgumentException, which the generic catch turns into error text.
        require(mediaType in listOf("image/png", "image/jpeg", "image/webp")) { "Выбери PNG, JPG или WebP" }
        val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(context, uri) }
        // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, checked only after the whole file has
        // been read.
        require(bytes.size <= 3 * 1024 * 1024) { "Скриншот должен быть не больше 3 МБ" }
        val sent = withContext(Dispatchers.IO) {
            repository.uploadSupportAttachmentForMobile(detailId, bytes, mediaType)
        }
        // The detail is reloaded so the new attachment shows up in the ticket.
        if (sent) {
            detail.value = repository.getSupportTicket(detailId)
        } else {
            error.value = "Не удалось отправить изображение"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops and the cancel is not shown as an
        // error.
        throw e
    } catch (e: Exception) {
        error.value = supportFailure(e)
    } finally {
        sendingAttachment.value = false
    }
}
