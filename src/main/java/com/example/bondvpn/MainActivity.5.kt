package com.example.bondvpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.ads.YandexAdsManager
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.model.InstalledAppInfo
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.AdsConfigRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.RoutingRulesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object

    private val notificationPermissionRequestCode: Int

    private var vpnRuntimeSyncJob: Job? = null
    private var vpnUiWatchdogJob: Job? = null
    private var apiRecoveryJob: Job? = null
    private var billingPollingJob: Job? = null

    private var pendingInvoiceId: String? = null
    private var pendingInvoicePlanTitle: String? = null

    private lateinit var repository: BondRepository

    private lateinit var appPreferences: AppPreferences
    private lateinit var freeUsageTracker: FreeUsageTracker
    lateinit var yandexAdsManager: YandexAdsManager
        private set


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later intent reads see this newest launch, not the one
        // that created the activity.
        setIntent(intent)

        handleDeepLink(intent)
        handleSupportNotification(intent)
    }
    override fun onDestroy() {
        dismissUpdateProgressDialog()
        billingPollingJob?.cancel()
        vpnUiWatchdogJob?.cancel()
        vpnRuntimeSyncJob?.cancel()
        apiRecoveryJob?.cancel()
        unregisterAppNetworkCallbackSafe()
        freeUsageTracker.release()

        // This manager may never have been set if the activity is destroyed early; releasing it
        // unset would throw.
        if (::yandexAdsManager.isInitialized) {
            yandexAdsManager.release()
        }
        super.onDestroy()
    }
    private fun requestNotificationPermissionIfNeeded() {
        // The notification permission is only requested at runtime from API 33; on older releases
        // nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            return
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            notificationPermissionRequestCode
        )
    }

    internal fun loadInstalledApps(): List<InstalledAppInfo> {
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        
        val resolvedApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            // Before API 33 only the int-flags overload exists; 0 applies no extra match flags.
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(
                intent,
                0
            )
        }

        return resolvedApps
            .mapNotNull { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
                // The app's own package is left out, so it can never be picked for routing against
                // itself.
                if (packageName == applicationContext.packageName) return@mapNotNull null

                // A missing or blank label falls back to the package name, so every entry has
                // non-empty text to show and sort by.
                val label = resolveInfo
                    .loadLabel(packageManager)
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: packageName

                InstalledAppInfo(
                    packageName = packageName,
                    label = label
                )
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
    private lateinit var routingRulesRepository: RoutingRulesRepository
    private lateinit var adsConfigRepository: AdsConfigRepository

    private fun refreshRoutingRulesFromBondlab(reconnectIfRunning: Boolean) {
        lifecycleScope.launch {
            runCatching {
                routingRulesRepository.fetchRules()
            }.onSuccess { remoteRules ->
                if (remoteRules == null) {
                    Log.w("BondRouting", "refreshRoutingRulesFromBondlab(): no rules")
                    return@onSuccess
                }
                appPreferences.setRemoteRoutingRules(remoteRules)
                Log.d(
                    "BondRouting",
                    "Remote rules saved: apps=${remoteRules.normalDirectApps.size}, " +
                        "domains=${remoteRules.normalDirectDomains.size}, " +
                        "social=${remoteRules.socialAllowedApps.size}"
                )

                // The saved rules take effect on a running tunnel only when the caller asks for a
                // reapply.
                if (reconnectIfRunning) {
                    applySplitTunnelingChanges()
                }
            }.onFailure { error ->
                Log.e("BondRouting", "refreshRoutingRulesFromBondlab(): failed", error)
            }
        }
    }
    private fun refreshAdsConfigFromBondlab() {
        lifecycleScope.launch {
            runCatching {
                adsConfigRepository.fetchConfig()
            }.onSuccess { config ->
                if (config == null) {
                    Log.w("BondAds", "refreshAdsConfigFromBondlab(): no config")
                    // A null config keeps the stored ads config and the current premium setting
                    // unchanged.
                    return@onSuccess
                }
                appPreferences.setAdsConfig(config)

                // Premium stays enabled unless the remote config explicitly turns it off.
                setPremiumEnabled(config.premiumEnabled ?: true)
                // Turning premium off also drops plans, any pending invoice and its polling, so no
                // purchase stays in progress.
                if (!getPremiumEnabled()) {
                    clearPremiumBillingState()
                }

                Log.d(
                    "BondAds",
                    "Ads config saved: " +
                        "enabled=${config.enabled}, " +
                        "provider=${config.provider}, " +
                        "connect=${config.showOnConnect}, " +
                        "disconnect=${config.showOnDisconnect}, " +
                        "premiumAds=${config.showForPremium}, " +
                        "premiumEnabled=${getPremiumEnabled()}"
                )
            }.onFailure { error ->
                Log.e("BondAds", "refreshAdsConfigFromBondlab(): failed", error)
            }
        }
    }
    private fun clearPremiumBillingState() {
        setBillingPlans(emptyList())
        setBillingStatusText("")
        setBillingLoading(false)
        setPurchaseBusy(false)

        pendingInvoiceId = null
        pendingInvoicePlanTitle = null

        // Cancelling before clearing the reference stops an in-flight poll from acting on the
        // invoice just discarded.
        billingPollingJob?.cancel()
        billingPollingJob = null
    }
}
