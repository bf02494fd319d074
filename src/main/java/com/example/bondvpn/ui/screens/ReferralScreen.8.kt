package com.example.bondvpn.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.launch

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
    draftNote: MutableState<String>,
    draftMessage: MutableState<String>
) {
    // Null settings count as disabled and null restrictions as not full, so a half-loaded money
    // state still hides submit until enabled is known true.
    if (!processingReward.value && moneyState.value?.settings?.enabled == true && moneyState.value?.restrictions?.full != true && referralInfo.value != null) {
        if (referralInfo.value?.myInvitation == null && !dialogOpen.value) {
            TextButton(
                onClick = {
                    scope.launch {
                        // Submission runs in the given scope, so the click returns at once; the
                        // busy flag is what disables both buttons meanwhile.
                        submitReferralInvite(repository, busy, draftMessage, draftCode, referralInfo, dialogOpen, draftNote)
                    }
                },
                enabled = !busy.value && draftCode.value.isNotBlank()
            ) {
                Text("提交")
            }
            // Returning here keeps the close button below from also being emitted, so only one
            // button shows.
            return
        }
    }
    // Unlike ReferralCloseButton, this one appears even while the dialog is open, whenever submit
    // is not shown.
    TextButton(
        onClick = { setSheetOpen(sheetOpen, false) },
        enabled = !busy.value
    ) {
        Text("关闭")
    }
}

@Composable
private fun ReferralCloseButton(
    dialogOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>
) {
    // Emits nothing while the dialog is open.
    if (!dialogOpen.value) {
        TextButton(
            onClick = { setSheetOpen(sheetOpen, false) },
            enabled = !busy.value
        ) {
            Text("关闭")
        }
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
