package com.example.bondvpn.vpn

import com.example.bondvpn.data.model.VpnConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the sing-box config libbox runs for one server: a tun inbound, a mixed inbound on
 * 127.0.0.1:2080 that the service's health check goes through, the server's vless outbound, and
 * route rules that send the bypass domains direct. Everything else goes through the server.
 */
object SingBoxConfigBuilder {

    fun build(config: VpnConfig, routeBypassDomains: Set<String>, isAndroidTv: Boolean): String {
        val proxy = JSONObject()
            .put("type", "vless")
            .put("tag", "proxy")
            .put("server", config.host)
            .put("server_port", config.port)
            .put("uuid", config.uuid)
        if (config.flow.isNotBlank()) proxy.put("flow", config.flow)
        if (config.packetEncoding.isNotBlank()) proxy.put("packet_encoding", config.packetEncoding)

        // "reality" and "tls" both use TLS; any other security value means a plain connection.
        val security = config.security.trim().lowercase()
        if (security == "reality" || security == "tls") {
            val tls = JSONObject().put("enabled", true)
            if (config.sni.isNotBlank()) tls.put("server_name", config.sni)
            if (config.fp.isNotBlank()) {
                tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", config.fp))
            }
            if (security == "reality") {
                tls.put(
                    "reality",
                    JSONObject()
                        .put("enabled", true)
                        .put("public_key", config.pbk)
                        .put("short_id", config.sid)
                )
            }
            proxy.put("tls", tls)
        }

        // Address and MTU match what BondPlatformInterface.openTun gives the interface.
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30"))
            .put("mtu", if (isAndroidTv) 1400 else 1500)
            .put("auto_route", true)
            .put("stack", "system")

        val mixed = JSONObject()
            .put("type", "mixed")
            .put("tag", "mixed-in")
            .put("listen", "127.0.0.1")
            .put("listen_port", 2080)

        // "local" resolves through the device's own DNS; the service's sanitizing points the
        // domain resolvers at it.
        val dns = JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(JSONObject().put("type", "tls").put("tag", "remote").put("server", "1.1.1.1").put("detour", "proxy"))
                    .put(JSONObject().put("type", "local").put("tag", "local"))
            )
            .put("final", "remote")

        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        val bypass = routeBypassDomains.map { it.trim() }.filter { it.isNotBlank() }.sorted()
        if (bypass.isNotEmpty()) {
            // domain_suffix also matches the domain itself, so "example.com" covers its subdomains.
            rules.put(JSONObject().put("domain_suffix", JSONArray(bypass)).put("outbound", "direct"))
        }

        val route = JSONObject()
            .put("rules", rules)
            .put("final", "proxy")
            .put("auto_detect_interface", true)

        return JSONObject()
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tun).put(mixed))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", route)
            .toString()
    }
}
