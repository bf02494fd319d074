package com.example.bondvpn.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.ServerItem

private val tvPanel = Color(0xFF16243B)
private val tvMuted = Color(0xFFB3C1D6)

/**
 * The TV home screen: status, profile and the connect, disconnect and refresh buttons on the left,
 * the server list on the right. Everything is reachable with the D-pad.
 */
@Composable
fun TvHomeScreen(
    status: String,
    apiMessage: String,
    profileState: ProfileState?,
    servers: List<ServerItem>,
    selectedServerId: Int?,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSelectServer: (Int) -> Unit,
    onRefresh: () -> Unit,
    premiumEnabled: Boolean,
) {
    // A null profile counts as no subscription, so paid servers stay locked until it loads.
    val hasPremiumAccess = profileState?.subscriptionActive == true
    // Screens lower than 600dp (a 1080p TV is 540dp) get the compact server buttons.
    val compact = LocalConfiguration.current.screenHeightDp < 600
    var hint by remember { mutableStateOf("") }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("BondVPN", color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineLarge)
            Text(status, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            profileState?.userName?.takeIf { it.isNotBlank() }?.let { Text(it, color = tvMuted) }
            if (hasPremiumAccess) {
                Text(
                    text = "Premium: " + profileState?.planName.orEmpty() + (profileState?.expiresAt?.let { " до $it" } ?: ""),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onConnect) { Text("Подключить", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = onDisconnect) { Text("Отключить") }
                OutlinedButton(onClick = onRefresh) { Text("Обновить") }
            }
            if (hint.isNotBlank()) {
                Text(hint, color = tvMuted)
            }
            if (apiMessage.isNotBlank()) {
                Text(apiMessage, color = tvMuted, style = MaterialTheme.typography.bodySmall)
            }
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Серверы", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            TvServersList(
                servers = servers,
                hasPremiumAccess = hasPremiumAccess,
                compact = compact,
                selectedServerId = selectedServerId,
                premiumEnabled = premiumEnabled,
                onServerFocused = { server -> hint = server.displayName },
                onLockedServerClick = { server ->
                    hint = server.displayName + ": " + if (premiumEnabled) "Требуется Premium" else "Недоступно в этой версии"
                },
                onServerClick = onSelectServer,
            )
        }
    }
}

@Composable
private fun TvServersList(
    servers: List<ServerItem>,
    hasPremiumAccess: Boolean,
    compact: Boolean,
    selectedServerId: Int?,
    premiumEnabled: Boolean,
    onServerFocused: (ServerItem) -> Unit,
    onLockedServerClick: (ServerItem) -> Unit,
    onServerClick: (Int) -> Unit,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        items(
            count = servers.size,
            key = TvServersListKeyLambda({ it.id }, servers),
            contentType = TvServersListContentTypeLambda(TvServersListDefaultContentType, servers),
            itemContent = tvServersListItemContent(
                servers,
                hasPremiumAccess,
                compact,
                selectedServerId,
                premiumEnabled,
                onServerFocused,
                onLockedServerClick,
                onServerClick,
            ),
        )
    }
}

@Composable
fun TvServerButton(
    compact: Boolean,
    text: String,
    selected: Boolean,
    locked: Boolean,
    premiumEnabled: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocused()
            }
            .border(
                width = 2.dp,
                color = if (focused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(12.dp),
            ),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else tvPanel,
            contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else Color.White,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 0.dp else 6.dp)) {
            Text(text, fontWeight = FontWeight.SemiBold)
            if (locked) {
                Text(
                    text = if (premiumEnabled) "Требуется Premium" else "Недоступно в этой версии",
                    color = tvMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
