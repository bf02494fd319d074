/*
 * Describes one server, carrying its configuration as a JSON string.
 */
package com.example.bondvpn.data.model

data class ConfigResponse(
    val serverId: Int,
    val serverName: String,
    val countryCode: String? = null,
    val isFree: Boolean = false,
    val configJson: String
)
