/*
 * Immutable connection settings where every field has a default, so VpnConfig() yields port 443
 * and preset security, fp and packetEncoding values.
 */
package com.example.bondvpn.data.model

data class VpnConfig(
    val serverName: String = "",
    val host: String = "",
    val port: Int = 443,
    val uuid: String = "",
    val security: String = "reality",
    val sni: String = "",
    val pbk: String = "",
    val sid: String = "",
    val fp: String = "chrome",
    val flow: String = "",
    val packetEncoding: String = "xudp"
)
