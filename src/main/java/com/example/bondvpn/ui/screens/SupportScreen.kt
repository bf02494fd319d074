/*
 * Shows the in-app support area as one screen with three pages: the ticket list, a form for a new
 * ticket and the message dialog of one ticket. All state lives in remembered MutableState objects
 * in SupportScreen and is handed to the top-level helpers, which read and write it directly. A
 * LaunchedEffect keyed on the page and the opened ticket id triggers the loads, so changing either
 * state is what starts a fetch. Server counts of unread messages are passed back through
 * onUnreadHint after each successful list or dialog load.
 */
package com.example.bondvpn.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.SupportMessage
import com.example.bondvpn.data.model.SupportTicket
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.repository.BondRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Screen background, also used as the text colour inside the unread badge.
 */
private val supportBack = Color(0xFF0B1120)
/**
 * Fill of ticket rows and of support-side message bubbles.
 */
private val supportPanel = Color(0xFF16243B)
/**
 * Fill of the user's own message bubbles.
 */
private val supportMine = Color(0xFF1C304C)
/**
 * Secondary text such as status lines, timestamps and empty-list hints.
 */
private val supportMuted = Color(0xFFB3C1D6)

/**
 * Category keys sent with a new ticket, with their labels.
 */
private val supportCategories = listOf(
    "connection" to "Подключение",
    "payment" to "Оплата",
    "other" to "Другое",
)

/**
 * Formats epoch milliseconds as day.month.year hours:minutes in the default time zone. A new
 * formatter is built on each call, so no formatter state is shared between callers.
 */
