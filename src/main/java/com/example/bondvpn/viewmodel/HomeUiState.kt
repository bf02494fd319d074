/*
 * Holds the home screen's state as one immutable value. Its defaults describe a fresh screen: no
 * token, profile, servers or selection, normal routing, and empty bypass sets.
 */
package com.example.bondvpn.viewmodel

import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.VpnRoutingMode

data class HomeUiState(
    val vpnStatus: String = "Отключено",
    val apiResult: String = "",
    val accessToken: String? = null,

    val profileState: ProfileState? = null,

    val servers: List<ServerItem> = emptyList(),

    val selectedServerId: Int? = null,

    val selectedConfig: ConfigResponse? = null,

    val routingMode: VpnRoutingMode = VpnRoutingMode.NORMAL,

    val bypassPackages: Set<String> = emptySet(),

    val bypassDomains: Set<String> = emptySet()
)
