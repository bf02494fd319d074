package com.example.bondvpn.vpn

import android.net.Network
import android.net.NetworkCapabilities

internal fun BondVpnService.onNetworkCapabilitiesChanged(
    network: Network,
    networkCapabilities: NetworkCapabilities
) {
    // Unlike onAvailable and onLost, this never bumps physicalNetworkEpoch.
    handleNetworkMaybeChanged(network, networkCapabilities)
}
