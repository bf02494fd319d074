/*
 * Renders the referral screen, which covers program status, the user's invite code, earnings,
 * withdrawals, recent entries and invited users, plus a dialog for entering a friend's code.
 * ReferralScreen creates every mutable state and hands the same state objects, often under other
 * parameter names, to the list item functions and the dialog, so an edit in one place shows
 * everywhere that state is read. loadReferral fills the info and money states from BondRepository
 * at start and on each refresh. One boolean, joiningCode, is the busy flag passed to loading, code
 * redemption and withdrawal, and every action button checks it before enabling. Failed calls are
 * turned into short user-facing text by referralErrorText.
 */
package com.example.bondvpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.bondvpn.R
import com.example.bondvpn.data.model.ReferralEntry
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyEntry
import com.example.bondvpn.data.model.ReferralMoneyPayout
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.repository.BondRepository
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * These colours are private to this file and shared by all its items; accent is internal because
 * ComposableSingletons uses it too.
 */
private val back = Color(0xFF0B1120)
private val panel = Color(0xFF16243B)
internal val accent = Color(0xFF79AFFF)
private val muted = Color(0xFFB3C1D6)
/**
 * Last entry of sbpBankChoices; when it is the chosen bank, WithdrawalItem shows a free-text field
 * and sends that trimmed text as the payout bank instead of this label.
 */
private const val OTHER_SBP_BANK = "Другой банк"

/**
 * Display order of the bank dropdown in WithdrawalItem; the chosen label itself becomes the payout
 * bank name.
 */
private val sbpBankChoices = listOf(
    "Сбербанк",
    "Т-Банк",
    "ВТБ",
    "Альфа-Банк",
    "Газпромбанк",
    "Озон Банк",
    "Яндекс Банк",
    "Совкомбанк",
    "Россельхозбанк",
    "ПСБ",
    "МТС Банк",
    "Банк ДОМ.РФ",
    "Московский Кредитный Банк",
    "Банк Санкт-Петербург",
    "Уралсиб",
    "Ак Барс Банк",
    "Райффайзенбанк",
    "ОТП Банк",
    "УБРиР",
    "Банк Синара",
    "Ренессанс Банк",
    "Русский Стандарт",
    "Авангард",
    OTHER_SBP_BANK
)

/**
 * Maps a server state key to Russian text and is used both for the user's own invitation and for
 * each invited user's status; any unknown key, including an empty one, shows as a dash.
 */
private fun stateName(state: String): String = when (state) {
    "waiting_connection" -> "Ждёт первого подключения"
    "pending" -> "Ожидает подтверждения"
    "approved" -> "Награда начислена"
    "rejected" -> "Отклонено"
    else -> "—"
}

/**
 * Builds the message for a failed request: for HTTP errors it prefers a text field from the JSON
 * error body, then a fixed conflict text for 409, then the bare status code; for other errors it
 * uses the exception message or a generic fallback.
 */
internal fun referralErrorText(error: Throwable): String {
    if (error is HttpException) {
        // Any failure while reading the body yields empty text, which then fails JSON parsing and
        // leaves parsed null.
        val raw = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        val parsed = runCatching {
            val json = JSONObject(raw)
            // Keys are tried in this order and the first non-blank value wins, so a body
            // {"error":"x","message":"y"} returns "y".
            listOf("message", "error", "reason", "code").firstNotNullOfOrNull { key ->
                json.optString(key).takeIf { it.isNotBlank() }
            }
        }.getOrNull()

        // Server text is cut to 220 characters so a long body cannot flood the UI.
        if (!parsed.isNullOrBlank()) return parsed.take(220)
        // Only reached when the body gave no usable text; for example a 500 with an HTML body
        // falls through to "Ошибка сервера: HTTP 500".
        if (error.code() == 409) {
            return "Конфликт при выводе: проверь доступный баланс и существующие заявки"
        }
        return "Ошибка сервера: HTTP ${error.code()}"
    }

    // The same 220-character cap applies to exception messages; a null or blank message gives the
    // generic text.
    return error.message?.takeIf { it.isNotBlank() }?.take(220) ?: "Не удалось выполнить запрос"
}

/**
 * One labelled amount cell of the earnings panel; maxLines = 1 keeps two tiles in a row at equal
 * height even for long sums.
 */
