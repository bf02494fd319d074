/*
 * Sends ad-related events to an HTTP endpoint as fire-and-forget JSON posts. send() trims and caps
 * the event name, then launches post() on a shared IO coroutine scope, so callers never block and
 * failures are only logged. post() builds the payload from fixed app fields, device info and the
 * optional trimmed arguments, then writes it over one HttpURLConnection. The installation ID is
 * computed once per instance, on the first post, and kept in private shared preferences so it
 * survives restarts. release() cancels the scope, after which newly launched sends do not run.
 */
package com.example.bondvpn.ads

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.bondvpn.ServerUrls
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdTelemetry(
    context: Context,
    private val endpointUrl: String = "https://ads-telemetry.example/api/mobile/ads-event"
) {

    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failed post from cancelling the others; Dispatchers.IO keeps
     * blocking network I/O off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * SYNCHRONIZED makes concurrent first posts share one computed ID instead of each reading
     * preferences.
     */
    private val installationId: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getOrCreateInstallationId()
    }

    fun send(
        event: String,
        provider: String,
        placement: String? = null,
        adFormat: String = "interstitial",
        isPremium: Boolean? = null,
        reason: String? = null,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        // Capping at 80 characters bounds the field; for example, a 100-character name is sent as
        // its first 80 characters.
        val safeEvent = event.trim().take(80)

        // Names that are empty or only whitespace are dropped without any request.
        if (safeEvent.isBlank()) {
            return
        }

        scope.launch {
            // runCatching catches network and JSON errors, so they reach the warning log instead
            // of failing the coroutine.
            runCatching {
                post(
                    event = safeEvent,
                    provider = provider,
                    placement = placement,
                    adFormat = adFormat,
                    isPremium = isPremium,
                    reason = reason,
                    errorCode = errorCode,
                    errorMessage = errorMessage
                )
            }.onFailure { error ->
                Log.w(
                    TAG,
                    "send() failed event=$safeEvent: ${error.javaClass.simpleName}: ${error.message}"
                )
            }
        }
    }

    /**
     * Cancels in-flight posts; the scope is never recreated, so this instance cannot send
     * afterward.
     */
    fun release() {
        scope.cancel()
    }

    private fun post(
        event: String,
        provider: String,
        placement: String?,
        adFormat: String,
        isPremium: Boolean?,
        reason: String?,
        errorCode: String?,
        errorMessage: String?
    ) {
        // First use of installationId here may read or write preferences on the IO thread.
        // Provider and format are trimmed and lowercased, so " Banner " is sent as "banner".
        val payload = JSONObject()
            .put("event", event)
            .put("installationId", installationId)
            .put("packageName", appContext.packageName)
            .put("appVariant", "huawei_site")
            .put("storeType", "huawei_site")
            .put("versionCode", 13)
            .put("versionName", "1.1.3")
            .put("androidVersion", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            .put("deviceModel", Build.MODEL ?: "")
            .put("provider", provider.trim().lowercase())
            .put("adFormat", adFormat.trim().lowercase())

        // Optional fields are added only when they are non-blank after trimming, so the server
        // never sees empty strings; each text field has its own length cap.
        placement
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { payload.put("placement", it.lowercase()) }

        isPremium?.let { payload.put("isPremium", it) }

        reason
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { payload.put("reason", it.take(120)) }

        errorCode
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { payload.put("errorCode", it.take(80)) }

        errorMessage
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { payload.put("errorMessage", it.take(400)) }

        val connection = URL(ServerUrls.of(endpointUrl)).openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.doOutput = true

            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "BondVPN-Android/1.1.3")
            connection.setRequestProperty("X-BondVPN-Package", appContext.packageName)
            connection.setRequestProperty("X-BondVPN-App-Variant", "huawei_site")
            connection.setRequestProperty("X-BondVPN-Store-Type", "huawei_site")
            connection.setRequestProperty("X-BondVPN-Version-Code", "13")
            connection.setRequestProperty("X-BondVPN-Version-Name", "1.1.3")
            connection.setRequestProperty("X-BondVPN-Installation-Id", installationId)
            connection.setRequestProperty("X-BondVPN-Android-Version", Build.VERSION.SDK_INT.toString())

            val body = payload.toString().toByteArray(Charsets.UTF_8)

            // Fixed-length streaming sends the exact byte count without buffering the body; it
            // must be set before the output stream is opened.
            connection.setFixedLengthStreamingMode(body.size)

            connection.outputStream.use { output ->
                output.write(body)
                output.flush()
            }

            // responseCode blocks until the status line arrives, bounded by the read timeout.
            val statusCode = connection.responseCode

            // Read and discard the response body; failures here are ignored.
            runCatching {
                // A non-2xx response exposes its body only through errorStream, which may be null,
                // hence the safe call below.
                val stream = if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                stream?.use { input ->
                    input.readBytes()
                }
            }

            // HTTP errors are logged, not thrown, so they never reach the failure handler in
            // send().
            if (statusCode !in 200..299) {
                Log.w(TAG, "post() HTTP $statusCode event=$event")
            }
        } finally {
            // Running disconnect in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect()
        }
    }

    /**
     * The unlocked read serves the common case, and the locked re-read keeps two threads from
     * storing different IDs. The lock is on the class, so it also covers separate instances in one
     * process.
     */
    private fun getOrCreateInstallationId(): String {
        val prefs = appContext.getSharedPreferences(
            IDENTITY_PREFS,
            Context.MODE_PRIVATE
        )

        val existing = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()

        if (existing.isNotBlank()) {
            return existing
        }

        synchronized(AdTelemetry::class.java) {
            val existingInsideLock = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()

            if (existingInsideLock.isNotBlank()) {
                return existingInsideLock
            }

            // apply() writes to disk asynchronously, but later getString calls see the value at
            // once, so the locked re-check finds it.
            val newId = UUID.randomUUID().toString()

            prefs.edit()
                .putString(KEY_INSTALLATION_ID, newId)
                .apply()

            return newId
        }
    }

    companion object {
        private const val TAG = "BondAdTelemetry"
        /**
         * Both timeouts are in milliseconds, so a stalled connect or read fails after about 2.5
         * seconds.
         */
        private const val CONNECT_TIMEOUT_MS = 2_500
        private const val READ_TIMEOUT_MS = 2_500

        private const val IDENTITY_PREFS = "bondvpn_installation_identity"
        private const val KEY_INSTALLATION_ID = "installation_id"
    }
}
