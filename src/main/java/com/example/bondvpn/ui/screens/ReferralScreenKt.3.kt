package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigDecimal

private val panel = Color(0xFF16243B)
private val muted = Color(0xFFB3C1D6)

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
    withdrawSuccessState: MutableState<Boolean>,
    withdrawMessageIsErrorState: MutableState<Boolean>,
) {
    // Values live in states owned by the caller. This item only reads and writes them through
    // delegates.
    var amountText by amountTextState
    var withdrawMessage by withdrawMessageState
    var bankMenuExpanded by bankMenuExpandedState
    var bankName by bankNameState
    var customBank by customBankState
    var phone by phoneState
    var withdrawLoading by withdrawLoadingState
    var withdrawSuccess by withdrawSuccessState
    var withdrawMessageIsError by withdrawMessageIsErrorState
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Вывод средств", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Через СБП · минимум ${rubles(state.settings.minWithdrawKopeks)}", color = muted, style = MaterialTheme.typography.bodySmall)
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
                        Text(bankName)
                    }
                    DropdownMenu(
                        expanded = bankMenuExpanded,
                        onDismissRequest = { bankMenuExpanded = false },
                        modifier = Modifier.widthIn(min = 250.dp).heightIn(max = 320.dp),
                    ) {
                        sbpBanks.forEach { bank ->
                            DropdownMenuItem(
                                text = { Text(bank) },
                                onClick = { bankName = bank; bankMenuExpanded = false; withdrawMessage = null },
                            )
                        }
                    }
                }
            }
            // The custom bank field is shown only for this option. Its text is kept when another
            // bank is chosen but is not sent.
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
            // With "Другой банк" selected, the typed name is sent instead. Either way the name is
            // trimmed and must be 2..64 characters for canSubmit.
            val payoutBank = (if (bankName == "Другой банк") customBank else bankName).trim()
            // Amount in kopeks, or null when the input is not a valid sum
            val amountKopeks = runCatching {
                // Converts rubles to kopeks, accepting a comma as the decimal separator: "150,5"
                // becomes 150.5, then 15050. intValueExact throws on fractions of a kopek
                // ("10.005") or on values beyond Int range, so such input yields null and keeps
                // the button disabled.
                BigDecimal(amountText.trim().replace(',', '.')).movePointRight(2).intValueExact().toLong()
            }.getOrNull()
            // This only chooses the hint text below. amountValid already requires the amount to
            // lie between the minimum and the available balance.
            val hasEnoughBalance = state.balance.availableKopeks >= state.settings.minWithdrawKopeks
            val amountValid = amountKopeks != null &&
                amountKopeks >= state.settings.minWithdrawKopeks &&
                amountKopeks <= state.balance.availableKopeks
            // The phone is only checked for being non-blank here. It is trimmed when sent.
            val canSubmit = !withdrawLoading && amountValid && payoutBank.length in 2..64 && phone.isNotBlank() &&
                !state.restrictions.payout && !state.restrictions.full
            Button(
                onClick = {
                    scope.launch {
                        // Setting this first makes canSubmit false, so the button stays disabled
                        // while the request is in flight and cannot send a second withdrawal.
                        withdrawLoading = true
                        withdrawMessage = null
                        val result = runCatching {
                            // The amount is parsed again from the current text rather than reused
                            // from amountKopeks. Any parse exception is caught by the same
                            // runCatching as a request error and shown as an error message.
                            repository.requestReferralWithdrawal(
                                BigDecimal(amountText.trim().replace(',', '.')).movePointRight(2).intValueExact().toLong(),
                                payoutBank,
                                phone.trim(),
                            )
                        }
                        withdrawLoading = false
                        withdrawSuccess = result.isSuccess
                        withdrawMessageIsError = result.isFailure
                        // On failure the exception message is shown. withdrawMessageIsError
                        // selects the warning color instead of the success color.
                        withdrawMessage = result.exceptionOrNull()?.message ?: "Заявка на вывод отправлена"
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
            ) { Text("Вывести") }
            // Only the first matching hint is shown, so an admin restriction outranks balance,
            // bank and amount hints.
            if (state.restrictions.full || state.restrictions.payout) {
                Text("Вывод средств ограничен администратором. Обратись в поддержку.", color = Color(0xFFFFC77B), style = MaterialTheme.typography.bodySmall)
            } else if (!hasEnoughBalance) {
                Text("Для вывода пока недостаточно доступных средств", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (bankName.isBlank()) {
                Text("Выбери банк для получения выплаты", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (amountText.isNotBlank() && !amountValid) {
                Text("Проверь сумму: от минимума до доступного баланса", color = muted, style = MaterialTheme.typography.bodySmall)
            }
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
