package com.example.bondvpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState

private val muted = Color(0xFFB3C1D6)

/**
 * Reading the state values here makes this block recompose whenever the loading flag, referral
 * info or money state changes.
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
        val statusText =
            when {
                // Branch order matters: loading wins over everything, a null money state while not
                // loading counts as a failed load, and a full restriction hides the enabled flag.
                isLoadingState.value -> "Загружаем реферальную программу..."
                moneyState.value == null -> "Не удалось загрузить состояние программы"
                moneyState.value?.restrictions?.full == true -> "Реферальная программа ограничена администратором"
                moneyState.value?.settings?.enabled == true -> "Реферальная программа активна"
                else -> "Программа временно выключена"
            }
        // Green is used only under the same enabled-and-not-restricted condition that shows the
        // code and invite buttons.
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
                        // Kopeks are converted to rubles, so 5000 becomes 50.0 ₽. A missing value
                        // shows as 0.0.
                        val invitedBonus = moneyState.value?.settings?.connectionKopeks?.div(100.0) ?: 0.0
                        // Basis points are divided by 100 for display, so 250 shows as 2.5%. A
                        // missing value shows as 0.
                        val premiumShare = moneyState.value?.settings?.premiumBps ?: 0
                        "За подключение: $invitedBonus ₽. С Premium: ${premiumShare / 100.0}%."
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
                // The chooser lets the user pick any app that accepts plain text.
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
                // getSystemService may return null, and the safe cast also yields null for an
                // unexpected type, so both cases show the failure toast instead of throwing.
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
        // The invited count is shown whatever the program state is, and it falls back to 0 until
        // the referral info is loaded.
        Text(
            text = "Приглашено: ${info?.invitedTotal ?: 0}",
            color = muted,
        )
    }
}
