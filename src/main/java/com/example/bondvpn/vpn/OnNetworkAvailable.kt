package com.example.bondvpn.vpn

import android.net.Network

internal fun BondVpnService.onNetworkAvailable(network: Network) {
    // Bumped for every newly available network, not only the tracked one.
    physicalNetworkEpoch++
    handleNetworkMaybeChanged(network)
}