@Composable
private fun ReferralBalanceTile(title: String, amount: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = Color(0xFF1C304C)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(title, color = muted, style = MaterialTheme.typography.labelSmall)
            Text(
                amount,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1
            )
        }
    }
}

/**
 * Formats kopeks as rubles through a Double with the Russian locale, so 12345 becomes "123,45 ₽"
 * and -250 becomes "-2,50 ₽".
 */
private fun rubles(kopeks: Long): String = "%.2f ₽".format(Locale("ru", "RU"), kopeks / 100.0)

// Main referral screen: sets up the screen state, starts the initial load,
// lays out the list and shows the code-entry dialog.
@Composable
fun ReferralScreen(
    repository: BondRepository,
    onBack: () -> Unit,
    startInCodeActivation: Boolean = false,
) {
    // Sends system back to onBack instead of the default back handling.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use plain remember, so their values are lost when the activity is recreated; several
    // are passed on under other roles, for example copied is the bank menu's open flag, inviteLink
    // the chosen bank and dailyMessage the phone number.
    val info = remember { mutableStateOf<ReferralInfo?>(null) }
    val money = remember { mutableStateOf<ReferralMoneyState?>(null) }
    val codeInput = remember { mutableStateOf("") }
    val inviteLink = remember { mutableStateOf("") }
    val shareText = remember { mutableStateOf("") }
    val copied = remember { mutableStateOf(false) }
    val dailyMessage = remember { mutableStateOf("") }
    val codeValidation = remember { mutableStateOf("") }
    // Read only on first composition; because remember has no key, a later change to
    // startInCodeActivation does not reopen or close the dialog.
    val codeEntryOpen = remember { mutableStateOf(startInCodeActivation) }
    val withdrawResult = remember { mutableStateOf<String?>(null) }
    val withdrawJustOpened = remember { mutableStateOf(false) }
    // Shared busy flag: loadReferral sets it, and the refresh, code and withdrawal buttons and the
    // dialog's dismissal all check it.
    val joiningCode = remember { mutableStateOf(false) }
    // Starts true so the first frame shows the loading state before loadReferral has had a
    // chance to run.
    val loading = remember { mutableStateOf(true) }
    // Screen-wide message shown in the list by loadingAndError; the dialog and the code card also
    // receive it.
    val error = remember { mutableStateOf<String?>(null) }
    val bonusPendingCode = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition; the load itself is launched in scope, so
    // leaving the screen cancels it.
    LaunchedEffect(Unit) {
        loadReferral(
            scope = scope,
            busyState = joiningCode,
            messageState = error,
            repository = repository,
            infoState = info,
            moneyState = money,
            initialLoadingState = loading
        )
    }
    // The list's items are chosen from the current values of info and money, so a load that
    // changes them also changes which items exist.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(back)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The LazyListScope receiver lets referralColumnContent add its own items.
        referralColumnContent(onBack = onBack, scope = scope, repository = repository, busyState = joiningCode, messageState = error, infoState = info, moneyState = money, initialLoadingState = loading, context = context, amountState = codeInput, withdrawMessageState = bonusPendingCode, bankMenuState = copied, bankNameState = inviteLink, customBankState = shareText, phoneState = dailyMessage, withdrawErrorState = refreshing, codeState = codeValidation)
    }
    if (codeEntryOpen.value) {
        // The dialog shares codeValidation with the list's code card and uses withdrawJustOpened
        // as its accepted flag and withdrawResult as its own error; outside taps and back are
        // ignored while joiningCode is true.
        AlertDialog(
            onDismissRequest = { updateVisibility(joiningCode, codeEntryOpen) },
            confirmButton = {
                ReferralActionButton(
                    scope = scope,
                    repository = repository,
                    processingReward = loading,
                    moneyState = money,
                    referralInfo = info,
                    dialogOpen = withdrawJustOpened,
                    busy = joiningCode,
                    draftCode = codeValidation,
                    draftMessage = withdrawResult,
                    draftNote = error,
                    sheetOpen = codeEntryOpen
                )
            },
            dismissButton = {
                ReferralCloseButton(dialogOpen = withdrawJustOpened, sheetOpen = codeEntryOpen, busy = joiningCode)
            },
            title = { Text(stringResource(R.string.referral_code_dialog_title)) },
            text = {
                ReferralContent(
                    loading = loading,
                    moneyState = money,
                    info = info,
                    accepted = withdrawJustOpened,
                    code = codeValidation,
                    error = withdrawResult
                )
            }
        )
    }
}

