package com.example.bondvpn.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Info and money are fetched one after the other, each wrapped separately so a failure in one
    // does not skip the other.
    scope.launch {
        setBusy(busyState, true)
        // Clears the previous message so a successful reload leaves no stale error.
        setMessage(messageState, null)
        try {
            val infoResult = runCatching { repository.getReferralInfo() }
            // On failure this stores null, clearing any value from an earlier load.
            setReferralInfo(infoState, infoResult.getOrNull())
            val moneyResult = runCatching { repository.getReferralMoney() }
            setMoneyState(moneyState, moneyResult.getOrNull())
            // Only one message is shown; when both calls fail, the money error wins and the info
            // error is dropped.
            val error = moneyResult.exceptionOrNull() ?: infoResult.exceptionOrNull()
            if (error != null) {
                setMessage(messageState, referralErrorText(error))
            }
        } finally {
            // Runs even if the load throws, so the initial loading flag is cleared and busy is
            // reset on every path.
            setInitialLoading(initialLoadingState, false)
            setBusy(busyState, false)
        }
    }
}

private fun LazyListScope.referralColumnContent(
    refreshUsage: () -> Unit,
    scope: CoroutineScope,
    repository: BondRepository,
    codeState: MutableState<String?>,
    linkState: MutableState<String?>,
    infoState: MutableState<ReferralInfo?>,
    moneyState: MutableState<ReferralMoneyState?>,
    initialLoadingState: MutableState<Boolean>,
    context: Context,
    sharingState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    panelState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    payoutState: MutableState<String?>,
    claimState: MutableState<Boolean>
) {
    item { referralActionsItem(refreshUsage, scope, repository, codeState, linkState, infoState, moneyState, initialLoadingState) }
    item { referralSummaryItem(infoState, initialLoadingState, moneyState, context) }
    // Money state is read once here, so the items below reflect this snapshot of the state.
    val moneyInfo = readMoneyState(moneyState)
    if (moneyInfo != null) {
        item { moneySummaryItem(moneyInfo) }
        // The withdrawal item appears only when withdrawals are enabled in the money settings.
        if (moneyInfo.settings.withdrawalsEnabled) {
            item { withdrawalItem(moneyInfo, scope, repository, sharingState, copiedState, menuState, panelState, expandedState, submittingState, codeState, moneyState, payoutState) }
        }
        // The list is capped at 20 money entries and 10 payouts.
        moneyInfo.entries.take(20).forEach { entry -> item { moneyEntryItem(entry) } }
        moneyInfo.payouts.take(10).forEach { payout -> item { moneyPayoutItem(payout) } }
    }
    val moneyState2 = readMoneyState(moneyState)
    // The claim item needs money settings enabled, restrictions not full and no invitation yet; a
    // null money state hides it.
    if (moneyState2?.settings?.enabled == true && !(readMoneyState(moneyState)?.restrictions?.full == true) && readReferralInfo(infoState)?.myInvitation == null) {
        item { claimInvitationItem(scope, repository, claimState, codeState, infoState, linkState) }
    }
    // This excludes the claim item, since both depend on whether myInvitation is set.
    if (readReferralInfo(infoState)?.myInvitation != null) item { invitationItem(infoState) }
    item { referralCodeItem(codeState, linkState) }
    // At most 25 referral entries are listed.
    readReferralInfo(infoState)?.items?.take(25)?.forEach { entry -> item { referralEntryItem(entry) } }
}
