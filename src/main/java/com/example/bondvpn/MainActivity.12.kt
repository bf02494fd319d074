package com.example.bondvpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.viewmodel.HomeViewModel
import com.example.bondvpn.vpn.BondVpnService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private enum class AdPlacement { CONNECT, DISCONNECT }

    private lateinit var viewModel: HomeViewModel
    private lateinit var freeUsageTracker: FreeUsageTracker
    private var isAdFlowRunning = false
    private var vpnStartPending = false
    private var pendingVpnConfig: ConfigResponse? = null
    private val vpnRequestCode = 1001

    private var lastFreeConnectedServerId: Int? = null
    private var apiRecoveryJob: kotlinx.coroutines.Job? = null
    private var vpnUiWatchdogJob: kotlinx.coroutines.Job? = null
    private var lastApiRecoveryAt: Long = 0L
    private var appNetworkCallbackRegistered = false

    /**
     * Falls back to -1 when the setting is absent or cannot be read.
     */
    private fun currentBootCount(): Int =
        runCatching {
            Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)

    private fun queryVpnRuntimeStatus() {
        runCatching {
            val intent = Intent(this, BondVpnService::class.java).apply {
                action = "com.example.bondvpn.QUERY_STATUS"
            }
            startService(intent)
        }.onFailure {
            Log.w("BondVpnStatus", "QUERY_STATUS failed", it)
        }
    }

    private fun tryConnectVpnSmart() {
        // Taps during an ad are dropped so actions and ads do not stack.
        if (isAdFlowRunning) {
            Log.d("BondAds", "Connect ignored: ad flow is running")
            return
        }
        cancelVpnUiWatchdog()
        vpnStartPending = true
        viewModel.setVpnStatus("Подключение...")

        viewModel.prepareConnection(
            onReady = { config ->
                val isFree = isFreeServerId(config.serverId)
                if (isFree) {
                    freeUsageTracker.onConnectStart(config.serverId)
                }
                runAfterInterstitialAd(AdPlacement.CONNECT) {
                    prepareVpnPermissionAndStart(config)
                }
            },
            onFailure = { message ->
                vpnStartPending = false
                viewModel.setVpnStatus(toUserStatusText(message))
            }
        )
    }

    private fun prepareVpnPermissionAndStart(config: ConfigResponse) {
        pendingVpnConfig = config

        // A non-null intent means user consent is still needed; the config stays in
        // pendingVpnConfig until then.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            // Диалог системного VPN разрешения — рекламу сюда не ставим
            startActivityForResult(intent, vpnRequestCode)
            return
        }

        // Permission already granted, so nothing is left pending.
        pendingVpnConfig = null
        startVpnWithConfig(
            serverId = config.serverId,
            serverName = config.serverName,
            configJson = config.configJson
        )
    }

    private fun tryDisconnectVpnSmart() {
        if (isAdFlowRunning) {
            Log.d("BondAds", "Disconnect ignored: ad flow is running")
            return
        }

        vpnStartPending = false
        cancelVpnUiWatchdog()
        viewModel.setVpnStatus("Отключение...")
        runAfterInterstitialAd(AdPlacement.DISCONNECT) {
            // Free-usage bookkeeping uses the currently selected server, not the one last recorded
            // as connected.
            val freeId = getSelectedFreeServerId()
            if (freeId != null) {
                freeUsageTracker.onDisconnect(freeId)
                lastFreeConnectedServerId = null
            }
            sendVpnAction("com.example.bondvpn.DISCONNECT", "Отключение...")
        }
    }

    private fun startVpnWithConfig(serverId: Int, serverName: String, configJson: String) {
        // Cleared before armVpnUiWatchdog below, which does nothing while a start is pending.
        vpnStartPending = false

        val intent = Intent(this, BondVpnService::class.java).apply {
            action = "com.example.bondvpn.CONNECT"
            putExtra("extra_server_id", serverId)
            putExtra("extra_server_name", serverName)
            putExtra("extra_config_json", configJson)
        }

        startService(intent)
        viewModel.setVpnStatus("Подключение...")
        armVpnUiWatchdog()
    }

    private fun sendVpnAction(action: String, statusText: String? = null) {
        val intent = Intent(this, BondVpnService::class.java).apply {
            this.action = action
        }

        startService(intent)

        // A null or blank status leaves the displayed status unchanged.
        toSafeVpnStatusForUi(statusText)
            ?.takeIf { it.isNotBlank() }
            ?.let { viewModel.setVpnStatus(it) }
    }

    private fun isFreeServerId(serverId: Int?): Boolean {
        if (serverId == null) return false
        // Id 999 counts as free even when it is not in the loaded server list.
        if (serverId == 999) return true

        // An id missing from the loaded list counts as not free.
        return viewModel.state.servers.firstOrNull { it.id == serverId }?.isFree == true
    }

    private fun getSelectedFreeServerId(): Int? {
        val selectedId = viewModel.state.selectedServerId ?: return null
        return if (isFreeServerId(selectedId)) selectedId else null
    }

    private val appNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            scheduleApiRecovery("default network available")
        }

        override fun onCapabilitiesChanged(
            network: android.net.Network,
            networkCapabilities: NetworkCapabilities
        ) {
            // Only validated non-VPN networks trigger recovery; VPN capability changes are ignored
            // here.
            if (
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                scheduleApiRecovery("default network validated")
            }
        }
    }

    private fun registerAppNetworkCallbackSafe() {
        if (appNetworkCallbackRegistered) return
        runCatching {
            getConnectivityManager().registerDefaultNetworkCallback(appNetworkCallback)
            // Set only after registration succeeds, so a failed attempt can be retried.
            appNetworkCallbackRegistered = true
        }.onFailure {
            Log.w("BondNetwork", "registerDefaultNetworkCallback() failed", it)
        }
    }

    private fun unregisterAppNetworkCallbackSafe() {
        if (!appNetworkCallbackRegistered) return
        runCatching {
            getConnectivityManager().unregisterNetworkCallback(appNetworkCallback)
        }.onFailure {
            Log.w("BondNetwork", "unregisterDefaultNetworkCallback() failed", it)
        }
        // Cleared even if unregistering threw, so a later register call is not blocked.
        appNetworkCallbackRegistered = false
    }

    private fun scheduleApiRecovery(reason: String) {
        val now = System.currentTimeMillis()
        // At most one recovery per 3 s. The timestamp is set only after a recovery actually runs,
        // so calls that bail out early do not start the window.
        if (now - lastApiRecoveryAt < 3_000) return

        // Debounces bursts of network callbacks: each new call replaces the pending job, and the
        // 700 ms delay lets the active network settle before it is inspected.
        apiRecoveryJob?.cancel()
        apiRecoveryJob = lifecycleScope.launch {
            delay(700)

            val cm = getConnectivityManager()
            val network = cm.activeNetwork ?: return@launch
            val caps = cm.getNetworkCapabilities(network) ?: return@launch

            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@launch
            // Recovery is skipped while the active network is the VPN itself.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@launch

            lastApiRecoveryAt = System.currentTimeMillis()

            Log.d("BondNetwork", "API recovery: $reason")

            viewModel.loadServers()
            viewModel.refreshProfile()
        }
    }

    private fun armVpnUiWatchdog() {
        // Returns while a start is still pending, so startVpnWithConfig must clear vpnStartPending
        // before calling this or the watchdog is never armed.
        if (vpnStartPending) return

        vpnUiWatchdogJob?.cancel()
        vpnUiWatchdogJob = lifecycleScope.launch {
            // After 35 s still showing a connecting status, the UI is reset unless the persisted
            // runtime state reports the tunnel connected.
            delay(35_000)

            if (!isConnectingStatus(viewModel.state.vpnStatus)) return@launch

            val runtimePrefs = getSharedPreferences("bondvpn_runtime_state", Context.MODE_PRIVATE)
            val runtimeConnected = runtimePrefs.getBoolean("vpn_connected", false)

            if (runtimeConnected) return@launch

            if (isConnectingStatus(viewModel.state.vpnStatus)) {
                Log.w("BondVpnStatus", "UI watchdog cleared stale connecting state")
                forceDisconnectedUiState("ui_connecting_watchdog")
            }
        }
    }

    private fun cancelVpnUiWatchdog() {
        vpnUiWatchdogJob?.cancel()
        vpnUiWatchdogJob = null
    }

    private fun forceDisconnectedUiState(reason: String) {
        cancelVpnUiWatchdog()

        // Persists the disconnected state together with the boot count, which is -1 when
        // unavailable.
        getSharedPreferences("bondvpn_runtime_state", Context.MODE_PRIVATE)
            .edit()
            .putString("vpn_status", "Отключено")
            .putBoolean("vpn_connected", false)
            .putLong("vpn_updated_at", System.currentTimeMillis())
            .putInt("vpn_boot_count", currentBootCount())
            .apply()

        lastFreeConnectedServerId?.let {
            freeUsageTracker.onDisconnect(it)
            lastFreeConnectedServerId = null
        }

        viewModel.setVpnStatus("Отключено")

        Log.d("BondVpnStatus", "Forced disconnected UI state: $reason")
    }

    companion object {

    }
}