/**
 * Each of these helpers only reads or writes the given state's value, so a write recomposes every
 * reader just as a direct assignment would.
 */
private fun readReferralInfo(state: MutableState<ReferralInfo?>): ReferralInfo? = state.value

private fun readMoneyState(state: MutableState<ReferralMoneyState?>): ReferralMoneyState? = state.value

private fun readStatus(state: MutableState<String?>): String? = state.value

private fun readCode(state: MutableState<String?>): String? = state.value

private fun readLink(state: MutableState<String?>): String? = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String?>): String? = state.value

private fun readNote(state: MutableState<String?>): String? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHeading(state: MutableState<String?>): String? = state.value

private fun isCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isInitialLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setInitialLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readHint(state: MutableState<String?>): String? = state.value

private fun isSharing(state: MutableState<Boolean>): Boolean = state.value

private fun setSharing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Loads referral info and money state; a money error is reported before an info error.
private fun loadReferral(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    repository: BondRepository,
    infoState: MutableState<ReferralInfo?>,
    moneyState: MutableState<ReferralMoneyState?>,
    initialLoadingState: MutableState<Boolean>
) {
    // The request runs in the caller's scope, so a second call while one is running starts a
    // second overlapping load; the refresh button is disabled while the busy flag is true.
    scope.launch {
        setBusy(busyState, true)
        // Clearing the message first means a successful reload removes an earlier error.
        messageState.value = null
        try {
            val infoResult = runCatching { repository.getReferralInfo() }
            // On failure the value from an earlier load is kept.
            setReferralInfo(infoState, infoResult.getOrNull() ?: readReferralInfo(infoState))
            // Money is fetched only after the info call has finished, so the two requests run one
            // after the other.
            val moneyResult = runCatching { repository.getReferralMoney() }
            // Unlike info, money becomes null on failure, which hides the earnings, withdrawal and
            // code-card items and makes the program card report a load failure.
            setMoneyState(moneyState, moneyResult.getOrNull())
            val error = moneyResult.exceptionOrNull() ?: infoResult.exceptionOrNull()
            if (error != null) {
                messageState.value = referralErrorText(error)
            }
        } finally {
            // In finally so both flags reset even when the launch is cancelled; initial loading
            // only ever goes from true to false.
            setInitialLoading(initialLoadingState, false)
            setBusy(busyState, false)
        }
    }
}

/**
 * Adds the list items in a fixed order: header, program card, then earnings, withdrawal form,
 * recent entries and payouts when money is loaded, then the code card or invitation line, the
 * spinner and error, and finally invited users.
 */
private fun LazyListScope.referralColumnContent(
    onBack: () -> Unit,
    scope: CoroutineScope,
    repository: BondRepository,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    infoState: MutableState<ReferralInfo?>,
    moneyState: MutableState<ReferralMoneyState?>,
    initialLoadingState: MutableState<Boolean>,
    context: Context,
    amountState: MutableState<String>,
    withdrawMessageState: MutableState<String?>,
    bankMenuState: MutableState<Boolean>,
    bankNameState: MutableState<String>,
    customBankState: MutableState<String>,
    phoneState: MutableState<String>,
    withdrawErrorState: MutableState<Boolean>,
    codeState: MutableState<String>
) {
    item { referralActions(onBack, scope, repository, busyState, messageState, infoState, moneyState, initialLoadingState) }
    item { referralCard(infoState, initialLoadingState, moneyState, context) }
    // Read once while the item list is built; the item lambdas receive this snapshot, not the
    // state.
    val moneyInfo = readMoneyState(moneyState)
    if (moneyInfo != null) {
        item { MoneyItem(moneyInfo) }
        if (moneyInfo.settings.withdrawalsEnabled) {
            item { WithdrawalItem(moneyInfo, scope, repository, amountState, withdrawMessageState, bankMenuState, bankNameState, customBankState, phoneState, busyState, moneyState, withdrawErrorState) }
        }
        // At most the 20 first entries and 10 first payouts are shown, in the order the server
        // sent them.
        moneyInfo.entries.take(20).forEach { entry -> item { moneyEntryItem(entry) } }
        moneyInfo.payouts.take(10).forEach { payout -> item { payoutItem(payout) } }
    }
    // The code card needs the program enabled, no full restriction and no existing invitation; a
    // null money state hides it.
    if (moneyInfo?.settings?.enabled == true && !(moneyInfo?.restrictions?.full == true) && readReferralInfo(infoState)?.myInvitation == null) {
        item { codeCard(scope, repository, codeState, busyState, infoState, messageState) }
    }
    // Mutually exclusive with the code card whenever the program is enabled and unrestricted,
    // since both depend on myInvitation.
    if (readReferralInfo(infoState)?.myInvitation != null) item { inviteLine(infoState) }
    item { loadingAndError(busyState, messageState) }
    // At most 25 invited users are listed; nothing is added while info is null.
    readReferralInfo(infoState)?.items?.take(25)?.forEach { entry -> item { referralEntryItem(entry) } }
}

