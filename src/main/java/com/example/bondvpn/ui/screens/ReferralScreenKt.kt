package com.example.bondvpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.CoroutineScope

private val panel = Color(0xFF16243B)

private val muted = Color(0xFFB3C1D6)

private val accent = Color(0xFF79AFFF)

/**
 * Header row for the referral list; the states it receives are handed unchanged to loadReferrals.
 */
@Composable
private fun LazyItemScope.referralActions(onRefresh: () -> Unit, scope: CoroutineScope, repository: BondRepository, loading: MutableState<Boolean>, data: MutableState<String>, error: MutableState<String?>, stats: MutableState<String>, links: MutableState<String>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onRefresh, contentPadding = PaddingValues(0.dp, 0.dp)) {
            Text("Пригласи друга")
        }
        // weight(1f) lets the title take the leftover width so the refresh button stays at the
        // row's end, and maxLines = 1 keeps the row one line tall.
        Text(text = "Пригласи друга", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        // Reloads the referral data on demand; disabled while a load is running.
        val refresh: () -> Unit = remember(scope, repository) {
            { loadReferrals(scope, loading, data, repository, error, stats, links) }
        }
        // loading.value is read during composition, so the button re-enables once the load clears
        // the flag.
        TextButton(onClick = refresh, enabled = !loading.value, contentPadding = PaddingValues(4.dp, 0.dp)) {
            // The label turns muted while disabled and accent once enabled.
            Text(
                text = "Обновить",
                color = if (loading.value) muted else accent,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun LazyItemScope.referralCard(loading: MutableState<Boolean>, data: MutableState<String>, error: MutableState<String?>, context: Context) {
    // The panel color and 16 dp corners set this card apart from the screen background.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        referralCardContent(loading, data, error, context)
    }
}