private fun supportTime(ms: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU")).format(Date(ms))

/**
 * The server's {"message"} for an HTTP error, else the exception's own message.
 */
internal fun supportFailure(e: Throwable): String {
    // For HTTP errors the error body is read once; any failure while reading falls back to an
    // empty text.
    if (e is HttpException) {
        val raw = runCatching { e.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        // A body that is not a JSON object makes JSONObject throw, which getOrNull turns into
        // null. A JSON object without "message" gives a blank string.
        val message = runCatching { JSONObject(raw).optString("message") }.getOrNull()
        if (!message.isNullOrBlank()) return message
        // Used when no usable message was found; for example, a 503 with an HTML body gives this
        // text ending in "HTTP 503".
        return "Ошибка сервера: HTTP ${e.code()}"
    }
    // Other exceptions use their own message unless it is null or blank, which falls back to the
    // fixed text.
    return e.message?.takeIf { it.isNotBlank() } ?: "Не удалось выполнить запрос"
}

/**
 * Refreshes the ticket list. On success the list is replaced and the unread count is reported; on
 * a non-ok response or an exception only error is set, so the previously shown tickets stay on
 * screen.
 */
internal suspend fun supportScreenLoadTickets(
    repository: BondRepository,
    onUnreadChanged: (Int) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tickets: MutableState<List<SupportTicket>>,
) {
    // The error is cleared before the request so a stale message does not show next to fresh data.
    loading.value = true
    error.value = null
    try {
        val resp = repository.getSupportTickets()
        if (resp.ok) {
            tickets.value = resp.tickets
            onUnreadChanged(resp.unreadMessages)
        } else {
            error.value = "Не удалось загрузить обращения"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown, because the effect that calls this is
        // cancelled whenever the page or ticket changes.
        throw e
    } catch (e: Exception) {
        error.value = supportFailure(e)
    } finally {
        // Runs on success, failure and cancellation alike, so the spinner and the refresh button's
        // disabled state are always released.
        loading.value = false
    }
}

/**
 * Loads one ticket's dialog. Opening a ticket marks its messages read on the server, so the unread
 * count is asked for again afterwards. showLoading is false for the quiet reload after a reply.
 */
internal suspend fun supportScreenLoadDialog(
    repository: BondRepository,
    onUnreadChanged: (Int) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<SupportTicketDetailResponse?>,
    ticketId: Int,
    showLoading: Boolean,
) {
    // The quiet reload leaves loading untouched, so the list spinner and refresh button are not
    // affected by it.
    if (showLoading) loading.value = true
    error.value = null
    try {
        val resp = repository.getSupportTicket(ticketId)
        if (resp.ok) {
            detail.value = resp
            // Asked only after the ticket loaded. If this call throws, the catch below sets error
            // while the loaded dialog stays shown.
            val unread = repository.getSupportUnread()
            if (unread.ok) onUnreadChanged(unread.unreadMessages)
        } else {
            error.value = "Не удалось загрузить обращение"
        }
    } catch (e: CancellationException) {
        // Rethrown so that switching tickets mid-load cancels quietly instead of showing an error.
        throw e
    } catch (e: Exception) {
        error.value = supportFailure(e)
    } finally {
        // Mirrors the guard above so a quiet reload never clears a loading flag that another load
        // set.
        if (showLoading) loading.value = false
    }
}

/**
 * Switches to the dialog page of ticket id; SupportScreen loads it when the page or id changes.
 * Another ticket's messages are dropped first, so they never show under this one.
 */
internal fun supportScreenOpenDialog(
    openedId: MutableState<Int?>,
    detail: MutableState<SupportTicketDetailResponse?>,
    page: MutableState<SupportPage>,
    error: MutableState<String?>,
    id: Int,
) {
    // Reopening the same id keeps its messages visible while they reload; only a different ticket
    // starts empty.
    if (openedId.value != id) detail.value = null
    error.value = null
    openedId.value = id
    // Set after openedId so that both keys of the loading effect already hold the new values.
    page.value = SupportPage.DIALOG
}

/**
 * One clickable list entry: the subject, or "#id" when the subject is blank, then the raw status
 * and last update time. The unread badge appears only when the count is above zero.
 */
@Composable
internal fun SupportTicketRow(ticket: SupportTicket, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = supportPanel
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    ticket.subject.ifBlank { "Обращение #${ticket.id}" },
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "${ticket.status} · ${supportTime(ticket.updated_at)}",
                    color = supportMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (ticket.unread > 0) {
                Surface(shape = RoundedCornerShape(10.dp), color = accent) {
                    Text(
                        ticket.unread.toString(),
                        color = supportBack,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

/**
 * One message aligned right when sender is "user" and left otherwise, capped at 300 dp wide. An
 * attachment is fetched off the main thread and decoded into a bitmap; the placeholder text shows
 * until that succeeds, and stays if the fetch fails, since errors become null.
 */
@Composable
internal fun SupportMessageBubble(message: SupportMessage, ticketId: Int, repository: BondRepository) {
    val mine = message.sender == "user"
    val attachment = message.attachment
    // Keyed on the ticket and attachment id, so the fetch reruns only when the bubble is reused
    // for a different attachment.
    val bitmap by produceState<ImageBitmap?>(null, ticketId, attachment?.id) {
        if (attachment != null) {
            value = runCatching {
                withContext(Dispatchers.IO) { supportMessageBubbleBitmap(repository, ticketId, attachment) }
            }.getOrNull()
        }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (mine) supportMine else supportPanel
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A message with only an attachment shows no empty text line.
                if (message.body.isNotBlank()) {
                    Text(message.body, color = Color.White)
                }
                if (attachment != null) {
                    val image = bitmap
                    if (image != null) {
                        Image(bitmap = image, contentDescription = "Вложение")
                    } else {
                        Text("Изображение", color = supportMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(
                    (if (mine) "Вы" else "Поддержка") + " · " + supportTime(message.created_at),
                    color = supportMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Entry point of the support screen. pinnedTicketId opens that ticket's dialog directly and also
 * makes back leave the screen from the dialog. onUnreadHint receives the server's unread count
 * after each successful load.
 */
@Composable
fun SupportScreen(
    repository: BondRepository,
    pinnedTicketId: Int?,
    onBack: () -> Unit,
    onUnreadHint: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the list; only the pinned-ticket effect or user actions change it.
    val page = remember { mutableStateOf(SupportPage.LIST) }
    val tickets = remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    val openedId = remember { mutableStateOf<Int?>(null) }
    val detail = remember { mutableStateOf<SupportTicketDetailResponse?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Shared by the create and reply buttons; while true both stay disabled.
    val busy = remember { mutableStateOf(false) }
    // Tracked apart from busy so a screenshot upload does not block typing or sending a text
    // reply.
    val sendingAttachment = remember { mutableStateOf(false) }
    // Subject, category, draft and reply are remembered at screen level, so their text survives
    // switching between pages.
    val subject = remember { mutableStateOf("") }
    // Defaults to the first category key, "connection".
    val category = remember { mutableStateOf(supportCategories.first().first) }
    val draft = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    // The picker returns null when the user cancels; that, or no opened ticket, skips the upload.
    // The ticket id is read when the result arrives.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = openedId.value
        if (uri != null && id != null) {
            scope.launch { uploadSupportAttachment(context, uri, repository, id, sendingAttachment, error, detail) }
        }
    }

    // A ticket pinned by a push tap has no list behind it: back leaves the screen.
    val goBack: () -> Unit = {
        if (page.value == SupportPage.LIST || pinnedTicketId != null) {
            onBack()
        } else {
            page.value = SupportPage.LIST
        }
    }
    // System back and the on-screen back button share goBack, so they always agree.
    BackHandler(onBack = goBack)
    // Runs again only when pinnedTicketId changes; with null nothing happens and the screen stays
    // on the list.
    LaunchedEffect(pinnedTicketId) {
        if (pinnedTicketId != null) supportScreenOpenDialog(openedId, detail, page, error, pinnedTicketId)
    }
    // Restarting on either key cancels any load still running for the previous page or ticket. The
    // new-ticket page loads nothing.
    LaunchedEffect(page.value, openedId.value) {
        val id = openedId.value
        when (page.value) {
            SupportPage.LIST -> supportScreenLoadTicketsOnEnter(repository, onUnreadHint, loading, error, tickets)
            SupportPage.DIALOG -> if (id != null) {
                supportScreenLoadDialogOnSelect(repository, onUnreadHint, loading, error, detail, id)
            }
            SupportPage.NEW -> Unit
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(supportBack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = goBack) { Text("Назад") }
            Text(
                when (page.value) {
                    SupportPage.LIST -> "Поддержка"
                    SupportPage.NEW -> "Новое обращение"
                    // Falls back to the generic title while the ticket is still loading or when
                    // its subject is blank.
                    SupportPage.DIALOG -> detail.value?.ticket?.subject?.ifBlank { null } ?: "Обращение"
                },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            if (page.value == SupportPage.LIST) {
                // Launched in the screen's scope rather than the effect, so a page change does not
                // cancel this refresh. Disabled while any load is running.
                TextButton(
                    onClick = {
                        scope.launch { supportScreenLoadTicketsOnRefresh(repository, onUnreadHint, loading, error, tickets) }
                    },
                    enabled = !loading.value
                ) { Text("Обновить") }
            }
        }
        // One error line shared by all pages; opening a ticket, starting a new one or sending
        // clears it.
        error.value?.let { Text(it, color = Color(0xFFFF8A80)) }
        when (page.value) {
            SupportPage.LIST -> {
                Button(
                    onClick = {
                        error.value = null
                        page.value = SupportPage.NEW
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Новое обращение") }
                // The spinner sits above the old list, which stays visible during a reload.
                if (loading.value) CircularProgressIndicator(color = accent)
                val list = tickets.value
                // The empty hint is held back during loading so it does not flash before the first
                // response.
                if (!loading.value && list.isEmpty()) {
                    Text("Обращений пока нет", color = supportMuted)
                }
                // Keyed by ticket id, so rows keep their identity when the refreshed list is
                // reordered.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = list.size,
                        // Maps a lazy-list index to the caller's key for that item. The index must be
                        // within items, or this throws IndexOutOfBoundsException.
                        key = { index -> list[index].id },
                        // Content-type function that gives every item the same null type.
                        contentType = { null },
                    ) { index ->
                        SupportTicketItem(list, openedId, detail, page, error, index)
                    }
                }
            }
            SupportPage.NEW -> {
                OutlinedTextField(
                    value = subject.value,
                    onValueChange = { subject.value = it },
                    label = { Text("Тема") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // One chip per category; picking one stores its key, not its label.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    supportCategories.forEach { (key, label) ->
                        FilterChip(
                            selected = category.value == key,
                            onClick = { category.value = key },
                            label = { Text(label) }
                        )
                    }
                }
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    label = { Text("Опиши проблему") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth()
                )
                // busy is set before the coroutine starts, so a second tap cannot launch a
                // duplicate ticket.
                Button(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            supportCreateTicket(repository, subject, category, draft, error, openedId, detail, page, busy)
                        }
                    },
                    // An empty text is refused: the button stays off until there is something to send.
                    enabled = !busy.value && draft.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Отправить") }
            }
            SupportPage.DIALOG -> {
                val current = detail.value
                // With no detail yet, the spinner shows only for a visible load; the weighted
                // empty Box keeps the reply field pinned to the bottom.
                if (current == null) {
                    if (loading.value) CircularProgressIndicator(color = accent)
                    Box(Modifier.weight(1f))
                } else {
                    val messages = current.messages
                    // Message bubbles are keyed by message id, so already-shown bubbles and their
                    // loaded images are kept when the dialog reloads.
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = messages.size,
                            // Maps a lazy-list index to the caller's key for that item.
                            key = { index -> messages[index].id },
                            // Content-type function that gives every item the same null type.
                            contentType = { null },
                        ) { index ->
                            SupportMessageItem(messages, current, repository, index)
                        }
                    }
                }
                OutlinedTextField(
                    value = reply.value,
                    onValueChange = { reply.value = it },
                    label = { Text("Сообщение") },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Limits the picker to image MIME types; disabled while an upload runs or no
                    // ticket is open.
                    TextButton(
                        onClick = { pickImage.launch("image/*") },
                        enabled = openedId.value != null && !sendingAttachment.value
                    ) { Text(if (sendingAttachment.value) "Отправка…" else "Скриншот") }
                    // Sending needs an opened ticket id; without one the click does nothing, and
                    // busy blocks repeated sends until it is cleared.
                    Button(
                        onClick = {
                            val id = openedId.value ?: return@Button
                            busy.value = true
                            error.value = null
                            scope.launch {
                                sendSupportReply(repository, id, reply, onUnreadHint, loading, error, detail, busy)
                            }
                        },
                        enabled = !busy.value && reply.value.isNotBlank(),
                        modifier = Modifier.weight(1f)
                    ) { Text("Отправить") }
                }
            }
        }
    }
}
