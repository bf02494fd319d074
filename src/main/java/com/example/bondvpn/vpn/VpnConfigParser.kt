package com.example.bondvpn.vpn

import com.example.bondvpn.data.model.VpnConfig
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Reads a server config text: a JSON object with VpnConfig's field names. Fields left out keep
 * VpnConfig's defaults.
 */
object VpnConfigParser {
    private val gson = Gson()

    /**
     * Throws IllegalArgumentException for text that is not a JSON object, and for a blank host, a
     * port outside 1..65535 or a blank uuid.
     */
    fun parse(text: String): VpnConfig {
        val config = try {
            gson.fromJson(text, VpnConfig::class.java)
        } catch (e: JsonParseException) {
            throw IllegalArgumentException("config_not_json", e)
        } ?: throw IllegalArgumentException("config_empty")

        // Gson writes a JSON null into the field as it is, so null counts as blank here.
        require(!config.host.isNullOrBlank()) { "config_blank_host" }
        require(config.port in 1..65535) { "config_bad_port" }
        require(!config.uuid.isNullOrBlank()) { "config_blank_uuid" }
        return config
    }
}
