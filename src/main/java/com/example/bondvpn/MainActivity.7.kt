package com.example.bondvpn

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Routing and split-tunnelling helpers: clearing bypass domains, applying the social-apps
// preset, resetting routing to the default, and re-applying split tunnelling to a live VPN
// connection.
class MainActivity : ComponentActivity() {
    private lateinit var viewModel: HomeViewModel
    private lateinit var appPreferences: AppPreferences
    private fun clearBypassDomains() {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.clearBypassDomains()
            applySplitTunnelingChanges()
        }
    }

    private fun applySocialVpnPreset() {
        lifecycleScope.launch {
            val remoteSocial = appPreferences.remoteSocialAllowedAppsFlow.first()
            // A non-empty remote list replaces the defaults entirely, and only installed packages
            // are kept.
            val socialPackages = (if (remoteSocial.isEmpty()) DEFAULT_SOCIAL_PACKAGES else remoteSocial).intersect(getInstalledApps().map { it.packageName }.toSet())
            // If no listed app is installed, only the status text changes, and the stored packages
            // and routing mode stay as they were.
            if (socialPackages.isEmpty()) return@launch viewModel.setVpnStatus("Соцсети не найдены")
            appPreferences.setSocialAllowedPackages(socialPackages)
            appPreferences.setRoutingMode(VpnRoutingMode.SOCIAL_ONLY)
            Log.d("BondRouting", "SOCIAL_ONLY enabled packages=${socialPackages.size}")
            applySplitTunnelingChanges()
        }
    }

    private fun resetVpnRoutingToDefault() {
        lifecycleScope.launch {
            appPreferences.clearSocialAllowedPackages()
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            Log.d("BondRouting", "NORMAL routing restored")
            applySplitTunnelingChanges()
        }
    }

    private suspend fun applySplitTunnelingChanges() {
        val state = viewModel.state
        val cfg = state.selectedConfig
        // With no connection or no selected config, only the stored preferences change, with no
        // reconnect.
        if (!isConnectedStatus(state.vpnStatus) || cfg == null) {
            Log.d("BondRouting", "Routing updated without reconnect")
            return
        }
        viewModel.setVpnStatus("Подключение...")
        sendVpnAction("com.example.bondvpn.DISCONNECT", null)
        // The restart waits 500 ms after the disconnect is sent, then starts again with the same
        // server and config.
        delay(500)
        startVpnWithConfig(cfg.serverId, cfg.serverName, cfg.configJson)
    }

}
