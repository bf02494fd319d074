/*
 * Checks a ruble withdrawal amount and payout details against the loaded referral money state,
 * then requests a payout and reloads the balance. The outcome is written to withdrawMessage, and
 * withdrawMessageIsError marks which kind it is. busy stays true for the whole call. A failed
 * require check throws, so it reaches the same catch as a network error.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.model.ReferralPayoutRequest
import com.example.bondvpn.data.repository.BondRepository
import java.util.UUID
import retrofit2.HttpException

internal suspend fun submitReferralWithdrawal(
    cash: ReferralMoneyState,
    selectedBank: String,
    repository: BondRepository,
    busy: MutableState<Boolean>,
    withdrawMessage: MutableState<String?>,
    withdrawRub: MutableState<String>,
    phone: MutableState<String>,
    moneyInfo: MutableState<ReferralMoneyState?>,
    withdrawMessageIsError: MutableState<Boolean>,
) {
    busy.value = true
    withdrawMessage.value = null
    try {
        // Rubles entered by the user, converted to whole kopeks
        val kopeks = withdrawRub.value.trim().replace(',', '.')
            .toBigDecimal().movePointRight(2).intValueExact()
        // For example, "12,5" becomes 12.5 and then 1250 kopeks. A third decimal such as 1.005
        // makes intValueExact throw ArithmeticException. Non-numeric text throws
        // NumberFormatException. Both are caught below.
        require(kopeks > 0) { "Укажи сумму больше нуля" }
        val min = cash.settings.minWithdrawKopeks
        require(kopeks >= min) { "Сумма меньше минимальной для вывода" }
        require(kopeks <= cash.balance.availableKopeks) { "Недостаточно доступных средств" }
        require(selectedBank.length in 2..64) { "Выбери банк СБП" }
        require(phone.value.isNotBlank()) { "Укажи номер СБП" }
        // Each submission sends a newly generated random UUID string as the request's last field.
        val result = repository.requestReferralPayout(
            ReferralPayoutRequest(kopeks, selectedBank, phone.value.trim(), UUID.randomUUID().toString()),
        )
        moneyInfo.value = repository.getReferralMoney()
        withdrawMessageIsError.value = false
        // If the response has no payout, the message shows id 0.
        withdrawMessage.value = "Заявка #${result.payout?.id ?: 0} создана. Ожидай выплаты."
    } catch (e: Exception) {
        withdrawMessageIsError.value = true
        withdrawMessage.value = referralErrorText(e)
        // On a conflict, refresh the balance, keeping the old one if that fails
        if ((e as? HttpException)?.code() == 409) {
            moneyInfo.value = runCatching { repository.getReferralMoney() }.getOrNull() ?: moneyInfo.value
        }
    } finally {
        busy.value = false
    }
}
