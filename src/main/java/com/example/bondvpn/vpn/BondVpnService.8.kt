package com.example.bondvpn.vpn

import android.net.VpnService
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BondVpnService : VpnService() {

    companion object {
        private const val TAG = "BondVpnService"
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val healthProbePool = Executors.newFixedThreadPool(6) { runnable ->
    Thread(runnable, "bondvpn-health-probe").apply {
        isDaemon = true
    }
}

    private var isReconnectInProgress: Boolean = false
    private var reconnectJob: Job? = null
    private val healthUrls = listOf(
    "https://connectivitycheck.gstatic.com/generate_204",
    "https://cp.cloudflare.com/generate_204",
    "https://www.msftconnecttest.com/connecttest.txt"
)

    // Probes all health URLs in parallel; true as soon as one answers within the batch timeout.
    private suspend fun checkInternetThroughVpn(batchTimeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        val completionService = ExecutorCompletionService<Boolean>(healthProbePool)
        val tasks = healthUrls.map { url ->
            completionService.submit(Callable { checkOneHealthUrlThroughProxy(url) })
        }

        fun cancelTasks() {
            tasks.forEach { task ->
                task.cancel(true)
            }
        }

        val totalBudgetNanos = TimeUnit.MILLISECONDS.toNanos(batchTimeoutMs)
        val deadlineNanos = System.nanoTime() + totalBudgetNanos

        return@withContext try {
            // Each probe finishes at most once, so at most one poll is needed per URL.
            repeat(tasks.size) {
                // All polls share one deadline. With a 3000 ms budget and a first miss at 1200 ms,
                // the next poll waits at most 1800 ms.
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0L) return@withContext false

                val future = completionService.poll(remainingNanos, TimeUnit.NANOSECONDS)
                    ?: return@withContext false

                // A probe that threw or was cancelled counts as a miss, and the loop moves on to
                // the next probe to finish.
                val success = runCatching { future.get() }.getOrDefault(false)
                if (success) return@withContext true
            }

            false
        } finally {
            // This runs on every exit, including early success. cancel(true) interrupts probes
            // still running so they release pool threads. Probes that already finished are
            // unaffected.
            cancelTasks()
        }
    }

    private fun checkOneHealthUrlThroughProxy(urlString: String): Boolean {
        var connection: HttpURLConnection? = null

        return try {
            // Probes go through the local SOCKS listener on port 2080, so they test the tunnel
            // path rather than the device's direct route.
            val proxy = Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", 2080)
            )

            val url = URL(urlString)
            connection = (url.openConnection(proxy) as HttpURLConnection).apply {
                connectTimeout = 2_500
                readTimeout = 2_500
                requestMethod = "GET"
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", "BondVPN/1.1.3")
            }

            val code = connection.responseCode
            // Redirects are not followed, so a 3xx reply itself counts as reachable.
            code in 200..399
        } catch (e: Exception) {
            debugLog("checkOneHealthUrlThroughProxy() failed: ${e.javaClass.simpleName}")
            false
        } finally {
            // connection stays null if opening failed. Errors from disconnect are ignored so they
            // cannot replace the result.
            runCatching { connection?.disconnect() }
        }
    }

    private var userRequestedDisconnect: Boolean = false
    private var waitingForVpnAccess: Boolean = false
    private var currentServerId: Int? = null
    private var currentServerName: String = ""
    private var currentConfigJson: String? = null
    private var currentServerIsFree: Boolean? = null

    private var currentStatusText: String = "Отключено"

    private var currentRxSpeedBps: Long = 0L
    private var currentTxSpeedBps: Long = 0L

    private val failedServerIdsThisSession = LinkedHashSet<Int>()

    private var pendingServerSwitch: PendingServerSwitch? = null
    fun triggerFailover(reason: String) {
        if (findUnderlyingNetwork() == null) {
            enterWaitingForInternet("failover_without_internet")
            return
        }

        if (!shouldRunHealthCheck()) return

        // This is checked before registerFailoverAttempt so a duplicate trigger does not use up an
        // attempt.
        if (reconnectJob?.isActive == true || isReconnectInProgress) {
            debugLog("triggerFailover(): reconnect already running")
            return
        }

        if (!registerFailoverAttempt()) {
            Log.w(TAG, "triggerFailover(): too many attempts; wait rather than disconnect")
            enterWaitingForVpnAccess("failover_attempt_limit")
            return
        }

        val fromServerId = currentServerId ?: return
        cancelConnectingWatchdog()

        reconnectJob = serviceScope.launch {
            performFailover(fromServerId = fromServerId, reason = reason)
        }
    }


    private suspend fun performFailover(fromServerId: Int, reason: String) {
        // This guard and the reset in finally keep at most one failover running.
        if (isReconnectInProgress) return
        isReconnectInProgress = true

        try {
            Log.w(TAG, "performFailover(): from=$fromServerId reason=$reason")

            currentStatusText = "Подключение..."
            updateNotification()
            sendStatus("Подключение...")

            stopHealthMonitor()
            stopHeartbeatLoop()
            stopStatsLoop()

            currentRxSpeedBps = 0L
            currentTxSpeedBps = 0L

            sendVpnEventAsync(
                "failover_started",
                fromServerId,
                fromServerId,
                reason = reason
            )

            // The server being left is marked failed first, so the check below rejects a candidate
            // equal to it.
            failedServerIdsThisSession += fromServerId

            val newTarget = requestFailoverConfigWithRounds(
                currentServerId = fromServerId,
                reason = reason
            )

            if (newTarget.serverId in failedServerIdsThisSession) {
                throw IllegalStateException("failover_repeated_candidate_${newTarget.serverId}")
            }

            try {
                preflightFailoverConfig(newTarget.configJson)
            } catch (e: Exception) {
                // A candidate that fails preflight is also excluded for the rest of the session.
                failedServerIdsThisSession += newTarget.serverId
                throw e
            }

            waitingForVpnAccess = false

            // The old runtime is torn down before the current server fields are switched to the
            // new target.
            cleanupRuntimeOnly()
            delay(150)

            currentServerId = newTarget.serverId
            currentServerName = newTarget.serverName
            currentConfigJson = newTarget.configJson
            currentServerIsFree = newTarget.isFree

            // The first origin is kept across chained failovers. A to B, then B to C, still
            // records A.
            pendingServerSwitch = PendingServerSwitch(
                pendingServerSwitch?.originalServerId ?: fromServerId,
                newTarget.serverId,
                reason
            )

            beginConnectionAttempt("failover:$reason")
            connectRealTunnel(
                serverId = newTarget.serverId,
                serverName = newTarget.serverName,
                configJson = newTarget.configJson
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as failover_failed and does not start the
            // waiting state.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "performFailover() failed", e)
            sendVpnEventAsync(
                "failover_failed",
                fromServerId,
                fromServerId,
                reason = e.message ?: reason
            )
            // A user disconnect during failover ends it without entering the waiting state.
            if (!userRequestedDisconnect) {
                enterWaitingForVpnAccess(e.message ?: "failover_failed")
            }
        } finally {
            isReconnectInProgress = false
            reconnectJob = null
        }
    }

}
