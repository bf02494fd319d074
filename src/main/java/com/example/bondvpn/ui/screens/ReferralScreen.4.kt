package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ReferralMoneyState

private val panel = Color(0xFF16243B)
private val muted = Color(0xFFB3C1D6)

// The money summary item of the referral list: a panel with the available balance and the
// balance breakdown tiles, plus the debt line when a debt is present.
@Composable
private fun LazyItemScope.MoneyItem(state: ReferralMoneyState) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), color = panel) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Мой заработок", color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Доступно к выводу", color = muted, style = MaterialTheme.typography.bodySmall)
                // Balance fields are counts in kopeks and go through rubles() for display; none of
                // them is divided or rounded here.
                Text(rubles(state.balance.availableKopeks), color = Color(0xFF72E3BE), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) on both tiles splits the row width equally after the 8.dp gap, so
                // long labels wrap within their half and the columns stay aligned.
                ReferralBalanceTile("На проверке", rubles(state.balance.holdingKopeks), Modifier.weight(1f))
                ReferralBalanceTile("В заявках", rubles(state.balance.reservedKopeks), Modifier.weight(1f))
            }
            // The second row keeps the same two-tile layout as the first, so the four tiles form
            // an even grid.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReferralBalanceTile("Заморожено", rubles(state.balance.frozenKopeks), Modifier.weight(1f))
                ReferralBalanceTile("Выплачено", rubles(state.balance.paidKopeks), Modifier.weight(1f))
            }
            // The debt line appears only when debtKopeks is above zero; a zero or negative value
            // hides it instead of showing a zero amount.
            if (state.balance.debtKopeks > 0) {
                Text(
                    "Корректировка / долг: ${rubles(state.balance.debtKopeks)}",
                    color = Color(0xFFFFC77B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
