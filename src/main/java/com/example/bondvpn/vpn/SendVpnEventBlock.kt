package com.example.bondvpn.vpn

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class SendVpnEventBlock {
    /**
     * A retryable event gets up to 6 attempts, so backoffMs needs at least 5 entries. A
     * non-retryable event gets one attempt.
     */
    private suspend fun BondVpnService.sendVpnEvent(
        retryable: Boolean,
        eventSessionKey: String,
        eventName: String,
        serverId: Int?,
        fromServerId: Int?,
        toServerId: Int?,
        reason: String?,
        connectTimeMs: Long?,
        pingMs: Int?,
        backoffMs: LongArray,
    ) {
        val maxAttempts = if (retryable) 6 else 1
        var attempt = 1
        while (true) {
            // This is checked before every attempt. Retries stop once the session key changes or
            // the user asks to disconnect.
            val recoverableReason = retryable && (
                eventSessionKey != vpnSessionKey ||
                    userRequestedDisconnect
            )
            if (recoverableReason) {
                debugLog("connect_success retry stopped: session changed or disconnected")
                return
            }
            // Cancellation is rethrown so the loop stops with its coroutine. Other non-IO
            // exceptions end the send without a retry.
            val code = try {
                postVpnEvent(
                    eventName = eventName,
                    serverId = serverId,
                    fromServerId = fromServerId,
                    toServerId = toServerId,
                    reason = reason,
                    connectTimeMs = connectTimeMs,
                    pingMs = pingMs,
                    eventSessionKey = eventSessionKey,
                )
            } catch (e: CancellationException) { throw e
            } catch (e: IOException) {
                debugLog("VPN event transient IO event=$eventName attempt=$attempt error=${e::class.java.simpleName}")
                // An IO failure is treated as transient. Attempt n waits backoffMs[n-1] before the
                // next try.
                if (retryable && attempt == maxAttempts) {
                    Log.w("BondVpnService", "connect_success delivery not confirmed after $attempt attempt(s)")
                    return
                }
                if (!retryable) return
                delay(backoffMs[attempt - 1])
                attempt += 1
                continue
            } catch (e: Exception) {
                debugLog("VPN event error event=$eventName error=${e::class.java.simpleName}")
                return
            }
            if (code in 200..299) {
                if (retryable && attempt > 1) debugLog("connect_success delivered on attempt=$attempt")
                return
            }
            // Only timeouts, rate limits and server errors are worth another attempt
            val retryHttp = code == 408 || code == 429 || code in 500..599
            if (!retryHttp) {
                debugLog("VPN event not retried event=$eventName http=$code")
                return
            }
            // After the 6th retryable failure, say another 503, delivery is abandoned with a
            // warning.
            if (retryable && attempt == maxAttempts) {
                Log.w("BondVpnService", "connect_success delivery not confirmed after $attempt attempt(s)")
                return
            }
            if (!retryable) return
            delay(backoffMs[attempt - 1])
            attempt += 1
        }
    }
}
