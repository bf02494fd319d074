package com.example.bondvpn.vpn

import android.util.Log
import com.example.bondvpn.vpn.BondVpnService.FailoverResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the failover API for another server's config, on the IO dispatcher. Every rejected answer
 * ends in an IllegalStateException, so callers get either a usable result or a throw.
 */
internal class RequestFailoverConfigBlock {
    suspend fun BondVpnService.requestFailoverConfig(
        currentServerId: Int,
        reason: String,
    ): FailoverResult = withContext(Dispatchers.IO) {
        Log.w("BondVpnService", "requestFailoverConfig(): start currentServerId=$currentServerId reason=$reason")

        val url = URL("https://failover-api.example/api/mobile/failover")

        val exclude = JSONArray()

        // Only positive ids from earlier failures are excluded. The current server is added after
        // this filter, so it is always excluded.
        failedServerIdsThisSession.forEach {
            if (it > 0) exclude.put(it)
        }

        exclude.put(currentServerId)

        val body = JSONObject()
            .put("failoverProtocolVersion", 2)
            .put("deviceId", failoverDeviceId)
            .put("serverId", currentServerId)
            .put("reason", reason)
            .put("failedForMs", failoverFailedForMs(reason))
            .put("cooldownSec", 40)
            .put("round", failoverRound)
            .put("excludeServerIds", exclude)
            .put("allowFreeFallback", true)
            .put("sessionKey", vpnSessionKey)
            .put("appVersion", "1.1.3")
            .put("appVariant", "huawei_site")
            .put("deviceType", getDeviceTypeForTelemetry())
            .put("networkType", getUnderlyingNetworkType())

        currentServerIsFree?.let {
            body.put("isFree", it)
        }

        // A missing or failing token does not abort the request. It is then sent without an
        // Authorization header.
        val token = runCatching { repository.getAccessToken() }.getOrElse {
            Log.w("BondVpnService", "requestFailoverConfig(): access token unavailable")
            null
        }

        val underlying = findUnderlyingNetwork()

        if (underlying == null) {
            Log.w("BondVpnService", "requestFailoverConfig(): no underlying network, fallback to default network")
        } else {
            debugLog("requestFailoverConfig(): using underlying network")
        }

        // Network.openConnection sends the request over the found underlying network. Without one
        // it uses the process default network.
        val connection = (underlying?.openConnection(url) ?: url.openConnection()) as HttpURLConnection

        // These limit one attempt to about 4 s to connect plus 6 s per read.
        connection.connectTimeout = 4_000
        connection.readTimeout = 6_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.useCaches = false

        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "BondVPN/1.1.3")

        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            connection.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = connection.responseCode
            val responseText = readHttpResponse(connection, code)

            // The body is cut to 500 characters so a large config does not flood the log.
            Log.w("BondVpnService", "requestFailoverConfig(): responseCode=$code body=${responseText.take(500)}")

            if (code !in 200..299) {
                throw IllegalStateException("failover_http_$code: $responseText")
            }

            val root = JSONObject(responseText)

            if (!root.optBoolean("ok", false)) {
                throw IllegalStateException(root.optString("message", "failover_not_ok"))
            }

            val config = root.optJSONObject("config")
                ?: throw IllegalStateException("failover_without_config")

            val nextServer = root.optJSONObject("nextServer")

            // The id comes from config.serverId, then nextServer.id, then the current id. For
            // example, with no config.serverId and nextServer.id = 7, the result is 7.
            val nextServerId = config.optInt(
                "serverId",
                nextServer?.optInt("id", currentServerId) ?: currentServerId,
            )

            // The name is the first non-blank of these sources. "VPN" is the last resort.
            val nextServerName = firstNonBlank(
                config.optString("serverName", ""),
                nextServer?.optString("displayName", ""),
                nextServer?.optString("name", ""),
                currentServerName,
                "VPN",
            )

            // An explicit configJson string wins. Otherwise the whole config object is sent on as
            // JSON text.
            val rawConfig = firstNonBlank(
                config.optString("configJson", ""),
                config.toString(),
            )

            if (nextServerId <= 0) {
                throw IllegalStateException("failover_bad_next_server_id")
            }

            if (rawConfig.isBlank()) {
                throw IllegalStateException("failover_empty_config")
            }

            // A flag on config wins over one on nextServer, which wins over a free or premium hint
            // in mode. Null means the response gave no answer.
            val isFree = when {
                config.has("isFree") -> config.optBoolean("isFree")
                nextServer?.has("isFree") == true -> nextServer.optBoolean("isFree")
                root.optString("mode").contains("free", ignoreCase = true) -> true
                root.optString("mode").contains("premium", ignoreCase = true) -> false
                else -> null
            }

            FailoverResult(
                nextServerId = nextServerId,
                nextServerName = nextServerName,
                rawConfig = rawConfig,
                isFree = isFree,
            )
        } finally {
            // A failing disconnect must not hide the result or the original error
            runCatching { connection.disconnect() }
        }
    }
}
