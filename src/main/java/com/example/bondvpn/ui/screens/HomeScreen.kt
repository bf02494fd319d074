package com.example.bondvpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.bondvpn.data.model.BillingPlanItem
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.InstalledAppInfo
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.model.isActuallyFree
import com.example.bondvpn.utils.measurePingFromConfigJson

private val homePanel = Color(0xFF16243B)
private val homeMuted = Color(0xFFB3C1D6)

/**
 * The home screen: VPN status and the connect button, the selected server, and the entries to the
 * server picker, split tunnelling, Premium, referrals, support and the update check. The three
 * dialogs are this screen's own state; every action goes to the caller through the callbacks.
 */
@Composable
fun HomeScreen(
    vpnStatus: String,
    apiResult: String,
    profileState: ProfileState?,
    servers: List<ServerItem>,
    selectedServerId: Int?,
    selectedConfig: ConfigResponse?,
    installedApps: List<InstalledAppInfo>,
    bypassPackages: Set<String>,
    bypassDomains: Set<String>,
    routingMode: VpnRoutingMode,
    isUpdateDownloading: Boolean,
    updateProgressPercent: Int,
    updateProgressText: String,
    billingPlans: List<BillingPlanItem>,
    isBillingLoading: Boolean,
    isPurchaseBusy: Boolean,
    billingStatusKey: String,
    premiumDisplayEnabled: Boolean,
    supportUnreadCount: Int,
    referralEnabled: Boolean,
    onToggleVpn: () -> Unit,
    onRefresh: () -> Unit,
    onSelectLocation: (Int) -> Unit,
    onToggleBypassPackage: (String, Boolean) -> Unit,
    onClearBypassPackages: () -> Unit,
    onAddBypassDomain: (String) -> Unit,
    onRemoveBypassDomain: (String) -> Unit,
    onClearBypassDomains: () -> Unit,
    onApplySocialPreset: () -> Unit,
    onResetRouting: () -> Unit,
    onOpenReferral: () -> Unit,
    onOpenReferralCodeEntry: () -> Unit,
    onOpenSupport: () -> Unit,
    onCheckUpdates: () -> Unit,
    onReloadPlans: () -> Unit,
    onBuySubscription: (String) -> Unit,
) {
    var serverPickerOpen by remember { mutableStateOf(false) }
    var premiumOpen by remember { mutableStateOf(false) }
    var splitTunnelingOpen by remember { mutableStateOf(false) }

    // A null profile counts as no subscription, so paid servers stay locked until it loads.
    val hasPremiumAccess = profileState?.subscriptionActive == true
    val selectedServer = servers.firstOrNull { it.id == selectedServerId }
    val vpnRunning = isVpnRunningStatus(vpnStatus)

    // The ping of the selected server's config is measured again whenever that config changes.
    var pingMs by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(selectedConfig?.configJson) {
        pingMs = selectedConfig?.let { measurePingFromConfigJson(it.configJson) }
    }
    val pingText = pingMs?.let { "$it мс" } ?: "—"

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Adds a fixed 8dp gap as its own lazy-list item.
        item {
            Spacer(Modifier.height(8.dp))
        }

        item {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("BondVPN", color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
                Text(
                    text = vpnStatus,
                    color = if (vpnRunning) MaterialTheme.colorScheme.primary else homeMuted,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                profileState?.userName?.takeIf { it.isNotBlank() }?.let { Text(it, color = homeMuted) }
                if (hasPremiumAccess) {
                    Text(
                        text = "Premium: " + profileState?.planName.orEmpty() + (profileState?.expiresAt?.let { " до $it" } ?: ""),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        item {
            Button(
                onClick = onToggleVpn,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                Text(if (vpnRunning) "Отключить" else "Подключить", fontWeight = FontWeight.Bold)
            }
        }

        item {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = homePanel) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(selectedServer?.displayName ?: "—", color = Color.White, fontWeight = FontWeight.Bold)
                    if (selectedConfig != null) {
                        Text("Пинг: " + pingText, color = homeMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    Button(onClick = { serverPickerOpen = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Выбрать сервер", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon has no content description, so screen readers read only the label. The two
                // leading spaces in the text are the only gap between the 18dp icon and the label.
                OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text("  Обновить", fontWeight = FontWeight.SemiBold)
                }
                // Same layout as the refresh button: a decorative 18dp icon, then two spaces of
                // padding inside the label.
                OutlinedButton(onClick = { serverPickerOpen = true }, modifier = Modifier.weight(1f)) {
                    Icon(
                        imageVector = Icons.Default.Language,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text("  Серверы", fontWeight = FontWeight.SemiBold)
                }
            }
        }

        item {
            OutlinedButton(onClick = { splitTunnelingOpen = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Исключения VPN: " + (bypassPackages.size + bypassDomains.size))
            }
        }

        if (premiumDisplayEnabled) {
            item {
                Button(onClick = { premiumOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (hasPremiumAccess) "Premium активен" else "BondVPN Premium", fontWeight = FontWeight.SemiBold)
                }
            }
        }

        if (referralEnabled) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label breaks onto two lines with an explicit newline, so maxLines = 2 fits it
                    // exactly. A longer label would be cut off at two lines.
                    OutlinedButton(onClick = onOpenReferral, modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Моя реферальная\nпрограмма",
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    OutlinedButton(onClick = onOpenReferralCodeEntry, modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Ввести код друга",
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        item {
            OutlinedButton(onClick = onOpenSupport, modifier = Modifier.fillMaxWidth()) {
                Text(if (supportUnreadCount > 0) "Поддержка ($supportUnreadCount)" else "Поддержка")
            }
        }

        item {
            if (isUpdateDownloading) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) {
                        Text("Обновление загружается", fontWeight = FontWeight.SemiBold)
                    }
                    // A percent of -1 means the size is unknown, so the bar runs without a value.
                    if (updateProgressPercent in 0..100) {
                        LinearProgressIndicator(progress = { updateProgressPercent / 100f }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    if (updateProgressText.isNotBlank()) {
                        Text(updateProgressText, color = homeMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                // Same icon-and-spaced-label pattern as the other refresh buttons.
                OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text("  Проверить обновления", fontWeight = FontWeight.SemiBold)
                }
            }
        }

        if (apiResult.isNotBlank()) {
            item {
                Text(apiResult, color = homeMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        }

        item {
            Spacer(Modifier.height(8.dp))
        }
    }

    if (serverPickerOpen) {
        ServerPickerDialog(
            servers = servers,
            selectedServerId = selectedServerId,
            hasPremiumAccess = hasPremiumAccess,
            premiumEnabled = premiumDisplayEnabled,
            pingText = pingText,
            onSelect = { serverId ->
                serverPickerOpen = false
                onSelectLocation(serverId)
            },
            onDismiss = { serverPickerOpen = false },
        )
    }

    if (premiumOpen) {
        PremiumDialog(
            billingPlans = billingPlans,
            isBillingLoading = isBillingLoading,
            isPurchaseBusy = isPurchaseBusy,
            billingStatusKey = billingStatusKey,
            onReloadPlans = onReloadPlans,
            onBuyPlan = { plan -> onBuySubscription(plan.planKey) },
            onDismiss = { premiumOpen = false },
        )
    }

    if (splitTunnelingOpen) {
        SplitTunnelingDialog(
            installedApps = installedApps,
            bypassPackages = bypassPackages,
            bypassDomains = bypassDomains,
            routingMode = routingMode,
            onTogglePackage = onToggleBypassPackage,
            onClearPackages = onClearBypassPackages,
            onAddDomain = onAddBypassDomain,
            onRemoveDomain = onRemoveBypassDomain,
            onClearDomains = onClearBypassDomains,
            onApplySocialPreset = onApplySocialPreset,
            onResetRouting = onResetRouting,
            onDismiss = { splitTunnelingOpen = false },
        )
    }
}

/**
 * The statuses in which the tunnel is up or coming up (those MainActivity.toggleVpn stops): the
 * main button disconnects then, and connects otherwise.
 */
private fun isVpnRunningStatus(status: String): Boolean {
    val lower = status.lowercase()
    return lower.contains("подключено") ||
        lower.contains("подключение") ||
        lower.contains("на паузе") ||
        lower.contains("восстановление") ||
        lower.contains("ожидание интернета") ||
        lower.contains("ограничен")
}

@Composable
private fun ServerPickerDialog(
    servers: List<ServerItem>,
    selectedServerId: Int?,
    hasPremiumAccess: Boolean,
    premiumEnabled: Boolean,
    pingText: String,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        title = {
            Text("Выбор сервера", fontWeight = FontWeight.Bold)
        },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = servers.size,
                    // Applies key to the item at index; index must lie within items.
                    key = { index -> servers[index].id },
                    // Maps every item to null, whatever its value.
                    contentType = { null },
                ) { index ->
                    val server = servers[index]
                    // A null selectedServerId selects nothing, since == true turns the null comparison into
                    // false.
                    val isSelected = selectedServerId?.let { server.id == it } == true
                    val actuallyFree = isActuallyFree(server)
                    val isLocked = !actuallyFree && !hasPremiumAccess

                    // Order matters: free beats locked and locked beats selected, so a locked selected server
                    // shows lock text, not ping.
                    val statusText = when {
                        actuallyFree -> "Бесплатный сервер"
                        isLocked && !premiumEnabled -> "Недоступно в этой версии"
                        isLocked -> "Требуется Premium"
                        isSelected -> "Пинг: " + pingText
                        else -> "Нажми для выбора"
                    }

                    ServerRow(
                        server,
                        isSelected,
                        isLocked,
                        statusText,
                        { onSelect(server.id) },
                    )
                }
            }
        },
    )
}

@Composable
private fun ServerRow(
    server: ServerItem,
    isSelected: Boolean,
    isLocked: Boolean,
    statusText: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else homePanel,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = server.displayName,
                color = if (isLocked) homeMuted else Color.White,
                fontWeight = FontWeight.SemiBold,
            )
            Text(statusText, color = homeMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PremiumDialog(
    billingPlans: List<BillingPlanItem>,
    isBillingLoading: Boolean,
    isPurchaseBusy: Boolean,
    billingStatusKey: String,
    onReloadPlans: () -> Unit,
    onBuyPlan: (BillingPlanItem) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        // This label matches the one in the server picker, but the two are separate values. Editing
        // one does not change the other.
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        title = {
            Text("BondVPN Premium", fontWeight = FontWeight.ExtraBold)
        },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = homePanel)) {
                        // Inner padding is 14dp, with 8dp between the title and each benefit row.
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The title colour is fixed white rather than taken from the theme, so it does not
                            // follow theme changes.
                            Text(
                                text = "Преимущества подписки",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // The benefits appear in the order of these calls.
                            PremiumBenefitRow("Более высокая скорость")
                            PremiumBenefitRow("Стабильное подключение")
                            PremiumBenefitRow("Полный доступ ко всем серверам")
                            PremiumBenefitRow("Удобная оплата прямо в приложении")
                        }
                    }
                }
                if (isBillingLoading) {
                    item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
                }
                if (billingStatusKey.isNotBlank()) {
                    item { Text(billingStatusKey, color = homeMuted, style = MaterialTheme.typography.bodySmall) }
                }
                items(
                    count = billingPlans.size,
                    // Applies key to the item at index; index must lie within items.
                    key = { index -> billingPlans[index].planKey },
                    // Maps every item to null, whatever its value.
                    contentType = { null },
                ) { index ->
                    val plan = billingPlans[index]
                    PremiumPlanCard(plan, isPurchaseBusy, onBuyPlan)
                }
                item {
                    OutlinedButton(onClick = onReloadPlans, enabled = !isBillingLoading, modifier = Modifier.fillMaxWidth()) {
                        Text("Обновить тарифы", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
    )
}

@Composable
private fun PremiumBenefitRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun PremiumPlanCard(
    plan: BillingPlanItem,
    isPurchaseBusy: Boolean,
    onBuyPlan: (BillingPlanItem) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = homePanel) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(plan.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                Text("${plan.amountRub} ₽ · ${plan.durationDays} дн.", color = homeMuted, style = MaterialTheme.typography.bodySmall)
            }
            // While a purchase is being prepared or checked, no second one can be started.
            Button(onClick = { onBuyPlan(plan) }, enabled = !isPurchaseBusy) {
                Text("Выбрать", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun SplitTunnelingDialog(
    installedApps: List<InstalledAppInfo>,
    bypassPackages: Set<String>,
    bypassDomains: Set<String>,
    routingMode: VpnRoutingMode,
    onTogglePackage: (String, Boolean) -> Unit,
    onClearPackages: () -> Unit,
    onAddDomain: (String) -> Unit,
    onRemoveDomain: (String) -> Unit,
    onClearDomains: () -> Unit,
    onApplySocialPreset: () -> Unit,
    onResetRouting: () -> Unit,
    onDismiss: () -> Unit,
) {
    var domainInput by remember { mutableStateOf("") }
    var appQuery by remember { mutableStateOf("") }
    val domains = bypassDomains.toList()
    val apps = installedApps.filter {
        appQuery.isBlank() ||
            it.appName.contains(appQuery.trim(), ignoreCase = true) ||
            it.packageName.contains(appQuery.trim(), ignoreCase = true)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Готово")
            }
        },
        title = {
            Text("Исключения VPN", fontWeight = FontWeight.Bold)
        },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = domainInput,
                            onValueChange = { domainInput = it },
                            label = {
                                Text("Домен")
                            },
                            placeholder = {
                                Text("sberbank.ru")
                            },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        Button(onClick = {
                            onAddDomain(domainInput)
                            domainInput = ""
                        }) {
                            Text("+", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                items(
                    count = domains.size,
                    // Applies key to the item at index; index must lie within items.
                    key = { index -> domains[index] },
                    // Maps every item to null, whatever its value.
                    contentType = { null },
                ) { index ->
                    val domain = domains[index]
                    DomainBypassRow(
                        domain,
                        { onRemoveDomain(domain) },
                    )
                }
                if (domains.isNotEmpty()) {
                    item {
                        OutlinedButton(onClick = onClearDomains, modifier = Modifier.fillMaxWidth()) {
                            Text("Очистить сайты")
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onApplySocialPreset, modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (routingMode == VpnRoutingMode.SOCIAL_ONLY) "Только соцсети ✓" else "Только соцсети",
                                textAlign = TextAlign.Center,
                            )
                        }
                        OutlinedButton(onClick = onResetRouting, modifier = Modifier.weight(1f)) {
                            Text("Сбросить", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = appQuery,
                        onValueChange = { appQuery = it },
                        label = {
                            Text("Поиск приложения")
                        },
                        placeholder = {
                            Text("Название или пакет")
                        },
                        leadingIcon = {
                            Icon(imageVector = Icons.Default.Search, contentDescription = null)
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (bypassPackages.isNotEmpty()) {
                    item {
                        TextButton(onClick = onClearPackages) {
                            Text("Сбросить")
                        }
                    }
                }
                items(
                    count = apps.size,
                    // An index outside items throws, and the key is never null.
                    key = { index -> apps[index].packageName },
                    // Unlike the key, the content type may be null.
                    contentType = { null },
                ) { index ->
                    val app = apps[index]
                    // Recomputed on each pass, so a change to bypassPackages updates the row.
                    val bypass =
                        bypassPackages.contains(app.packageName)
                    // Reuse the remembered toggle callback while the handler and app stay the same
                    val onToggle = remember(onTogglePackage, app) { SplitTunnelingPackageToggle(onTogglePackage, app) }
                    AppBypassRow(
                        app,
                        bypass,
                        onToggle,
                    )
                }
            }
        },
    )
}

@Composable
private fun DomainBypassRow(
    domain: String,
    onRemove: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(domain, color = Color.White, modifier = Modifier.weight(1f))
        TextButton(onClick = onRemove) {
            Text("Удалить")
        }
    }
}

@Composable
private fun AppBypassRow(
    app: InstalledAppInfo,
    bypass: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(app.appName, color = Color.White)
            Text(app.packageName, color = homeMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = bypass, onCheckedChange = onToggle)
    }
}
