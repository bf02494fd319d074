package com.example.bondvpn.vpn

import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

class BondVpnService : VpnService() {

    companion object {
        private const val MAX_FAILOVERS_PER_WINDOW = 24
        private const val FAILOVER_WINDOW_MS = 2 * 60_000L
        private const val MAX_MANUAL_FAILOVER_ROUNDS = 3
    }

    var currentRxSpeedBps: Long = 0L
    var currentTxSpeedBps: Long = 0L

    private var vpnAccessRecoveryJob: kotlinx.coroutines.Job? = null

    private var failoverWindowStartedAt: Long = 0L
    private var failoverAttemptsInWindow: Int = 0
    var currentConfigJson: String? = null
    var currentServerId: Int? = null
    var currentServerName: String = ""
    var currentStatusText: String = "Отключено"

    var manualConnectFastFailover = false
    var isInitialConnectInProgress = false
    private var isPaused = false
    var keepInternetWaitingVisible = false
    var keepVpnAccessWaitingVisible = false
    var resumeRequested = false
    var waitingForVpnAccess = false

    /**
     * Runs from 1 to MAX_MANUAL_FAILOVER_ROUNDS.
     */
    var failoverRound: Int = 1
    /**
     * Insertion order keeps the debug log in failure order.
     */
    val failedServerIdsThisSession = LinkedHashSet<Int>()

