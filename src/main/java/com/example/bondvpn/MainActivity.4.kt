package com.example.bondvpn

import android.content.IntentFilter
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.update.ApkInstaller
import com.example.bondvpn.viewmodel.HomeViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object

    private lateinit var repository: BondRepository
    private lateinit var freeUsageTracker: FreeUsageTracker
    private lateinit var viewModel: HomeViewModel

    private val vpnStatusReceiver = VpnStatusReceiver()

    private var pendingInstallApk: File? = null
    private var vpnRuntimeSyncJob: Job? = null
    private var referralVisibilityJob: Job? = null
    private var supportUnreadJob: Job? = null

    override fun onStart() {
        super.onStart()

        registerAppNetworkCallbackSafe()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            vpnStatusReceiver,
            IntentFilter("com.example.bondvpn.VPN_STATUS")
        )
    }

    override fun onStop() {
        // Loops started in onResume are cancelled here, so they run from resume until stop, and
        // the receiver and network callback registered in onStart are released.
        referralVisibilityJob?.cancel()
        referralVisibilityJob = null
        supportUnreadJob?.cancel()
        supportUnreadJob = null
        vpnRuntimeSyncJob?.cancel()
        vpnRuntimeSyncJob = null

        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStatusReceiver)
        unregisterAppNetworkCallbackSafe()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        syncVpnStatusFromRuntimeState()
        queryVpnRuntimeStatus()
        startVpnRuntimeSyncLoop()
        scheduleApiRecovery("activity_resume")
        lifecycleScope.launch {
            try {
                repository.syncCurrentPushToken()
                android.util.Log.d("BondPush", "syncCurrentPushToken(): ok")
            } catch (e: Throwable) {
                android.util.Log.e("BondPush", "syncCurrentPushToken(): failed", e)
            }
        }
        // A resume refreshes routing without reconnecting; the manual refresh in refreshHome
        // reconnects.
        refreshRoutingRulesFromBondlab(reconnectIfRunning = false)
        refreshAdsConfigFromBondlab()
        // The previous loop is cancelled first so repeated resumes never leave two polling loops
        // running.
        referralVisibilityJob?.cancel()
        referralVisibilityJob = lifecycleScope.launch {
            while (true) {
                try {
                    val state = repository.getReferralMoney()
                    // The entry stays visible while referrals are enabled or any history or any
                    // nonzero balance exists, so money already earned stays reachable.
                    setReferralEntryVisible(
                        state.settings.enabled ||
                            state.entries.isNotEmpty() ||
                            state.payouts.isNotEmpty() ||
                            state.balance.availableKopeks != 0L ||
                            state.balance.holdingKopeks != 0L ||
                            state.balance.frozenKopeks != 0L ||
                            state.balance.reservedKopeks != 0L ||
                            state.balance.paidKopeks != 0L ||
                            state.balance.debtKopeks != 0L
                    )
                    // Closes an open referral screen once its entry is hidden.
                    if (!getReferralEntryVisible()) setReferralOpen(false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d("BondReferrals", "Visibility check unavailable: ${e.message}")
                }

                // Checks once a minute, including after a failed request.
                delay(60_000)
            }
        }

        // The pending APK waits until install permission is granted; it is cleared before
        // installing so a later resume does not start the same install again.
        pendingInstallApk?.let { apk ->
            if (ApkInstaller.canRequestPackageInstalls(this)) {
                pendingInstallApk = null
                ApkInstaller.installApk(this, apk)
            }
        }

        // Loads plans silently only when none are cached and no load is running, to avoid
        // duplicate requests.
        if (getPremiumEnabled() && getBillingPlans().isEmpty() && !isBillingLoading()) {
            loadBillingPlans(showErrorDialog = false)
        }

        resumePurchasePollingIfNeeded()

        supportUnreadJob?.cancel()
        supportUnreadJob = lifecycleScope.launch {
            while (true) {
                try {
                    // Skips polling while support is open and updates the count only on an ok
                    // response.
                    if (!getSupportOpen()) {
                        val response = repository.getSupportUnread()
                        if (response.ok) setSupportUnreadCount(response.unreadMessages)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d("BondSupport", "Unread check unavailable: ${e.message}")
                }
                delay(90_000)
            }
        }
    }

    private fun closeReferral() {
        setReferralOpen(false)
        setReferralCodeEntryOnOpen(false)
    }

    private fun closeSupport() {
        setSupportOpen(false)
        setSupportPushTicketId(null)
        refreshSupportUnread()
    }

    private fun onSupportUnreadChanged(count: Int) = setSupportUnreadCount(count)

    private fun openReferral() {
        // The code-entry flag is set before opening so the screen reads it on open.
        setReferralCodeEntryOnOpen(false)
        setReferralOpen(true)
    }

    private fun openReferralCodeEntry() {
        setReferralCodeEntryOnOpen(true)
        setReferralOpen(true)
    }

    private fun openSupport() {
        setSupportPushTicketId(null)
        setSupportOpen(true)
    }

    private fun selectServer(serverId: Int) {
        viewModel.selectServer(serverId)
        // Only free servers are recorded by the usage tracker.
        if (isFreeServerId(serverId)) freeUsageTracker.onFreeOpened(serverId)
    }

    private fun refreshHome() {
        viewModel.refreshProfile()
        refreshRoutingRulesFromBondlab(reconnectIfRunning = true)
        refreshAdsConfigFromBondlab()
    }

    private fun connectVpn() = tryConnectVpnSmart()

    private fun disconnectVpn() = tryDisconnectVpnSmart()

    private fun checkUpdates() = checkForAppUpdates(force = true)

    private fun onBypassPackageToggled(packageName: String, enabled: Boolean) =
        updateBypassPackage(packageName, enabled)

    private fun onClearBypassPackages() = clearBypassPackages()

    private fun onAddBypassDomain(domain: String) = addBypassDomain(domain)

    private fun onRemoveBypassDomain(domain: String) = removeBypassDomain(domain)

    private fun onClearBypassDomains() = clearBypassDomains()

    private fun onApplySocialPreset() = applySocialVpnPreset()

    private fun onResetRouting() = resetVpnRoutingToDefault()

    private fun reloadBillingPlans() = loadBillingPlans(showErrorDialog = true)

    private fun purchasePlan(planKey: String) = startBillingPurchase(planKey)
}
