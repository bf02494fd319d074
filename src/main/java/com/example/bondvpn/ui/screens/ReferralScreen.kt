package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Locale

private val back = Color(0xFF0B1120)
private val panel = Color(0xFF16243B)
internal val accent = Color(0xFF79AFFF)
private val muted = Color(0xFFB3C1D6)
private const val OTHER_SBP_BANK = "Другой банк"

/**
 * OTHER_SBP_BANK is always the last choice.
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
 * Any state not listed shows as a dash.
 */
private fun stateName(state: String): String = when (state) {
    "waiting_connection" -> "Ждёт первого подключения"
    "pending" -> "Ожидает подтверждения"
    "approved" -> "Награда начислена"
    "rejected" -> "Отклонено"
    else -> "—"
}

internal fun referralErrorText(error: Throwable): String {
    if (error is HttpException) {
        // Reading the body can throw. The fallback "" then makes JSONObject fail, so parsed ends
        // up null.
        val raw = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        val parsed = runCatching {
            val json = JSONObject(raw)
            // Keys are tried in this order, and the first non-blank value wins. optString gives ""
            // for a missing key, so missing keys are skipped.
            listOf("message", "error", "reason", "code").firstNotNullOfOrNull { key ->
                json.optString(key).takeIf { it.isNotBlank() }
            }
        }.getOrNull()

        // A server-supplied message always takes precedence over the generic 409 and status texts,
        // and it is capped at 220 characters.
        if (!parsed.isNullOrBlank()) return parsed.take(220)
        if (error.code() == 409) {
            return "Конфликт при выводе: проверь доступный баланс и существующие заявки"
        }
        return "Ошибка сервера: HTTP ${error.code()}"
    }

    return error.message?.takeIf { it.isNotBlank() }?.take(220) ?: "Не удалось выполнить запрос"
}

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
 * Example: 12345 kopeks becomes "123,45 ₽", because the Russian locale uses a comma as the decimal
 * separator.
 */
private fun rubles(kopeks: Long): String = "%.2f ₽".format(Locale("ru", "RU"), kopeks / 100.0)