    private fun findUnderlyingNetworks(): List<Network> {
        // Any failure listing networks yields an empty list, so findUnderlyingNetwork() returns
        // null.
        val all = runCatching { getConnectivityManager().allNetworks.toList() }.getOrDefault(emptyList())

        return all
            .mapNotNull { network ->
                val caps = getConnectivityManager().getNetworkCapabilities(network)
                // The caps!! below relies on this check rejecting null capabilities.
                if (!isUsableUnderlyingNetwork(caps)) return@mapNotNull null

                // Validated networks rank first, then by transport preference.
                val validated = caps!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val transportScore = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 25
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 10
                    else -> 0
                }

                // Score is 100 if validated plus a transport bonus: validated Wi-Fi 130, validated
                // cellular 110, unvalidated Wi-Fi 30. Equal scores fall back to
                // network.toString(), so the order is stable between calls.
                Triple(network, (if (validated) 100 else 0) + transportScore, network.toString())
            }
            .sortedWith(
                compareByDescending<Triple<Network, Int, String>> { it.second }
                    .thenBy { it.third }
            )
            .map { it.first }
    }

    fun findUnderlyingNetwork(): Network? {
        return findUnderlyingNetworks().firstOrNull()
    }

    fun failoverFailedForMs(reason: String): Long {
        // Any reason containing "startup", in any case, gives 6 s; anything else gives 30 s.
        return if (reason.contains("startup", ignoreCase = true)) 6_000L else 30_000L
    }

    private fun preflightFailoverConfig(rawConfigText: String) {
        if (rawConfigText.isBlank()) {
            throw IllegalArgumentException("failover_empty_config")
        }

        val parsedConfig = VpnConfigParser.parse(rawConfigText)
        val normalizedJson = SingBoxConfigBuilder.build(
            parsedConfig,
            loadEffectiveBypassDomains(),
            isAndroidTv()
        )
        // Runs the same parse, build, sanitize and validate steps as a real connect and throws on
        // any failure, without touching the tunnel.
        validateSingBoxConfigOrThrow(sanitizeSingBoxConfig(normalizedJson))
    }

    private suspend fun requestFailoverConfigWithRounds(
        excludeServerId: Int,
        reason: String
    ): FailoverResult {
        debugLog("requestFailoverConfigWithRounds(): round=${failoverRound}/${MAX_MANUAL_FAILOVER_ROUNDS} failed=${failedServerIdsThisSession.joinToString()}")

        return try {
            requestFailoverConfig(excludeServerId, reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BondVpnService", "Failover round ${failoverRound}: ${e.message ?: e.javaClass.simpleName}")

            // Only HTTP 503 counts as "all servers failed". The message starts with
            // failover_http_503 with or without a ":code" suffix. Other errors leave the round
            // unchanged.
            val isAllServersFailed = e.message?.startsWith("failover_http_503") == true

            // A new round clears the failed set but keeps the server just left, so it is not
            // handed back at once. An id of 0 or less means none.
            if (isAllServersFailed && failoverRound < MAX_MANUAL_FAILOVER_ROUNDS) {
                failoverRound += 1
                failedServerIdsThisSession.clear()
                if (excludeServerId > 0) failedServerIdsThisSession += excludeServerId

                sendVpnEventAsync(
                    "failover_round_restart",
                    excludeServerId,
                    excludeServerId,
                    null,
                    "round_${failoverRound}:${e.message ?: reason}"
                )
            } else if (isAllServersFailed) {
                Log.w("BondVpnService", "All ${MAX_MANUAL_FAILOVER_ROUNDS} failover rounds exhausted; keep waiting")
                // After the last round the sequence returns to round 1, so a later attempt starts
                // fresh. The error still propagates.
                resetFailoverSequence()
            }

            // Always rethrows, even after starting a new round. The caller decides whether to ask
            // again.
            throw e
        }
    }

    private suspend fun requestFailoverConfig(
        excludeServerId: Int,
        reason: String
    ): FailoverResult {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val token = AppPreferences(this@BondVpnService).getAuthToken().orEmpty()
            // A missing token fails before the loop and is not retried.
            require(token.isNotBlank()) { "failover_no_token" }

            val deviceId = getFailoverDeviceId()
            val desiredProtocol = "vless"

            var attempt = 0
            var lastError: Throwable? = null

            // At most two requests, 1.5 s apart. Any exception counts, including a non-2xx status,
            // so a 503 is asked twice before it reaches the round logic.
            while (attempt < 2) {
                try {
                    val url = URL("https://backend.example/failover")
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15_000
                        readTimeout = 45_000
                        doOutput = true
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("X-Device-Id", deviceId)
                        setRequestProperty("Content-Type", "application/json")
                    }

                    try {
                        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                            writer.write(
                                JSONObject().apply {
                                    put("server_id", excludeServerId)
                                    put("protocol", desiredProtocol)
                                    put("fail_reason", reason)
                                }.toString()
                            )
                        }

                        val responseCode = connection.responseCode
                        val responseText = readHttpResponse(connection, responseCode)

                        if (responseCode !in 200..299) {
                            val parsedCode = runCatching {
                                val parsed = JSONObject(responseText)
                                firstNonBlank(
                                    parsed.optString("detail"),
                                    parsed.optString("code"),
                                    parsed.optString("error")
                                )
                            }.getOrDefault("")
                            // Example: status 503 with body {"detail":"x"} gives
                            // "failover_http_503:x". A non-JSON body gives plain
                            // "failover_http_503".
                            error("failover_http_$responseCode${if (parsedCode.isBlank()) "" else ":$parsedCode"}")
                        }

                        val json = JSONObject(responseText)
                        val configText = firstNonBlank(
                            json.optString("config"),
                            json.optString("config_json"),
                            json.optString("vless")
                        )
                        if (configText.isBlank()) {
                            error("failover_missing_config")
                        }

                        // Returning here leaves the loop; the finally block still disconnects. A
                        // server_id of 0 or less becomes null, a missing name keeps the current
                        // one, and a blank session becomes null.
                        return@withContext FailoverResult(
                            serverId = json.optInt("server_id").takeIf { it > 0 },
                            serverName = firstNonBlank(
                                json.optString("server_name"),
                                json.optString("name"),
                                currentServerName
                            ),
                            configText = configText,
                            protocol = firstNonBlank(json.optString("protocol"), desiredProtocol),
                            sessionId = firstNonBlank(json.optString("session_id"), json.optString("session")).ifBlank { null }
                        )
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    lastError = e
                    attempt += 1

                    if (attempt >= 2) break

                    Log.w("BondVpnService", "Failover retry after transient error: ${e.message}")
                    delay(1_500L)
                }
            }

            // Holds the second attempt's error; the first is only logged.
            throw lastError ?: IllegalStateException("failover_failed")
        }
    }

    fun readHttpResponse(connection: HttpURLConnection, responseCode: Int): String {
        val stream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            // errorStream can be null. inputStream is then tried, which can throw for an error
            // status.
            connection.errorStream ?: connection.inputStream
        }

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }

    fun getFailoverDeviceId(): String {
        val androidId = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        // A missing or blank ANDROID_ID falls back to model and device. Locale.ROOT keeps the
        // lowercase form independent of the device language.
        return androidId
            ?.trim()
            ?.ifBlank { null }
            ?: "unknown-${Build.MODEL}-${Build.DEVICE}".lowercase(Locale.ROOT)
    }

    fun resetFailoverSequence() {
        failoverRound = 1
        failedServerIdsThisSession.clear()
    }

    /**
     * Unlike a zero start, this opens a fresh window now.
     */
    private fun resetFailoverWindow() {
        failoverWindowStartedAt = System.currentTimeMillis()
        failoverAttemptsInWindow = 0
    }

    private fun registerFailoverAttempt(): Boolean {
        val now = System.currentTimeMillis()

        // The window is fixed, not sliding. It starts at the first attempt and restarts once more
        // than 2 minutes have passed; 0 means no window yet.
        if (failoverWindowStartedAt <= 0L || now - failoverWindowStartedAt > FAILOVER_WINDOW_MS) {
            failoverWindowStartedAt = now
            failoverAttemptsInWindow = 0
        }

        // The 25th attempt in one window is refused. Refused attempts are not counted.
        if (failoverAttemptsInWindow >= MAX_FAILOVERS_PER_WINDOW) {
            return false
        }

        failoverAttemptsInWindow += 1
        return true
    }

    /**
     * Returns the trimmed first non-blank value, or "" when all are null or blank.
     */
    fun firstNonBlank(vararg values: String?): String {
        return values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    private fun isAndroidTv(): Boolean {
        val uiModeType = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
        return uiModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    private fun loadEffectiveBypassDomains(): Set<String> {
        return runCatching {
            val prefs = AppPreferences(this)

            // runBlocking blocks the calling thread for each read. Any failure here yields no
            // bypass domains, the same as SOCIAL_ONLY.
            val routingMode = kotlinx.coroutines.runBlocking {
                prefs.loadRoutingMode()
            }

            if (routingMode == VpnRoutingMode.SOCIAL_ONLY) {
                emptySet()
            } else {
                val local = kotlinx.coroutines.runBlocking {
                    prefs.loadLocalDomains()
                }

                val remote = kotlinx.coroutines.runBlocking {
                    prefs.loadRemoteDomains()
                }

                (local + remote)
                    .map { AppPreferences.normalizeDomain(it) }
                    .filter { it.isNotBlank() }
                    .toSet()
            }
        }.getOrElse {
            Log.w("BondVpnService", "loadEffectiveBypassDomains() failed")
            emptySet()
        }
    }

    private fun pauseTunnel() {
        if (isPaused) return

        // Pausing keeps currentConfigJson, because resumeTunnel() rebuilds the tunnel from it.
        if (currentConfigJson.isNullOrBlank()) {
            sendError("Не удалось поставить VPN на паузу")
            return
        }

        debugLog("pauseTunnel()")

        waitingForVpnAccess = false
        keepVpnAccessWaitingVisible = false
        keepInternetWaitingVisible = false
        vpnAccessRecoveryJob?.cancel()
        vpnAccessRecoveryJob = null
        isInitialConnectInProgress = false
        manualConnectFastFailover = false

        isPaused = true
        currentStatusText = "На паузе"

        cancelConnectingWatchdog()
        stopHealthMonitor()
        stopHeartbeatLoop()
        stopStatsLoop()

        currentRxSpeedBps = 0L
        currentTxSpeedBps = 0L

        sendVpnEventAsync("disconnect", currentServerId, null, null, "pause")
        cleanupRuntimeOnly()
        updateNotification()
        sendStatus("На паузе")
    }

    private fun resumeTunnel() {
        if (!isPaused) return

        val configJson = currentConfigJson
        if (configJson.isNullOrBlank()) {
            sendError("Не удалось возобновить VPN")
            return
        }

        debugLog("resumeTunnel()")

        // Without a usable network the service stays paused, so a later resume can try again.
        if (findUnderlyingNetwork() == null) {
            currentStatusText = "На паузе"
            updateNotification()
            sendStatus("На паузе")
            return
        }

        resumeRequested = true
        manualConnectFastFailover = false
        isInitialConnectInProgress = true
        currentStatusText = "Подключение..."
        updateNotification()
        sendStatus("Подключение...")

        beginConnectionAttempt("resume")
        // -1 stands for no known server id.
        connectRealTunnel(currentServerId ?: -1, currentServerName, configJson)
    }

    private fun sanitizeSingBoxConfig(rawJson: String): String {
        val root = JSONObject(rawJson)

        // Creates route when absent so the resolver default can always be set.
        val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
        if (!route.has("default_domain_resolver")) {
            route.put("default_domain_resolver", "local")
            debugLog("sanitize: set route.default_domain_resolver")
        }

        val outbounds = root.optJSONArray("outbounds")
        if (outbounds != null) {
            for (index in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(index) ?: continue
                // Only vless outbounds are rewritten.
                if (outbound.optString("type") != "vless") continue

                if (outbound.has("path")) {
                    Log.w("BondVpnService", "sanitize: removing illegal outbound field")
                    outbound.remove("path")
                }

                if (outbound.has("network")) {
                    Log.w("BondVpnService", "sanitize: removing outbound network field")
                    outbound.remove("network")
                }

                // Only on non-TV devices, and only when unset; an existing packet_encoding is
                // kept.
                if (!isAndroidTv() && outbound.optString("packet_encoding").isNullOrBlank()) {
                    outbound.put("packet_encoding", "xudp")
                    debugLog("sanitize: set packet_encoding")
                }

                if (!outbound.has("domain_resolver")) {
                    outbound.put("domain_resolver", "local")
                    debugLog("sanitize: set domain_resolver")
                }
            }
        }

        return root.toString(2)
    }
}
