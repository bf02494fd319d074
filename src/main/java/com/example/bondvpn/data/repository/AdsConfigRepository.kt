/*
 * Fetches a remote ads configuration over HTTP and turns its JSON into an AdsConfig, returning
 * null when the request can't be made or fails. fetchConfig runs on the IO dispatcher, builds the
 * query URL with buildRequestUrl, sends identifying headers, and passes a 2xx body to parseConfig.
 * Both the URL and the headers carry a random per-install ID that is read from private shared
 * preferences, or created there on first use, and then cached for the repository's lifetime.
 * parseConfig reads from a nested "ads" object or the root, clamps numeric limits and accepts
 * several spellings for the premium flag.
 */
package com.example.bondvpn.data.repository

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.example.bondvpn.ServerUrls
import com.example.bondvpn.data.model.AdsConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AdsConfigRepository(
    context: Context,
    private val endpointUrl: String = "https://ads.example/api/mobile/ads-config"
) {
    private val appContext = context.applicationContext

    /**
     * Lazy, so shared preferences are first touched when a request is built; the value survives
     * across instances and restarts through preferences, not through this field.
     */
    private val installationId: String by lazy { getOrCreateInstallationId() }

    /**
     * Gives null for a blank package name, a non-2xx status or any exception, including malformed
     * JSON thrown from parseConfig; a server reply with ok=false still yields a non-null, disabled
     * config.
     */
    suspend fun fetchConfig(): AdsConfig? = withContext(Dispatchers.IO) {
        val packageName = appContext.packageName.trim()
        val appVariant = "huawei_site".trim()
        val buildStoreType = "huawei_site".trim()

        // appVariant comes from a literal here, so in practice only a blank package name can fail
        // this check.
        if (packageName.isBlank() || appVariant.isBlank()) {
            Log.e("AdsConfigRepo", "fetchConfig(): packageName/appVariant is blank; package=$packageName, variant=$appVariant")
            return@withContext null
        }

        val requestUrl = buildRequestUrl(
            packageName = packageName,
            appVariant = appVariant,
            storeType = buildStoreType
        )

        var conn: HttpURLConnection? = null
        try {
            // Connect and read each get their own 8000 ms limit, so a stalled server ends up in
            // the catch block rather than hanging the coroutine.
            conn = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "BondVPN-Android/1.1.3")
                setRequestProperty("X-Installation-Id", installationId)
                setRequestProperty("X-App-Package", packageName)
                setRequestProperty("X-App-Variant", appVariant)
                setRequestProperty("X-Store-Type", buildStoreType)
                setRequestProperty("X-App-Version-Code", "13")
                setRequestProperty("X-App-Version", "1.1.3")
                setRequestProperty("X-Android-Version", Build.VERSION.SDK_INT.toString())
            }

            // Reading responseCode sends the request; non-2xx bodies come from errorStream, which
            // can be null, so orEmpty leaves an empty string for the log line.
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }

            if (code !in 200..299) {
                Log.w("AdsConfigRepo", "fetchConfig(): HTTP $code, package=$packageName, variant=$appVariant, body=$body")
                return@withContext null
            }

            Log.d("AdsConfigRepo", "fetchConfig(): ok, package=$packageName, variant=$appVariant, store=$buildStoreType, install=${installationId.take(8)}")
            // A body that isn't a JSON object makes JSONObject throw, which the catch below turns
            // into null.
            parseConfig(body)
        } catch (e: Exception) {
            Log.w("AdsConfigRepo", "fetchConfig() failed: ${e.message}, package=$packageName, variant=$appVariant", e)
            null
        } finally {
            // Runs on every exit, including the early returns inside the try.
            conn?.disconnect()
        }
    }

    private fun buildRequestUrl(
        packageName: String,
        appVariant: String,
        storeType: String
    ): String {
        // appendQueryParameter percent-encodes each value and adds it in this order, so the query
        // ends with versionCode=13&versionName=1.1.3, matching the version headers.
        return Uri.parse(ServerUrls.of(endpointUrl))
            .buildUpon()
            .appendQueryParameter("installationId", installationId)
            .appendQueryParameter("packageName", packageName)
            .appendQueryParameter("appVariant", appVariant)
            .appendQueryParameter("storeType", storeType)
            .appendQueryParameter("versionCode", "13")
            .appendQueryParameter("versionName", "1.1.3")
            .build()
            .toString()
    }

    private fun parseConfig(json: String): AdsConfig {
        val root = JSONObject(json)
        // A missing "ok" key lets parsing continue; only a present value that reads as false
        // returns a config with just enabled set to false.
        if (root.has("ok") && !root.optBoolean("ok", true)) {
            Log.w("AdsConfigRepo", "parseConfig(): response ok=false")
            return AdsConfig(enabled = false)
        }

        // Flat responses are accepted too: without an "ads" object every field is read from the
        // root.
        val ads = root.optJSONObject("ads") ?: root

        val enabled = ads.optBoolean("enabled", false)
        // Missing, blank or whitespace-only values fall back to the lowercase default.
        val provider = ads.optString("provider", "admob").trim().lowercase().ifBlank { "admob" }
        val showForPremium = ads.optBoolean("showForPremium", false)
        val showOnConnect = ads.optBoolean("showOnConnect", false)
        val showOnDisconnect = ads.optBoolean("showOnDisconnect", false)

        val adUnitIdRaw = ads.optString("interstitialAdUnitId", "").trim()
        val adUnitId = if (adUnitIdRaw.isNotBlank()) {
            adUnitIdRaw
        } else {
            ""
        }

        val bannerAdUnitId = ads.optString("bannerAdUnitId", "").trim()

        val showBanner = ads.optBoolean("showBanner", false)

        val bannerProvider = ads.optString("bannerProvider", "")
            .trim()
            .lowercase()

        val vkBannerSlotId = ads.optString("vkBannerSlotId", "")
            .trim()

        val vkInterstitialSlotId = ads.optString("vkInterstitialSlotId", "")
            .trim()

        // Clamped so, for example, 10 becomes 30 and a missing key gives 180; maxAdsPerDay turns
        // -5 into 0 and 250 into 100.
        val minSecondsBetweenAds = ads.optInt("minSecondsBetweenAds", 180).coerceAtLeast(30)
        val maxAdsPerDay = ads.optInt("maxAdsPerDay", 10).coerceIn(0, 100)

        // Keys inside "ads" win; the root is only checked when none of the four keys there holds a
        // recognized value, and null means neither level had one.
        val premiumEnabled = ads.optNullableBooleanAny(
            "premiumEnabled",
            "premium_enabled",
            "purchasesEnabled",
            "purchases_enabled"
        ) ?: root.optNullableBooleanAny(
            "premiumEnabled",
            "premium_enabled",
            "purchasesEnabled",
            "purchases_enabled"
        )

        val updatedAt = ads.optString("updatedAt", "").trim()

        return AdsConfig(
            enabled = enabled,
            provider = provider,
            showForPremium = showForPremium,
            showOnConnect = showOnConnect,
            showOnDisconnect = showOnDisconnect,
            interstitialAdUnitId = adUnitId,
            bannerAdUnitId = bannerAdUnitId,
            showBanner = showBanner,
            bannerProvider = bannerProvider,
            vkBannerSlotId = vkBannerSlotId,
            vkInterstitialSlotId = vkInterstitialSlotId,
            minSecondsBetweenAds = minSecondsBetweenAds,
            maxAdsPerDay = maxAdsPerDay,
            premiumEnabled = premiumEnabled,
            updatedAt = updatedAt
        )
    }

    /**
     * Double-checked creation: the fast path reads without a lock, and the class-wide lock keeps
     * two instances in one process from writing different UUIDs; if commit fails the fresh ID is
     * still returned, so a later run may create another one.
     */
    private fun getOrCreateInstallationId(): String {
        val prefs = appContext.getSharedPreferences(PREFS_INSTALL, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()
        if (existing.isNotBlank()) return existing

        return synchronized(AdsConfigRepository::class.java) {
            val doubleChecked = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()
            if (doubleChecked.isNotBlank()) doubleChecked else {
                val fresh = UUID.randomUUID().toString()
                val saved = prefs.edit().putString(KEY_INSTALLATION_ID, fresh).commit()
                if (!saved) {
                    Log.w("AdsConfigRepo", "Installation ID was not persisted")
                }
                fresh
            }
        }
    }

    // First key with a recognizable boolean-like value wins; null if none matches.
    private fun JSONObject.optNullableBooleanAny(vararg keys: String): Boolean? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue

            // A number counts as true when its toInt() is nonzero, so 0.5 truncates to 0 and gives
            // false; an unrecognized string moves on to the next key instead of returning.
            when (val value = opt(key)) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> {
                    return when (value.trim().lowercase()) {
                        "1", "true", "yes", "on", "y", "enabled" -> true
                        "0", "false", "no", "off", "n", "disabled" -> false
                        else -> continue
                    }
                }
            }
        }

        return null
    }

    /**
     * The preference file name and key must stay stable, since changing either makes existing
     * installs generate a new installation ID.
     */
    companion object {
        private const val PREFS_INSTALL = "bondvpn_installation_identity"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val TAG = "AdsConfigRepo"
        private const val TEST_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
    }
}
