package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ReferralEntry
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState

private val muted = Color(0xFFB3C1D6)

val accent = Color(0xFF79AFFF)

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
        // The reward suffix appears only for positive days, e.g. 7 gives " · +7 дн."; zero adds
        // nothing.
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
    if (!isBusy(busy)) {
        setFlag(visible, false)
    }
}

@Composable
fun ReferralContent(
    loading: MutableState<Boolean>,
    moneyState: MutableState<ReferralMoneyState?>,
    info: MutableState<ReferralInfo?>,
    accepted: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>
) {
    // The branches are tried in order; only the first match renders, so the input form appears
    // only when every earlier check fails.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (isLoading(loading)) {
            CircularProgressIndicator(color = accent)
            Text(text = "Загружаем данные программы...")
        } else if (moneyStateOf(moneyState)?.settings?.enabled != true) {
            Text(
                text = "Реферальная программа сейчас недоступна."
            )
        } else if (moneyStateOf(moneyState)?.restrictions?.full == true) {
            Text(
                text = "Участие в реферальной программе ограничено администратором."
            )
        } else if (referralInfoOf(info) == null) {
            Text(
                text = "Не удалось получить информацию. Попробуй обновить экран."
            )
        } else if (acceptedOf(accepted)) {
            Text(
                text = "Код принят! Начисления появятся после выполнения условий программы."
            )
        } else if (referralInfoOf(info)?.myInvitation != null) {
            Text(
                text = "Код приглашения уже применён к твоему аккаунту."
            )
        } else {
            Text(
                text = "Код друга можно применить в течение 48 часов после первого успешного VPN-подключения."
            )
            val state = codeOf(code)
            // Codes are capped at 16 characters; editing clears the previous error.
            val onValueChange = remember {
                { next: String ->
                    setCode(code, next.take(16))
                    setError(error, null as String?)
                }
            }
            OutlinedTextField(
                value = state,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Код друга", color = muted) },
                singleLine = true
            )
            // The error text renders only in the input branch, under the field.
            errorOf(error)?.let {
                Text(text = it, color = Color(0xFFFFC77B))
            }
        }
    }
}
