package com.example.bondvpn.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bondvpn.R
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.repository.BondRepository

// Main referral screen: sets up the screen state, starts the initial load,
// lays out the list and shows the code-entry dialog.
private val Back = Color(0xFF0B1120)

@Composable
fun ReferralScreen(
    repository: BondRepository,
    onClose: () -> Unit,
    openCodeEntry: Boolean = false,
) {
    // Sends system back to onClose instead of the default back handling.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    // Coroutines launched here are cancelled when ReferralScreen leaves composition, so late
    // results never reach its state.
    val scope = rememberCoroutineScope()
    // Null means no referral data has been loaded yet.
    val info = remember { mutableStateOf<ReferralInfo?>(null) }
    val money = remember { mutableStateOf<ReferralMoneyState?>(null) }
    val codeInput = remember { mutableStateOf("") }
    val inviteLink = remember { mutableStateOf("") }
    val shareText = remember { mutableStateOf("") }
    val copied = remember { mutableStateOf(false) }
    val dailyMessage = remember { mutableStateOf("") }
    val codeValidation = remember { mutableStateOf("") }
    // Read only on first composition; because remember has no key, a later change to openCodeEntry
    // does not reopen or close the dialog.
    val codeEntryOpen = remember { mutableStateOf(openCodeEntry) }
    val withdrawResult = remember { mutableStateOf<String?>(null) }
    val withdrawJustOpened = remember { mutableStateOf(false) }
    val joiningCode = remember { mutableStateOf(false) }
    // Starts true so the first frame shows the loading state before referralScreenLoad has had a
    // chance to run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val bonusPendingCode = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }

    // The Unit key runs the load once per entry into composition, not on every recomposition;
    // leaving and re-entering the screen loads again.
    LaunchedEffect(Unit) {
        referralScreenLoad(
            scope = scope,
            joiningCode = joiningCode,
            error = error,
            repository = repository,
            info = info,
            money = money,
            loading = loading
        )
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Back)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // listScope hands over the LazyListScope so referralScreenContent can add its own items.
        referralScreenContent(onClose = onClose, scope = scope, repository = repository, joiningCode = joiningCode, error = error, info = info, money = money, loading = loading, context = context, codeInput = codeInput, bonusPendingCode = bonusPendingCode, copied = copied, inviteLink = inviteLink, shareText = shareText, dailyMessage = dailyMessage, refreshing = refreshing, codeValidation = codeValidation, listScope = this)
    }
    // Drawn outside the LazyColumn so the dialog sits above the list rather than scrolling with
    // it.
    if (codeEntryOpen.value) {
        AlertDialog(
            onDismissRequest = { dismissCodeEntry(joiningCode, codeEntryOpen) },
            confirmButton = {
                CodeEntryConfirmButton(
                    scope = scope,
                    repository = repository,
                    loading = loading,
                    money = money,
                    info = info,
                    withdrawJustOpened = withdrawJustOpened,
                    joiningCode = joiningCode,
                    codeValidation = codeValidation,
                    withdrawResult = withdrawResult,
                    error = error,
                    codeEntryOpen = codeEntryOpen
                )
            },
            dismissButton = {
                CodeEntryDismissButton(withdrawJustOpened = withdrawJustOpened, codeEntryOpen = codeEntryOpen, joiningCode = joiningCode)
            },
            title = { Text(stringResource(R.string.referral_code_dialog_title)) },
            text = {
                CodeEntryDialogText(
                    loading = loading,
                    money = money,
                    info = info,
                    withdrawJustOpened = withdrawJustOpened,
                    codeValidation = codeValidation,
                    withdrawResult = withdrawResult
                )
            }
        )
    }
}
