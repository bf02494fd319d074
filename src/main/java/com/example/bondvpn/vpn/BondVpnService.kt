package com.example.bondvpn.vpn

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the HTTP status code, including non-2xx codes. Connection and write errors are not
 * caught here and reach the caller.
 */
private suspend fun BondVpnService.postVpnEvent(
    eventName: String,
    serverId: Int?,
    eventSessionKey: String,
    fromServerId: Int? = null,
    toServerId: Int? = null,
    reason: String? = null,
    connectTimeMs: Long? = null,
    pingMs: Int? = null,
): Int = withContext(Dispatchers.IO) {
    // A missing or non-positive serverId falls back to the current server's flag. The current
    // server reuses its cached flag, and any other server is looked up.
    val resolvedIsFree = when {
        serverId == null || serverId <= 0 -> currentServerIsFree
        serverId == currentServerId && currentServerIsFree != null -> currentServerIsFree
        else -> resolveServerIsFreeForTelemetry(serverId)
    }
    // Caches the resolved flag for the current server so later events skip the lookup.
    if (serverId == currentServerId && resolvedIsFree != null) {
        currentServerIsFree = resolvedIsFree
    }

    return@withContext run {
        var activeConn: HttpURLConnection? = null
        try {
            val deviceModel = Build.MODEL ?: ""
            val androidVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

            val payload = JSONObject()
                .put("event", eventName)
                .put("deviceId", failoverDeviceId)
                .put("sessionKey", eventSessionKey)
                .put("appVersion", "1.1.3")
                .put("appVariant", "huawei_site")
                .put("deviceType", deviceTypeForTelemetry)
                .put("deviceModel", deviceModel)
                .put("androidVersion", androidVersion)
                .put("networkType", underlyingNetworkType)
                .apply {
                // Ids of zero or below are treated as absent and omitted.
                if (serverId != null && serverId > 0) put("serverId", serverId)
                if (fromServerId != null && fromServerId > 0) put("fromServerId", fromServerId)
                if (toServerId != null && toServerId > 0) put("toServerId", toServerId)
                if (resolvedIsFree != null) put("isFree", resolvedIsFree)
                // Reason is trimmed, dropped if blank, and capped at 240 characters.
                reason?.trim()?.takeIf { it.isNotBlank() }?.take(240)?.let { put("reason", it) }
                if (connectTimeMs != null && connectTimeMs >= 0L) put("connectTimeMs", connectTimeMs)
                if (pingMs != null && pingMs >= 0) put("pingMs", pingMs)
            }
            // A failed token fetch becomes null, and the event is then sent without an
            // Authorization header.
            val accessToken = runCatching {
                repository.getAccessToken()
            }.getOrNull()

            // Binds the request to the underlying network when one is found. Otherwise it uses
            // default routing.
            val conn = (findUnderlyingNetwork()?.openConnection(
                URL("https://vpn-telemetry.example/api/mobile/vpn/event")
            ) ?: URL("https://vpn-telemetry.example/api/mobile/vpn/event").openConnection()) as java.net.HttpURLConnection
            conn.connectTimeout = 3_000
            conn.readTimeout = 4_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "BondVPN/1.1.3")
            if (!accessToken.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            activeConn = conn
            conn.outputStream.use {
                it.write(payload.toString().toByteArray(StandardCharsets.UTF_8))
                it.flush()
            }
            val code = conn.responseCode
            val body = readHttpResponse(conn, code)
            if (code !in 200..299) {
                Log.w(
                    "BondVpnService",
                    "postVpnEvent() event=${eventName} code=$code body=${body.take(240)}"
                )
            } else {
                debugLog("postVpnEvent() event=$eventName OK")
            }
            code
        } finally {
            // Always release the connection; failures while disconnecting are ignored.
            runCatching { activeConn?.disconnect() }
        }
    }
}