// The money summary item of the referral list: a panel with the available balance and the
// balance breakdown tiles, plus the debt line when a debt is present.
@Composable
private fun LazyItemScope.MoneyItem(state: ReferralMoneyState) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), color = panel) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Мой заработок", color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Доступно к выводу", color = muted, style = MaterialTheme.typography.bodySmall)
                Text(rubles(state.balance.availableKopeks), color = Color(0xFF72E3BE), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReferralBalanceTile("На проверке", rubles(state.balance.holdingKopeks), Modifier.weight(1f))
                ReferralBalanceTile("В заявках", rubles(state.balance.reservedKopeks), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReferralBalanceTile("Заморожено", rubles(state.balance.frozenKopeks), Modifier.weight(1f))
                ReferralBalanceTile("Выплачено", rubles(state.balance.paidKopeks), Modifier.weight(1f))
            }
            // Debt only shows when strictly positive; zero or a negative value hides the line.
            if (state.balance.debtKopeks > 0) {
                Text(
                    "Корректировка / долг: ${rubles(state.balance.debtKopeks)}",
                    color = Color(0xFFFFC77B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Card for one earnings entry: the kind decides the label, the status the second line.
 */
@Composable
private fun LazyItemScope.moneyEntryItem(entry: ReferralMoneyEntry) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = panel
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Only "premium" and "connection" have their own labels; any other kind, including an
            // unknown one, reads as refund or correction.
            Text(text = "${if (entry.kind == "premium") "Premium" else if (entry.kind == "connection") "Подключение" else "Возврат/корректировка"} · ${String.format(Locale("ru", "RU"), "%.2f", entry.amountKopeks / 100.0)} ₽", color = Color.White)
            // For holding entries eligibleAt is read as milliseconds since the epoch and shown as
            // a day; unknown statuses are shown raw.
            Text(
                text = when (entry.status) {
                    "holding" -> "На проверке до ${SimpleDateFormat("dd.MM.yyyy", Locale("ru", "RU")).format(Date(entry.eligibleAt))}"
                    "available" -> "Доступно"
                    "cancelled" -> "Отменено"
                    "frozen" -> "Временно заморожено"
                    else -> entry.status
                },
                color = muted
            )
        }
    }
}

// This part of the ReferralScreen file holds the lazy list items: the referral code card,
// the invitation line, the loading and error messages, and the referral entries and payouts.
@Composable
private fun LazyItemScope.payoutItem(payout: ReferralMoneyPayout) {
    // Unlike entries, payout status is shown as the raw server value with no translation.
    Text(
        "Вывод #${payout.id}: ${String.format(Locale("ru", "RU"), "%.2f", payout.amountKopeks / 100.0)} ₽ · ${payout.status}",
        color = muted
    )
}

/**
 * Code entry inside the list; its field edits the same codeValidation state as the dialog, so text
 * typed in one appears in the other.
 */
@Composable
private fun LazyItemScope.codeCard(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: BondRepository,
    codeState: androidx.compose.runtime.MutableState<String>,
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    infoState: androidx.compose.runtime.MutableState<ReferralInfo?>,
    errorState: androidx.compose.runtime.MutableState<String?>
) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), panel) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("У тебя есть код друга?", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
                "Реферальный код можно применить в течение 48 часов после первого успешного подключения VPN.",
                color = muted
            )
            OutlinedTextField(
                value = codeState.value,
                // Input is cut to at most 16 characters
                onValueChange = { codeState.value = it.take(16) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Код друга") },
                singleLine = true
            )
            // The dialog's withdrawJustOpened is not passed here; the flag created on each click
            // is separate, so redeeming from the card never switches the dialog to its accepted
            // text.
            Button(
                onClick = {
                    scope.launch {
                        // The card has no success flag of its own: a redeem refreshes the info, whose
                        // invitation then hides this card, and the message shows in errorState.
                        redeemReferralCode(repository, loadingState, errorState, codeState, infoState, mutableStateOf(false), errorState)
                    }
                },
                enabled = !loadingState.value && codeState.value.isNotBlank()
            ) {
                Text("Проверить код", fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Relies on the caller adding this item only when myInvitation is non-null.
 */
@Composable
private fun LazyItemScope.inviteLine(infoState: androidx.compose.runtime.MutableState<ReferralInfo?>) {
    Text(
        "Твоё приглашение: ${stateName(infoState.value!!.myInvitation!!)}",
        color = muted
    )
}

/**
 * The spinner shows whenever the flag passed as loadingState is true, whichever action set it, and
 * the message below it stays until the next load clears it or new text replaces it.
 */
@Composable
private fun LazyItemScope.loadingAndError(
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>
) {
    if (loadingState.value) {
        CircularProgressIndicator(color = accent)
    }
    errorState.value?.let { Text(it, color = Color(0xFFFFC77B)) }
}

@Composable
private fun LazyItemScope.referralEntryItem(entry: ReferralEntry) {
    Surface(shape = RoundedCornerShape(13.dp), color = panel) {
        ReferralEntryTexts(entry)
    }
}

/**
 * Public so other screens can reuse the same two-line layout for an invited user.
 */
@Composable
fun ReferralEntryTexts(entry: ReferralEntry) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Пользователь #" + entry.invitedUserId,
            color = Color.White
        )
        // The reward suffix is added only for positive days, so "approved" with 7 days reads
        // "Награда начислена · +7 дн." and with 0 days just the status.
        Text(
            text = stateName(entry.status) + if (entry.rewardDays > 0) " · +" + entry.rewardDays + " дн." else "",
            color = muted
        )
    }
}

