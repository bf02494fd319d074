/*
 * Immutable snapshot of VPN status, tokens, server choice and profile; all fields are vals, so
 * updates need copy().
 */
package com.example.bondvpn.data.model

/**
 * Defaults describe a state with no token, no chosen server and no servers.
 */
data class AppState(
    val vpnStatus: String = "Отключено",
    val importedToken: String? = null,
    val accessToken: String? = null,
    val selectedServerId: Int? = null,
    val apiResult: String = "ещё не было запроса",
    val profileState: ProfileState? = null,
    val servers: List<ServerItem> = emptyList(),
    val selectedConfig: ConfigResponse? = null
)
