package com.example.bondvpn.vpn

/**
 * Body of the VPN event POST; names are snake_case as the backend reads them.
 */
data class NetworkVpnEventPayload(
    val event_name: String,
    val server_id: Int?,
    val reason: String?,
    val vpn_session_key: String,
    val duration_ms: Long?,
    val rx_bytes: Long?,
    val tx_bytes: Long?,
    val connect_time_ms: Long?,
    val ping_ms: Int?,
    val is_free_for_telemetry: Boolean?,
    val device_type_for_telemetry: String,
    val android_sdk: Int,
    val network_type: String,
    val app_version_name: String
)