// Hides the dialog unless a request is still running.
fun updateVisibility(
    busy: MutableState<Boolean>,
    visible: MutableState<Boolean>
) {
    // While a request runs the dialog stays open, so its result is still visible when the request
    // ends.
    if (!isBusy(busy)) {
        visible.value = false
    }
}

/**
 * Dialog body; the branches are checked in order, so the first matching condition decides what is
 * shown and the code field appears only in the final case.
 */
@Composable
fun ReferralContent(
    loading: MutableState<Boolean>,
    moneyState: MutableState<ReferralMoneyState?>,
    info: MutableState<ReferralInfo?>,
    accepted: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This is the initial-loading flag, which turns false after the first load and never turns
        // true again.
        if (loading.value) {
            CircularProgressIndicator(color = accent)
            Text(text = "Загружаем данные программы...")
        } else if (moneyState.value?.settings?.enabled != true) {
            Text(
                text = "Реферальная программа сейчас недоступна."
            )
        } else if (moneyState.value?.restrictions?.full == true) {
            Text(
                text = "Участие в реферальной программе ограничено администратором."
            )
        } else if (info.value == null) {
            Text(
                text = "Не удалось получить информацию. Попробуй обновить экран."
            )
        } else if (accepted.value) {
            // Checked before myInvitation, so after a successful entry the accepted text stays
            // even once the refreshed info carries an invitation.
            Text(
                text = "Код принят! Начисления появятся после выполнения условий программы."
            )
        } else if (info.value?.myInvitation != null) {
            Text(
                text = "Код приглашения уже применён к твоему аккаунту."
            )
        } else {
            Text(
                text = "Код друга можно применить в течение 48 часов после первого успешного VPN-подключения."
            )
            // Codes are capped at 16 characters; editing clears the previous error.
            val onValueChange = remember {
                { next: String ->
                    code.value = next.take(16)
                    error.value = null
                }
            }
            OutlinedTextField(
                value = code.value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Код друга", color = muted) },
                singleLine = true
            )
            // Only errors stored in the dialog's own error state show here; the screen-wide
            // message stays in the list.
            error.value?.let {
                Text(text = it, color = Color(0xFFFFC77B))
            }
        }
    }
}

