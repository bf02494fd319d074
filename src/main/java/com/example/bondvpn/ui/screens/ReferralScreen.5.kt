package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.repository.BondRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

private val panel = Color(0xFF16243B)
private val accent = Color(0xFF79AFFF)
private val muted = Color(0xFFB3C1D6)

@Composable
fun ReferralScreen(
    state: AppState,
    repository: BondRepository,
    padding: PaddingValues,
    onBack: () -> Unit
) {
    // This scope is tied to the composition, so a launched submission is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    // bankName starts at the first choice, so the placeholder and muted colour appear only when
    // the selected entry is blank.
    var bankName by remember { mutableStateOf(sbpBankChoices.first()) }
    var bankMenuExpanded by remember { mutableStateOf(false) }
    var holderName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // One error message shared by the whole withdrawal form
    var formError by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(text = state.strings["referrals"], color = Color.White)
        }
        item {
            // Amounts are held in kopeks and divided by 100.0 for display. For example, 12345
            // kopeks shows as "123,45 ₽" because the ru locale uses a comma.
            Text(
                text = "Баланс партнерки: ${String.format(Locale("ru", "RU"), "%.2f", state.referralMoney.balanceKopeks / 100.0)} ₽",
                color = Color.White
            )
        }
        item {
            Text(
                text = "Минимум для вывода: ${String.format(Locale("ru", "RU"), "%.2f", state.referralMoney.minWithdrawalKopeks / 100.0)} ₽",
                color = muted
            )
        }
        item {
            OutlinedTextField(
                value = amount,
                onValueChange = {
                    amount = it.take(14).filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }
                    formError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Сумма вывода, ₽") },
                singleLine = true,
                isError = formError != null,
                supportingText = { Text(formError ?: "") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = panel,
                    unfocusedContainerColor = panel,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = accent
                )
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { bankMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = bankName.ifBlank { "Выбрать банк СБП" },
                        color = if (bankName.isBlank()) muted else Color.White,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "▾", color = accent)
                }
                DropdownMenu(expanded = bankMenuExpanded, onDismissRequest = { bankMenuExpanded = false }) {
                    sbpBankChoices.forEach { bank ->
                        DropdownMenuItem(
                            text = { Text(bank, maxLines = 1) },
                            onClick = {
                                bankName = bank
                                bankMenuExpanded = false
                                formError = null
                            }
                        )
                    }
                }
                // A form error replaces the bank hint and turns it red. Clearing formError brings
                // the hint back.
                Text(
                    text = formError ?: "Выберите ТОЛЬКО банк СБП",
                    color = formError?.let { Color(0xFFB71C1C) } ?: muted
                )
            }
        }
        item {
            OutlinedTextField(
                value = holderName,
                onValueChange = {
                    holderName = it.take(64)
                    formError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("ФИО получателя") },
                singleLine = true,
                isError = formError != null,
                supportingText = { Text(formError ?: "") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = panel,
                    unfocusedContainerColor = panel,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = accent
                )
            )
        }
        item {
            OutlinedTextField(
                value = phone,
                onValueChange = {
                    phone = it.take(24).filter { ch -> ch.isDigit() || ch == '+' }
                    formError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Номер для перевода") },
                singleLine = true,
                isError = formError != null,
                supportingText = { Text(formError ?: "") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = panel,
                    unfocusedContainerColor = panel,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = accent
                )
            )
        }
        item {
            // The button is disabled while a request is in flight, which blocks a second submit,
            // and while the balance is below the minimum. Equal amounts are allowed.
            Button(
                onClick = {
                    scope.launch {
                        // All four error callbacks write the same formError, so whichever message
                        // is set last is the one shown under every field and in the bank hint.
                        submitReferralRequest(
                            state = state,
                            repository = repository,
                            amountRaw = amount,
                            onAmountError = { formError = it },
                            bankName = bankName,
                            bankError = { formError = it },
                            holderName = holderName,
                            holderError = { formError = it },
                            phone = phone,
                            phoneError = { formError = it }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.referralMoney.requestInFlight && state.referralMoney.balanceKopeks >= state.referralMoney.minWithdrawalKopeks,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2D3545), contentColor = Color.White)
            ) {
                Text("Отправить заявку")
            }
        }
        item {
            // A minimum of one kopek or less is treated as not configured. The submit button's
            // enabled check does not look at this.
            if (state.referralMoney.minWithdrawalKopeks <= 1) {
                Text("Вывод временно недоступен: минимальная сумма не настроена.", color = muted)
            }
            if (state.referralMoney.requestInFlight) {
                Text("Заявка на рассмотрении", color = muted)
            }
            if (state.referralMoney.lastSuccessTextId != null) {
                Text("✅ ${pick(state.referralMoney.lastSuccessTextId)}", color = accent)
            }
        }
        item {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = muted)
            Text("История начислений", color = muted)
        }
        // Entries are sorted newest first by createdAt, and each one becomes its own lazy item.
        state.referralMoney.entries.sortedByDescending { it.createdAt }.forEach { entry ->
            item {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = panel
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // Any kind other than "premium" or "connection" is labelled as a refund or
                        // correction.
                        Text(text = "${if (entry.kind == "premium") "Premium" else if (entry.kind == "connection") "Подключение" else "Возврат/корректировка"} · ${String.format(Locale("ru", "RU"), "%.2f", entry.amountKopeks / 100.0)} ₽", color = Color.White)
                        // Unknown statuses are shown as their raw value.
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
        }
    }
}
