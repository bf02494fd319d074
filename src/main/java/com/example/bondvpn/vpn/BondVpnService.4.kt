package com.example.bondvpn.vpn

import android.net.Network
import android.net.VpnService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BondVpnService : VpnService() {
    private val healthProbePool = Executors.newFixedThreadPool(6) { runnable ->
        Thread(runnable)
    }
    private var isReconnectInProgress = false
    private var isPaused = false
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var userRequestedDisconnect = false
    var manualConnectFastFailover = false
    var pendingServerSwitch: PendingServerSwitch? = null

    var connectedAtMs = 0L
    var connectionAttemptSuccessSent = false
    var currentServerId: Int? = null
    var isInitialConnectInProgress = false
    var keepInternetWaitingVisible = false
    var keepVpnAccessWaitingVisible = false
    var physicalNetworkEpoch = 0L
    var resumeRequested = false
    var waitingForInternet = false
    var waitingForVpnAccess = false
    var currentServerName = ""
    var connectionAttemptReason = ""
    var currentStatusText = "Отключено"

    private suspend fun recoverWorkingTunnel(reason: String): Boolean {
        if (!hasLiveTunnel() || userRequestedDisconnect || isPaused || isReconnectInProgress) {
            return false
        }
        val generation = physicalNetworkEpoch
        if (!checkInternetThroughVpn()) return false
        // checkInternetThroughVpn suspends, so the network epoch, user and pause state and tunnel
        // are checked again; a probe that passed on a network that has since changed must not mark
        // the tunnel connected.
        if (generation != physicalNetworkEpoch || userRequestedDisconnect || isPaused || !hasLiveTunnel()) {
            return false
        }
        Log.i("BondVpnService", "Existing VPN tunnel verified after $reason")
        waitingForInternet = false
        waitingForVpnAccess = false
        keepInternetWaitingVisible = false
        keepVpnAccessWaitingVisible = false
        isInitialConnectInProgress = false
        manualConnectFastFailover = false
        resumeRequested = false
        cancelConnectingWatchdog()
        resetFailoverSequence()
        val pending = pendingServerSwitch
        // The pending switch is committed only when the tunnel now runs on its target server;
        // otherwise it stays pending.
        if (pending != null && pending.targetServerId == currentServerId) {
            pendingServerSwitch = null
            val targetId = pending.targetServerId
            serviceScope.launch { saveSelectedServerAfterFailover(targetId) }
            sendServerChangedBroadcast(
                fromServerId = pending.originalServerId,
                toServerId = pending.targetServerId,
                toServerName = currentServerName,
                reason = pending.reason
            )
        }
        currentStatusText = "Подключено"
        updateNotification()
        sendStatus("Подключено")
        startStatsLoop()
        startHealthMonitor(alreadyVerified = true)
        // connect_success is sent at most once until connectionAttemptSuccessSent is reset,
        // however many recoveries succeed.
        if (!connectionAttemptSuccessSent) {
            connectionAttemptSuccessSent = true
            connectedAtMs = System.currentTimeMillis()
            sendVpnEventAsync(
                eventType = "connect_success",
                serverId = currentServerId,
                attemptReason = connectionAttemptReason,
                connectionDurationMs = elapsedConnectionAttemptMs()
            )
        }
        startHeartbeatLoop()
        return true
    }

    private fun checkDirectAnyParallel(network: Network, urls: List<String>): Boolean {
        if (urls.isEmpty()) return false
        val completion = ExecutorCompletionService<Boolean>(healthProbePool)
        val futures = urls.map { url ->
            completion.submit(Callable { checkDirectUrl(network, url) })
        }
        // One 4500 ms deadline covers all polls, not each poll separately, so the whole call waits
        // about 4.5 s at most even with more URLs than the six pool threads.
        val deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(4500L)
        return try {
            repeat(futures.size) {
                val remainingNs = deadlineNs - System.nanoTime()
                if (remainingNs <= 0L) return false
                // A null poll means the deadline passed with no probe finished.
                val finished = completion.poll(remainingNs, TimeUnit.NANOSECONDS) ?: return false
                // A probe that threw counts as failed, and the first success returns at once.
                if (runCatching { finished.get() }.getOrDefault(false)) return true
            }
            false
        } finally {
            // Runs on every return path and interrupts probes that are still queued or running, so
            // they don't hold pool threads.
            futures.forEach { it.cancel(true) }
        }
    }

    private fun checkDirectUrl(network: Network, address: String): Boolean {
        val connection = try {
            (network.openConnection(URL(address)) as HttpURLConnection).apply {
                connectTimeout = 2000
                readTimeout = 2000
                requestMethod = "GET"
                // Redirects are not followed, so probeResponse can read the Location header
                // itself.
                instanceFollowRedirects = false
                useCaches = false
            }
        } catch (error: Exception) {
            debugLog("physical probe failed ${URL(address).host}: ${error.javaClass.simpleName}")
            return false
        }
        return try {
            probeResponse(connection, address)
        } catch (error: Exception) {
            debugLog("physical probe failed ${URL(address).host}: ${error.javaClass.simpleName}")
            false
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    private fun probeResponse(connection: HttpURLConnection, address: String): Boolean {
        val code = connection.responseCode
        val host = URL(address).host
        return when (host) {
            "www.msftconnecttest.com" -> code == 200 && connection.inputStream.bufferedReader()
                .use { it.readText().take(128) }.contains("Microsoft Connect Test", true)
            "cp.cloudflare.com", "connectivitycheck.gstatic.com" -> code == 204
            else -> {
                if (code !in 200..399) return false
                val redirect = connection.getHeaderField("Location")
                // A redirect only counts when it stays on the probed host or one of its subdomains
                if (redirect.isNullOrBlank()) true else runCatching {
                    val target = URL(URL(address), redirect).host
                    target == host ||
                        target.endsWith(".$host") ||
                        (host == "ya.ru" && target.endsWith(".ya.ru")) ||
                        (host == "vk.ru" && target.endsWith(".vk.ru"))
                }.getOrDefault(false)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        saveDisconnectedRuntimeStatus()
        registerNetworkCallbackSafe()
    }

    companion object
}