// Shows the submit button only while an invitation can still be entered; otherwise a close button.
@Composable
private fun ReferralActionButton(
    repository: BondRepository,
    scope: kotlinx.coroutines.CoroutineScope,
    referralInfo: MutableState<ReferralInfo?>,
    moneyState: MutableState<ReferralMoneyState?>,
    busy: MutableState<Boolean>,
    processingReward: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    draftCode: MutableState<String>,
    draftNote: MutableState<String?>,
    draftMessage: MutableState<String?>
) {
    // The apply button needs the first load finished, the program enabled, no full restriction and
    // info loaded; any failed check falls through to the done button.
    if (!processingReward.value && moneyState.value?.settings?.enabled == true && moneyState.value?.restrictions?.full != true && referralInfo.value != null) {
        // Also hidden once the accepted flag is set, so a second submission cannot start from the
        // same dialog.
        if (referralInfo.value?.myInvitation == null && !dialogOpen.value) {
            TextButton(
                onClick = {
                    scope.launch {
                        redeemReferralCode(repository, busy, draftMessage, draftCode, referralInfo, dialogOpen, draftNote)
                    }
                },
                enabled = !busy.value && draftCode.value.isNotBlank(),
                content = ComposableSingletons.applyButtonText // "Применить"
            )
            // The return keeps the done button from being drawn next to the apply button.
            return
        }
    }
    // Closes the dialog without touching any other state; it is disabled while the shared busy
    // flag is true.
    TextButton(
        onClick = { sheetOpen.value = false },
        enabled = !busy.value,
        content = ComposableSingletons.doneButtonText // "Готово"
    )
}

@Composable
private fun ReferralCloseButton(
    dialogOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>
) {
    // After acceptance only the done button remains, since cancelling no longer has a meaning.
    if (!dialogOpen.value) {
        TextButton(
            onClick = { sheetOpen.value = false },
            enabled = !busy.value,
            content = ComposableSingletons.cancelButtonText // "Отмена"
        )
    }
}

internal fun setReferralInfo(
    value: MutableState<ReferralInfo?>,
    next: ReferralInfo?
) {
    value.value = next
}

internal fun setMoneyState(
    value: MutableState<ReferralMoneyState?>,
    next: ReferralMoneyState?
) {
    value.value = next
}

