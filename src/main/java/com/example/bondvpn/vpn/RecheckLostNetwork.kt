package com.example.bondvpn.vpn

import kotlinx.coroutines.delay

// After a short grace period, switch to another network or wait for one to appear.
internal suspend fun BondVpnService.recheckLostNetwork() {
    // Cancelling networkLostJob during this 1,200 ms delay skips the recheck entirely.
    delay(1_200)
    val fallback = findUnderlyingNetwork()
    if (fallback == null) {
        enterWaitingForInternet("network_lost")
    } else {
        handleNetworkMaybeChanged(fallback)
    }
}
