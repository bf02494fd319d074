/*
 * Times TCP connects to VPN endpoints and picks the fastest server. Both callers parse config JSON
 * with VpnConfigParser for host and port, then call measureTcpLatency; findBestServer skips
 * servers lacking config, parse or connection.
 */
package com.example.bondvpn.utils

import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.vpn.VpnConfigParser
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun measureTcpLatency(
    host: String,
    port: Int,
    attempts: Int = 3,
    timeoutMs: Int = 1500
): Int? = withContext(Dispatchers.IO) {
    // A blank host or non-positive port gives null without opening a socket.
    if (host.isBlank() || port <= 0) return@withContext null

    // A failure or timeout in any attempt discards all samples and yields null.
    runCatching {
        val samples = mutableListOf<Int>()
        repeat(attempts) {
            val started = System.nanoTime()
            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // Nanoseconds become whole milliseconds, truncated: 1,499,999 ns becomes 1.
            val elapsedMs = ((System.nanoTime() - started) / 1_000_000L).toInt()
            samples += elapsedMs
            Thread.sleep(120)
        }
        // Keeps the fastest sample; with attempts of zero the list is empty and this is null.
        samples.minOrNull()
    }.getOrNull()
}

suspend fun measurePingFromConfigJson(configJson: String): Int? = withContext(Dispatchers.IO) {
    runCatching {
        val parsed = VpnConfigParser.parse(configJson)
        measureTcpLatency(parsed.host, parsed.port, attempts = 1, timeoutMs = 650)
    }.getOrNull()
}

suspend fun findBestServer(
    servers: List<ServerItem>,
    fetchConfigJsonByServerId: suspend (Int) -> String?
): BestServerResult? {
    var best: BestServerResult? = null
    for (server in servers) {
        val configJson = fetchConfigJsonByServerId(server.id) ?: continue
        val parsed = runCatching { VpnConfigParser.parse(configJson) }.getOrNull() ?: continue
        val ping = measureTcpLatency(parsed.host, parsed.port) ?: continue
        // Only a strictly lower ping wins, so on a tie the earlier server stays.
        if (best == null || ping < best.pingMs) {
            best = BestServerResult(serverId = server.id, pingMs = ping)
        }
    }
    return best
}