private fun setDraftCode(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

private fun setDraftAmount(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

private fun setDraftAddress(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

private fun setDraftNote(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

private fun setDraftWallet(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

internal fun setPayoutInput(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

internal fun setSearchText(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

internal fun setAddressText(
    value: MutableState<String>,
    next: String
) {
    value.value = next
}

/**
 * Header row for the referral list; the states it receives are handed unchanged to loadReferral.
 */
@Composable
private fun LazyItemScope.referralActions(onBack: () -> Unit, scope: CoroutineScope, repository: BondRepository, loading: MutableState<Boolean>, message: MutableState<String?>, info: MutableState<ReferralInfo?>, money: MutableState<ReferralMoneyState?>, initialLoading: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Button content comes from ComposableSingletons instead of an inline lambda.
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp, 0.dp), content = ComposableSingletons.backButtonText) // "← Назад"
        Text(text = "Пригласи друга", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        // Reloads the referral data on demand; disabled while a load is running.
        val refresh: () -> Unit = remember(scope, repository) {
            { loadReferral(scope, loading, message, repository, info, money, initialLoading) }
        }
        // Both the enabled flag and the text colour follow the shared busy flag, so the button
        // greys out during any action that holds it.
        TextButton(onClick = refresh, enabled = !loading.value, contentPadding = PaddingValues(4.dp, 0.dp)) {
            Text(
                text = "Обновить",
                color = if (loading.value) muted else accent,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Wraps the program block in the list's panel style.
 */
@Composable
private fun LazyItemScope.referralCard(info: MutableState<ReferralInfo?>, loading: MutableState<Boolean>, money: MutableState<ReferralMoneyState?>, context: Context) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        ReferralProgramBlock(info, loading, money, context)
    }
}

/**
 * Shows program status, the user's code with share and copy actions, and the invited count.
 */
@Composable
private fun ReferralProgramBlock(
    referralInfoState: MutableState<ReferralInfo?>,
    isLoadingState: MutableState<Boolean>,
    moneyState: MutableState<ReferralMoneyState?>,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val info = referralInfoState.value
        // Priority runs loading, then missing money, then full restriction, then enabled; for
        // example money loaded with enabled false and no restriction gives "Программа временно
        // выключена".
        val statusText =
            when {
                isLoadingState.value -> "Загружаем реферальную программу..."
                moneyState.value == null -> "Не удалось загрузить состояние программы"
                moneyState.value?.restrictions?.full == true -> "Реферальная программа ограничена администратором"
                moneyState.value?.settings?.enabled == true -> "Реферальная программа активна"
                else -> "Программа временно выключена"
            }
        // Green only when the program is both enabled and unrestricted; every other status is
        // muted.
        Text(
            text = statusText,
            color =
                if (moneyState.value?.settings?.enabled == true &&
                    moneyState.value?.restrictions?.full != true
                ) {
                    Color(0xFF72E3BE)
                } else {
                    muted
                },
            fontWeight = FontWeight.SemiBold,
        )

        // The code and the invite buttons appear only while the program is enabled and not restricted.
        if (info != null &&
            moneyState.value?.settings?.enabled == true &&
            moneyState.value?.restrictions?.full != true
        ) {
            Text(
                text = "Твой код: ${info.code}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text =
                    if (moneyState.value?.settings?.enabled == true) {
                        // Kopeks go through rubles(), so 5000 becomes "50,00 ₽". A missing value
                        // shows as "0,00 ₽".
                        val invitedBonus = rubles(moneyState.value?.settings?.connectionKopeks ?: 0L)
                        // premiumBps is in basis points, so 1500 shows as "15.0%"; a missing value
                        // shows "0.0%".
                        val premiumShare = moneyState.value?.settings?.premiumBps ?: 0
                        "За подключение: $invitedBonus. С Premium: ${premiumShare / 100.0}%."
                    } else {
                        "Реферальные награды настраивает администратор."
                    },
                color = muted,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sends the invite text with the code through the system share chooser, which lets
                // the user pick any app that accepts plain text.
                Button(
                    onClick = {
                        val invite =
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Попробуй BondVPN! Скачай приложение с downloads.example и введи мой код приглашения: ${info.code}",
                                )
                            }
                        context.startActivity(Intent.createChooser(invite, "Пригласить друга"))
                    },
                    modifier = Modifier.weight(1.25f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                ) {
                    Text(text = "Поделиться")
                }
                // The safe cast covers the case where no ClipboardManager is returned; the user
                // then gets a failure toast instead of a crash.
                OutlinedButton(
                    onClick = {
                        val cm =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText("Код BondVPN", info.code))
                            Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "Не удалось скопировать код", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                ) {
                    Text(text = "Копировать")
                }
            }
        }
        // Always shown, as 0 while info is not loaded.
        Text(
            text = "Приглашено: ${info?.invitedTotal ?: 0}",
            color = muted,
        )
    }
}

/**
 * Withdrawal form; all its fields live in states owned by ReferralScreen, so typed values survive
 * this item scrolling out of the list.
 */
@Composable
private fun LazyItemScope.WithdrawalItem(
    state: ReferralMoneyState,
    scope: CoroutineScope,
    repository: BondRepository,
    amountTextState: MutableState<String>,
    withdrawMessageState: MutableState<String?>,
    bankMenuExpandedState: MutableState<Boolean>,
    bankNameState: MutableState<String>,
    customBankState: MutableState<String>,
    phoneState: MutableState<String>,
    withdrawLoadingState: MutableState<Boolean>,
    moneyState: MutableState<ReferralMoneyState?>,
    withdrawMessageIsErrorState: MutableState<Boolean>,
) {
    // These delegates write straight through to the passed states, so assignments below update
    // ReferralScreen's state.
    var amountText by amountTextState
    var withdrawMessage by withdrawMessageState
    var bankMenuExpanded by bankMenuExpandedState
    var bankName by bankNameState
    var customBank by customBankState
    var phone by phoneState
    var withdrawLoading by withdrawLoadingState
    var withdrawMessageIsError by withdrawMessageIsErrorState
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Вывод средств", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Через СБП · минимум ${rubles(state.settings.minWithdrawKopeks)}", color = muted, style = MaterialTheme.typography.bodySmall)
            // Editing the amount, bank or phone clears the last withdrawal message so it does not
            // describe stale input.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it; withdrawMessage = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Сумма вывода") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Банк получателя", color = muted, style = MaterialTheme.typography.labelMedium)
                Box(modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = { bankMenuExpanded = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        // The chosen bank starts empty, so the button shows no text until a bank
                        // is picked.
                        Text(bankName)
                    }
                    DropdownMenu(
                        expanded = bankMenuExpanded,
                        onDismissRequest = { bankMenuExpanded = false },
                        modifier = Modifier.widthIn(min = 250.dp).heightIn(max = 320.dp),
                    ) {
                        sbpBankChoices.forEach { bank ->
                            DropdownMenuItem(
                                text = { Text(bank) },
                                onClick = { bankName = bank; bankMenuExpanded = false; withdrawMessage = null },
                            )
                        }
                    }
                }
            }
            // This literal equals OTHER_SBP_BANK; only that choice shows the free-text bank field.
            if (bankName == "Другой банк") {
                OutlinedTextField(
                    value = customBank,
                    onValueChange = { customBank = it; withdrawMessage = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название банка") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            }
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it; withdrawMessage = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Номер телефона") },
                placeholder = { Text("+7XXXXXXXXXX") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // With a listed bank, its label is the payout bank; otherwise the trimmed custom text
            // is used.
            val payoutBank = (if (bankName == "Другой банк") customBank else bankName).trim()
            // Amount in kopeks, or null when the input is not a valid sum
            val amountKopeks = runCatching {
                // Accepts a comma or dot: "12,5" becomes 1250; "12.345" fails intValueExact and
                // yields null, as do empty text, non-numbers and sums above Int range.
                BigDecimal(amountText.trim().replace(',', '.')).movePointRight(2).intValueExact().toLong()
            }.getOrNull()
            // Only decides which hint appears; it does not enable or disable the button.
            val hasEnoughBalance = state.balance.availableKopeks >= state.settings.minWithdrawKopeks
            val amountValid = amountKopeks != null &&
                amountKopeks >= state.settings.minWithdrawKopeks &&
                amountKopeks <= state.balance.availableKopeks
            // The bank name must be 2 to 64 characters after trimming and the phone non-blank; its
            // format is not checked here.
            val canSubmit = !withdrawLoading && amountValid && payoutBank.length in 2..64 && phone.isNotBlank() &&
                !state.restrictions.payout && !state.restrictions.full
            Button(
                onClick = {
                    scope.launch {
                        // submitReferralWithdrawal sets busy first, which makes canSubmit false, so the
                        // button stays disabled while the request is in flight and cannot send a second
                        // withdrawal. It checks the amount again, refreshes the balance after a payout
                        // and shows referralErrorText on failure; withdrawMessageIsError selects the
                        // warning color instead of the success color.
                        submitReferralWithdrawal(state, payoutBank, repository, withdrawLoadingState, withdrawMessageState, amountTextState, phoneState, moneyState, withdrawMessageIsErrorState)
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
            ) { Text("Вывести") }
            // Only the first matching hint is shown, with restrictions taking priority over
            // balance, bank and amount.
            if (state.restrictions.full || state.restrictions.payout) {
                Text("Вывод средств ограничен администратором. Обратись в поддержку.", color = Color(0xFFFFC77B), style = MaterialTheme.typography.bodySmall)
            } else if (!hasEnoughBalance) {
                Text("Для вывода пока недостаточно доступных средств", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (bankName.isBlank()) {
                Text("Выбери банк для получения выплаты", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (amountText.isNotBlank() && !amountValid) {
                Text("Проверь сумму: от минимума до доступного баланса", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            // Stays visible until the next edit of amount, bank or phone clears it.
            withdrawMessage?.let {
                Text(
                    it,
                    color = if (withdrawMessageIsError) Color(0xFFFFC77B) else Color(0xFF72E3BE),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
