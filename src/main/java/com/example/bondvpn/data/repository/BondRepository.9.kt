package com.example.bondvpn.data.repository

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.example.bondvpn.data.model.ServerItem
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BondRepository(
    context: Context
) {

    private val appContext = context.applicationContext
    private fun String?.isNetworkErrorMessage(): Boolean {
        val msg = this.orEmpty().lowercase()
        // Checked before any pattern below, so a message it accepts never counts as a network
        // error, even if it contains "timeout" or "ssl".
        if (msg.isFreeFlowServerMessage()) return false
        // The text is lowercased first, so every phrase here must be lowercase. Because && binds
        // tighter than ||, "bondlab" matches only together with one of the three phrases after it.
        return "нет подключения к интернету" in msg ||
            "unknownhost" in msg ||
            "unable to resolve host" in msg ||
            "failed to connect" in msg ||
            "connection refused" in msg ||
            "connectexception" in msg ||
            "sockettimeoutexception" in msg ||
            "timeout" in msg ||
            "timed out" in msg ||
            "ssl" in msg ||
            "ioexception" in msg ||
            "java.net" in msg ||
            "no address associated" in msg ||
            "network unreachable" in msg ||
            "no route to host" in msg ||
            "bondlab" in msg && (
                "недоступ" in msg ||
                    "не отвечает" in msg ||
                    "не удалось" in msg
                )
    }

    suspend fun loadCachedServersForStartup(): List<ServerItem> = withContext(Dispatchers.IO) {
        loadServersCache()
    }

    private suspend fun getCurrentFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Failure gives null instead of an exception, so callers have to handle a missing
                // token.
                cont.resume(null)
                return@addOnCompleteListener
            }
            cont.resume(task.result?.trim()?.ifBlank { null })
        }
    }

    private fun saveServersCache(servers: List<ServerItem>) {
        // An empty list is never written, so the last non-empty cache stays in place.
        if (servers.isEmpty()) return
        runCatching {
            val json = getGson().toJson(servers)
            getServerCachePrefs().edit()
                .putString(KEY_SERVERS_JSON, json)
                .putLong(KEY_SERVERS_UPDATED_AT, System.currentTimeMillis())
                .apply()
        }.onFailure { err ->
            Log.w("BondRepo", "saveServersCache() failed", err)
        }
    }

    private fun loadServersCache(): List<ServerItem> {
        return runCatching {
            val updatedAt = getServerCachePrefs().getLong(KEY_SERVERS_UPDATED_AT, 0L)
            if (updatedAt <= 0L) return emptyList()
            val ageMs = System.currentTimeMillis() - updatedAt
            // A negative age means the clock moved back since saving, so that cache is dropped as
            // well.
            if (ageMs < 0L || ageMs > SERVERS_CACHE_TTL_MS) return emptyList()

            val json = getServerCachePrefs().getString(KEY_SERVERS_JSON, null).orEmpty()
            if (json.isBlank()) return emptyList()

            val type = object : TypeToken<List<ServerItem>>() {}.type
            val parsed = getGson().fromJson<List<ServerItem>>(json, type).orEmpty()
            // Drops ids of 0 or below and keeps the first entry for each id. Free servers come
            // first, then the rest are ordered by name and then by id.
            parsed
                .filter { it.id > 0 }
                .distinctBy { it.id }
                .sortedWith(
                    compareByDescending<ServerItem> { it.isActuallyFree() }
                        .thenBy { it.name }
                        .thenBy { it.id }
                )
        }.getOrElse { err ->
            Log.w("BondRepo", "loadServersCache() failed", err)
            emptyList()
        }
    }

    /**
     * The skew makes a token count as expired slightly early. With exp = 1000 and the default 30,
     * any now of 970 or later counts as expired. Any parse failure also counts as expired.
     */
    private fun isJwtExpired(token: String, skewSeconds: Long = 30L): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return true
            // JWT segments are base64url without padding, so the default flags would not decode
            // them.
            val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val payloadJson = String(payloadBytes, Charsets.UTF_8)
            val exp = JSONObject(payloadJson).optLong("exp", 0L)
            // A payload with no positive "exp" is treated as expired, not as never expiring.
            if (exp <= 0L) return true
            val now = System.currentTimeMillis() / 1000L
            now >= exp - skewSeconds
        } catch (e: Exception) {
            Log.w("BondRepo", "isJwtExpired() failed")
            true
        }
    }

    private fun getInstallationId(): String {
        // Use device ID as installation ID
        return getDeviceId()
    }

    private fun getDeviceId(): String {
        return Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty().ifBlank {
            "unknown_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        }
    }

    private fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    private fun getDeviceModel(): String {
        return Build.MODEL?.trim().orEmpty().ifBlank { "unknown" }
    }

    private fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE?.trim().orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() }
    }

    private fun getNetworkType(): String {
        return runCatching {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork ?: return "unknown"
            val capabilities = manager.getNetworkCapabilities(network) ?: return "unknown"
            // When several transports are reported, the first match wins. "vpn" is returned only
            // if there is no wifi, cellular or ethernet transport.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "unknown"
            }
        }.getOrDefault("unknown")
    }

    private fun getAppVersionName(): String? {
        return runCatching {
            // API 33 added the PackageInfoFlags overload. Any failure returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            }
        }.getOrNull()
    }

    companion object {
        private const val KEY_SERVERS_JSON = "servers_json"
        private const val KEY_SERVERS_UPDATED_AT = "servers_updated_at"
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        private const val SERVERS_CACHE_TTL_MS = 24L * 60L * 60L * 1000L
    }

}
