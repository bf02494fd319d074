package com.example.bondvpn.vpn

import android.net.Network
import kotlinx.coroutines.launch

internal fun BondVpnService.onNetworkLost(network: Network) {
    // The epoch changes for any loss; only the tracked network triggers a recheck.
    physicalNetworkEpoch++
    if (lastUnderlyingNetwork != network) return

    debugLog("onLost() preferred underlying network")
    lastUnderlyingNetwork = null
    lastPreferredValidated = null
    networkLostJob?.cancel()
    networkLostJob = serviceScope.launch {
        recheckLostNetwork()
    }
}
