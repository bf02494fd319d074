package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ReferralEntry
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyPayout
import com.example.bondvpn.data.repository.BondRepository
import java.util.Locale
import kotlinx.coroutines.launch

// This part of the ReferralScreen file holds the lazy list items: the referral code card,
// the invitation line, the loading and error messages, and the referral entries and payouts.
// Members declared in other parts that this code uses:
//   private fun stateName(state: String): String
//   @Composable internal fun referralEntryContent(entry: ReferralEntry)
@Composable
private fun LazyItemScope.payoutItem(payout: ReferralMoneyPayout) {
    Text(
        "Вывод #${payout.id}: ${String.format(Locale("ru", "RU"), "%.2f", payout.amountKopeks / 100.0)} ₽ · ${payout.status}",
        color = muted
    )
}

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
            Button(
                onClick = {
                    scope.launch {
                        referralLoad(repository, loadingState, codeState, infoState, errorState)
                    }
                },
                enabled = !loadingState.value && codeState.value.isNotBlank()
            ) {
                Text("Проверить код", fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun LazyItemScope.inviteLine(infoState: androidx.compose.runtime.MutableState<ReferralInfo?>) {
    Text(
        "Твоё приглашение: ${stateName(infoState.value!!.myInvitation!!)}",
        color = muted
    )
}

@Composable
private fun LazyItemScope.loadingAndError(
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>
) {
    if (loadingState.value) {
        CircularProgressIndicator(color = accent)
    }
    // The error is shown whenever it is non-null, even alongside the spinner.
    errorState.value?.let { Text(it, color = Color(0xFFFFC77B)) }
}

@Composable
private fun LazyItemScope.referralEntryItem(entry: ReferralEntry) {
    Surface(shape = RoundedCornerShape(13.dp), color = panel) {
        referralEntryContent(entry)
    }
}

/**
 * These colours are private to this file and shared by all its items.
 */
private val panel = Color(0xFF16243B)

private val accent = Color(0xFF79AFFF)

private val muted = Color(0xFFB3C1D6)
