/*
 * Keeps the VPN client's settings in a Preferences DataStore reached through the application
 * context: the last chosen server, local and remote routing lists, the routing mode and an ads
 * configuration. Reads are flows that map each DataStore snapshot and put defaults in place of
 * absent keys, and the load functions take the first value of a flow for a one-off read. Every
 * write runs inside an edit block, which applies its changes as one atomic transaction. List
 * setters first pass entries through the companion's normalize helpers and drop blanks. The reset
 * and clear functions differ in which key groups they wipe, and in whether they remove keys or
 * write empty sets.
 */
package com.example.bondvpn.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.model.RoutingRules
import com.example.bondvpn.data.model.VpnRoutingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppPreferences(context: Context) {
    /**
     * Holds the application context rather than the context passed in, so the instance never keeps
     * a shorter-lived Activity or Service context.
     */
    private val appContext = context.applicationContext

    /**
     * Emits null when no id is stored, such as on first run or after clearLastServerId. It emits
     * again on every DataStore update, including updates to unrelated keys, because nothing
     * filters repeated values.
     */
    val lastServerIdFlow: Flow<Int?> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[LAST_SERVER_ID]
    }

    suspend fun setLastServerId(serverId: Int) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[LAST_SERVER_ID] = serverId
        }
    }

    suspend fun clearLastServerId() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(LAST_SERVER_ID)
        }
    }

    /**
     * An absent key reads as an empty set, so callers cannot tell a list that was never set from
     * one that was cleared or written empty.
     */
    val bypassPackagesFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[BYPASS_PACKAGES] ?: emptySet()
    }

    val bypassDomainsFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[BYPASS_DOMAINS] ?: emptySet()
    }

    val socialAllowedPackagesFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[SOCIAL_ALLOWED_PACKAGES] ?: emptySet()
    }

    /**
     * The three remote lists are filled by setRemoteRoutingRules or by the single remote setters,
     * and are kept apart from the local lists above.
     */
    val remoteDirectAppsFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[REMOTE_DIRECT_APPS] ?: emptySet()
    }

    val remoteDirectDomainsFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[REMOTE_DIRECT_DOMAINS] ?: emptySet()
    }

    val remoteSocialAllowedAppsFlow: Flow<Set<String>> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[REMOTE_SOCIAL_ALLOWED_APPS] ?: emptySet()
    }

    /**
     * Unknown or mis-cased names fall back to NORMAL instead of throwing, because valueOf is
     * case-sensitive and strict. Renaming an enum constant makes older stored values read as
     * NORMAL.
     */
    val routingModeFlow: Flow<VpnRoutingMode> = appContext.bondVpnDataStore.data.map { preferences ->
        preferences[ROUTING_MODE]
            ?.let { stored -> runCatching { VpnRoutingMode.valueOf(stored) }.getOrNull() }
            ?: VpnRoutingMode.NORMAL
    }

    /**
     * Missing keys fall back to these defaults: flags off, ids empty, provider "admob", 180
     * seconds between ads and 10 ads per day. These read defaults skip the clamps in setAdsConfig,
     * but 180 is already at least 30 and 10 is already within 0..100.
     */
    val adsConfigFlow: Flow<AdsConfig> = appContext.bondVpnDataStore.data.map { preferences ->
        AdsConfig(
            enabled = preferences[ADS_ENABLED] ?: false,
            provider = preferences[ADS_PROVIDER] ?: "admob",
            showForPremium = preferences[ADS_SHOW_FOR_PREMIUM] ?: false,
            showOnConnect = preferences[ADS_SHOW_ON_CONNECT] ?: false,
            showOnDisconnect = preferences[ADS_SHOW_ON_DISCONNECT] ?: false,
            interstitialAdUnitId = preferences[ADS_INTERSTITIAL_AD_UNIT_ID] ?: "",
            bannerAdUnitId = preferences[ADS_BANNER_AD_UNIT_ID] ?: "",
            showBanner = preferences[ADS_SHOW_BANNER] ?: false,
            bannerProvider = preferences[ADS_BANNER_PROVIDER] ?: "",
            vkBannerSlotId = preferences[ADS_VK_BANNER_SLOT_ID] ?: "",
            vkInterstitialSlotId = preferences[ADS_VK_INTERSTITIAL_SLOT_ID] ?: "",
            minSecondsBetweenAds = preferences[ADS_MIN_SECONDS_BETWEEN_ADS] ?: 180,
            maxAdsPerDay = preferences[ADS_MAX_ADS_PER_DAY] ?: 10,
            updatedAt = preferences[ADS_UPDATED_AT] ?: "",
            // The presence flag tells an unset value apart from an explicit false
            premiumEnabled = if (preferences[ADS_PREMIUM_ENABLED_PRESENT] == true) {
                // This is read as Boolean?, so it still gives null if the flag is true but this
                // key is missing. setAdsConfig always writes both keys in the same edit.
                preferences[ADS_PREMIUM_ENABLED]
            } else {
                null
            },
        )
    }

    /**
     * Suspends until the DataStore emits once and returns that snapshot's value. Later changes are
     * not seen by the caller.
     */
    suspend fun loadRoutingMode(): VpnRoutingMode = routingModeFlow.first()

    /**
     * Returns only the local bypass domains. The remote list is read separately through
     * loadRemoteDomains.
     */
    suspend fun loadLocalDomains(): Set<String> = bypassDomainsFlow.first()

    suspend fun loadRemoteDomains(): Set<String> = remoteDirectDomainsFlow.first()

    /**
     * Replaces the whole set. Each entry is trimmed and lowercased, then blanks are dropped, so {"
     * Com.App ", "com.app", "  "} is stored as {"com.app"}. An empty input stores an empty set
     * instead of removing the key.
     */
    suspend fun setBypassPackages(packages: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[BYPASS_PACKAGES] = packages.mapTo(mutableSetOf()) { normalizePackage(it) }.filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    suspend fun addBypassPackage(packageName: String) {
        val normalized = normalizePackage(packageName)
        // Blank input returns before any edit, so nothing is written.
        if (normalized.isBlank()) return
        // The current set is read inside the edit, so the read and the write form one transaction
        // and two concurrent adds both end up stored.
        appContext.bondVpnDataStore.edit { preferences ->
            val current = preferences[BYPASS_PACKAGES] ?: emptySet()
            // Adding a name that is already present leaves the set unchanged.
            preferences[BYPASS_PACKAGES] = current + normalized
        }
    }

    suspend fun removeBypassPackage(packageName: String) {
        // The same normalization as the add path applies, so " COM.APP " removes "com.app".
        val normalized = normalizePackage(packageName)
        if (normalized.isBlank()) return
        appContext.bondVpnDataStore.edit { preferences ->
            val current = preferences[BYPASS_PACKAGES] ?: emptySet()
            // Removing a name that is not present still writes the key, which turns an absent key
            // into a stored empty set.
            preferences[BYPASS_PACKAGES] = current - normalized
        }
    }

    /**
     * Removes the key, which bypassPackagesFlow reads the same as an empty set.
     */
    suspend fun clearBypassPackages() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(BYPASS_PACKAGES)
        }
    }

    suspend fun setBypassDomains(domains: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[BYPASS_DOMAINS] = domains.mapTo(mutableSetOf()) { normalizeDomain(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    /**
     * This works like addBypassPackage but uses domain normalization. A pattern such as "*."
     * normalizes to blank and is ignored.
     */
    suspend fun addBypassDomain(domain: String) {
        val normalized = normalizeDomain(domain)
        if (normalized.isBlank()) return
        appContext.bondVpnDataStore.edit { preferences ->
            val current = preferences[BYPASS_DOMAINS] ?: emptySet()
            preferences[BYPASS_DOMAINS] = current + normalized
        }
    }

    /**
     * Normalizes the input like the add path, so passing the full URL of a stored host removes
     * that host.
     */
    suspend fun removeBypassDomain(domain: String) {
        val normalized = normalizeDomain(domain)
        if (normalized.isBlank()) return
        appContext.bondVpnDataStore.edit { preferences ->
            val current = preferences[BYPASS_DOMAINS] ?: emptySet()
            preferences[BYPASS_DOMAINS] = current - normalized
        }
    }

    suspend fun clearBypassDomains() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(BYPASS_DOMAINS)
        }
    }

    /**
     * The social list has no single-entry add or remove here. Each call replaces the whole set.
     */
    suspend fun setSocialAllowedPackages(packages: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[SOCIAL_ALLOWED_PACKAGES] = packages.mapTo(mutableSetOf()) { normalizePackage(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    suspend fun clearSocialAllowedPackages() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(SOCIAL_ALLOWED_PACKAGES)
        }
    }

    /**
     * All three remote lists are written in one edit, so every DataStore snapshot holds either all
     * old lists or all new lists. A list whose entries are all blank is stored as an empty set,
     * not removed.
     */
    suspend fun setRemoteRoutingRules(rules: RoutingRules) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[REMOTE_DIRECT_APPS] = rules.normalDirectApps.mapTo(mutableSetOf()) { normalizePackage(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
            preferences[REMOTE_DIRECT_DOMAINS] = rules.normalDirectDomains.mapTo(mutableSetOf()) { normalizeDomain(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
            preferences[REMOTE_SOCIAL_ALLOWED_APPS] = rules.socialAllowedApps.mapTo(mutableSetOf()) { normalizePackage(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    /**
     * Removes the keys instead of writing empty sets. The remote flows read both cases as empty.
     */
    suspend fun clearRemoteRoutingRules() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(REMOTE_DIRECT_APPS)
            preferences.remove(REMOTE_DIRECT_DOMAINS)
            preferences.remove(REMOTE_SOCIAL_ALLOWED_APPS)
        }
    }

    /**
     * Replaces only the remote app list and leaves the other two remote lists as they are.
     */
    suspend fun setRemoteDirectApps(packages: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[REMOTE_DIRECT_APPS] = packages.mapTo(mutableSetOf()) { normalizePackage(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    suspend fun setRemoteDirectDomains(domains: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[REMOTE_DIRECT_DOMAINS] = domains.mapTo(mutableSetOf()) { normalizeDomain(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    suspend fun setRemoteSocialAllowedApps(packages: Set<String>) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[REMOTE_SOCIAL_ALLOWED_APPS] = packages.mapTo(mutableSetOf()) { normalizePackage(it) }
                .filterNotTo(mutableSetOf()) { it.isBlank() }
        }
    }

    suspend fun setAdsConfig(config: AdsConfig) {
        // Every field is written in one edit, so this replaces the whole stored config.
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[ADS_ENABLED] = config.enabled
            // A blank provider is stored as "admob", the same value adsConfigFlow returns when the
            // key is absent.
            preferences[ADS_PROVIDER] = config.provider.trim().ifBlank { "admob" }
            preferences[ADS_SHOW_FOR_PREMIUM] = config.showForPremium
            preferences[ADS_SHOW_ON_CONNECT] = config.showOnConnect
            preferences[ADS_SHOW_ON_DISCONNECT] = config.showOnDisconnect
            preferences[ADS_INTERSTITIAL_AD_UNIT_ID] = config.interstitialAdUnitId.trim()
            preferences[ADS_BANNER_AD_UNIT_ID] = config.bannerAdUnitId.trim()
            preferences[ADS_SHOW_BANNER] = config.showBanner
            // Only the banner provider is lowercased. The ids and the update time are only
            // trimmed.
            preferences[ADS_BANNER_PROVIDER] = config.bannerProvider.trim().lowercase()
            preferences[ADS_VK_BANNER_SLOT_ID] = config.vkBannerSlotId.trim()
            preferences[ADS_VK_INTERSTITIAL_SLOT_ID] = config.vkInterstitialSlotId.trim()
            // Values below 30 are raised, so 10 is stored as 30 and 180 is kept.
            preferences[ADS_MIN_SECONDS_BETWEEN_ADS] = config.minSecondsBetweenAds.coerceAtLeast(30)
            // Values are clamped into 0..100, so -5 is stored as 0 and 250 as 100.
            preferences[ADS_MAX_ADS_PER_DAY] = config.maxAdsPerDay.coerceIn(0, 100)
            preferences[ADS_UPDATED_AT] = config.updatedAt.trim()
            // For null, the flag is set to false and the value is removed, so the next read gives
            // null. For true or false, both keys are written.
            if (config.premiumEnabled == null) {
                preferences[ADS_PREMIUM_ENABLED_PRESENT] = false
                preferences.remove(ADS_PREMIUM_ENABLED)
            } else {
                preferences[ADS_PREMIUM_ENABLED_PRESENT] = true
                preferences[ADS_PREMIUM_ENABLED] = config.premiumEnabled
            }
        }
    }

    /**
     * Removes all sixteen ads keys, so the next adsConfigFlow value holds only defaults and
     * premiumEnabled is null.
     */
    suspend fun clearAdsConfig() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences.remove(ADS_ENABLED)
            preferences.remove(ADS_PROVIDER)
            preferences.remove(ADS_SHOW_FOR_PREMIUM)
            preferences.remove(ADS_SHOW_ON_CONNECT)
            preferences.remove(ADS_SHOW_ON_DISCONNECT)
            preferences.remove(ADS_INTERSTITIAL_AD_UNIT_ID)
            preferences.remove(ADS_BANNER_AD_UNIT_ID)
            preferences.remove(ADS_SHOW_BANNER)
            preferences.remove(ADS_BANNER_PROVIDER)
            preferences.remove(ADS_VK_BANNER_SLOT_ID)
            preferences.remove(ADS_VK_INTERSTITIAL_SLOT_ID)
            preferences.remove(ADS_MIN_SECONDS_BETWEEN_ADS)
            preferences.remove(ADS_MAX_ADS_PER_DAY)
            preferences.remove(ADS_UPDATED_AT)
            preferences.remove(ADS_PREMIUM_ENABLED_PRESENT)
            preferences.remove(ADS_PREMIUM_ENABLED)
        }
    }

    /**
     * Stores the enum's name, which routingModeFlow turns back with valueOf.
     */
    suspend fun setRoutingMode(mode: VpnRoutingMode) {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[ROUTING_MODE] = mode.name
        }
    }

    /**
     * Sets routing back to NORMAL and clears the social allow-list together. Also wipes the remote
     * rules and all ads keys, but leaves the local bypass lists alone. NORMAL is stored
     * explicitly, and it reads the same as an absent mode.
     */
    suspend fun resetRouting() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[ROUTING_MODE] = VpnRoutingMode.NORMAL.name
            // The social list is written as an empty set, while the remote lists below are
            // removed. The flows read both forms as empty.
            preferences[SOCIAL_ALLOWED_PACKAGES] = emptySet()
            preferences.remove(REMOTE_DIRECT_APPS)
            preferences.remove(REMOTE_DIRECT_DOMAINS)
            preferences.remove(REMOTE_SOCIAL_ALLOWED_APPS)
            // These ads removals match those in clearAdsConfig and clearAllRoutingSettings. An ads
            // key left out of any of these lists survives that call.
            preferences.remove(ADS_ENABLED)
            preferences.remove(ADS_PROVIDER)
            preferences.remove(ADS_SHOW_FOR_PREMIUM)
            preferences.remove(ADS_SHOW_ON_CONNECT)
            preferences.remove(ADS_SHOW_ON_DISCONNECT)
            preferences.remove(ADS_INTERSTITIAL_AD_UNIT_ID)
            preferences.remove(ADS_BANNER_AD_UNIT_ID)
            preferences.remove(ADS_SHOW_BANNER)
            preferences.remove(ADS_BANNER_PROVIDER)
            preferences.remove(ADS_VK_BANNER_SLOT_ID)
            preferences.remove(ADS_VK_INTERSTITIAL_SLOT_ID)
            preferences.remove(ADS_MIN_SECONDS_BETWEEN_ADS)
            preferences.remove(ADS_MAX_ADS_PER_DAY)
            preferences.remove(ADS_UPDATED_AT)
            preferences.remove(ADS_PREMIUM_ENABLED_PRESENT)
            preferences.remove(ADS_PREMIUM_ENABLED)
        }
    }

    /**
     * Writes empty sets instead of removing the keys. The flows read both cases as an empty set.
     * Remote direct and social lists are kept; only the local lists and the mode reset.
     */
    suspend fun clearLocalRoutingSettings() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[BYPASS_PACKAGES] = emptySet()
            preferences[BYPASS_DOMAINS] = emptySet()
            preferences[SOCIAL_ALLOWED_PACKAGES] = emptySet()
            // Writing NORMAL explicitly, instead of removing the key, gives the same flow value as
            // an absent key.
            preferences[ROUTING_MODE] = VpnRoutingMode.NORMAL.name
        }
    }

    /**
     * Combines clearLocalRoutingSettings with the remote and ads wipe from resetRouting. The last
     * server id is left untouched.
     */
    suspend fun clearAllRoutingSettings() {
        appContext.bondVpnDataStore.edit { preferences ->
            preferences[BYPASS_PACKAGES] = emptySet()
            preferences[BYPASS_DOMAINS] = emptySet()
            preferences[SOCIAL_ALLOWED_PACKAGES] = emptySet()
            preferences.remove(REMOTE_DIRECT_APPS)
            preferences.remove(REMOTE_DIRECT_DOMAINS)
            preferences.remove(REMOTE_SOCIAL_ALLOWED_APPS)
            preferences[ROUTING_MODE] = VpnRoutingMode.NORMAL.name
            preferences.remove(ADS_ENABLED)
            preferences.remove(ADS_PROVIDER)
            preferences.remove(ADS_SHOW_FOR_PREMIUM)
            preferences.remove(ADS_SHOW_ON_CONNECT)
            preferences.remove(ADS_SHOW_ON_DISCONNECT)
            preferences.remove(ADS_INTERSTITIAL_AD_UNIT_ID)
            preferences.remove(ADS_BANNER_AD_UNIT_ID)
            preferences.remove(ADS_SHOW_BANNER)
            preferences.remove(ADS_BANNER_PROVIDER)
            preferences.remove(ADS_VK_BANNER_SLOT_ID)
            preferences.remove(ADS_VK_INTERSTITIAL_SLOT_ID)
            preferences.remove(ADS_MIN_SECONDS_BETWEEN_ADS)
            preferences.remove(ADS_MAX_ADS_PER_DAY)
            preferences.remove(ADS_UPDATED_AT)
            preferences.remove(ADS_PREMIUM_ENABLED_PRESENT)
            preferences.remove(ADS_PREMIUM_ENABLED)
        }
    }

    companion object {
        /**
         * " Com.Example.App " becomes "com.example.app". Input that is only whitespace becomes "",
         * which every caller filters or rejects.
         */
        fun normalizePackage(raw: String): String {
            return raw.trim().lowercase()
        }

        // Reduces a URL or wildcard pattern to its bare host name
        fun normalizeDomain(raw: String): String {
            return raw.trim().lowercase()
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringBefore(':')
                .removePrefix("*.")
                .trim('.')
        }

        /**
         * These key strings are what is stored on disk. Renaming one makes existing installs read
         * that setting as absent.
         */
        private val LAST_SERVER_ID = intPreferencesKey("last_server_id")
        private val BYPASS_PACKAGES = stringSetPreferencesKey("bypass_packages")
        private val BYPASS_DOMAINS = stringSetPreferencesKey("bypass_domains")
        private val SOCIAL_ALLOWED_PACKAGES = stringSetPreferencesKey("social_allowed_packages")
        private val REMOTE_DIRECT_APPS = stringSetPreferencesKey("remote_direct_apps")
        private val REMOTE_DIRECT_DOMAINS = stringSetPreferencesKey("remote_direct_domains")
        private val REMOTE_SOCIAL_ALLOWED_APPS = stringSetPreferencesKey("remote_social_allowed_apps")
        private val ROUTING_MODE = stringPreferencesKey("routing_mode")

        private val ADS_ENABLED = booleanPreferencesKey("ads_enabled")
        private val ADS_PROVIDER = stringPreferencesKey("ads_provider")
        private val ADS_SHOW_FOR_PREMIUM = booleanPreferencesKey("ads_show_for_premium")
        private val ADS_SHOW_ON_CONNECT = booleanPreferencesKey("ads_show_on_connect")
        private val ADS_SHOW_ON_DISCONNECT = booleanPreferencesKey("ads_show_on_disconnect")
        private val ADS_INTERSTITIAL_AD_UNIT_ID = stringPreferencesKey("ads_interstitial_ad_unit_id")
        private val ADS_BANNER_AD_UNIT_ID = stringPreferencesKey("ads_banner_ad_unit_id")
        private val ADS_SHOW_BANNER = booleanPreferencesKey("ads_show_banner")
        private val ADS_BANNER_PROVIDER = stringPreferencesKey("ads_banner_provider")
        private val ADS_VK_BANNER_SLOT_ID = stringPreferencesKey("ads_vk_banner_slot_id")
        private val ADS_VK_INTERSTITIAL_SLOT_ID = stringPreferencesKey("ads_vk_interstitial_slot_id")
        private val ADS_MIN_SECONDS_BETWEEN_ADS = intPreferencesKey("ads_min_seconds_between_ads")
        private val ADS_MAX_ADS_PER_DAY = intPreferencesKey("ads_max_ads_per_day")
        private val ADS_UPDATED_AT = stringPreferencesKey("ads_updated_at")
        /**
         * Paired with ADS_PREMIUM_ENABLED so that a missing value reads as null instead of false.
         */
        private val ADS_PREMIUM_ENABLED_PRESENT = booleanPreferencesKey("ads_premium_enabled_present")
        private val ADS_PREMIUM_ENABLED = booleanPreferencesKey("ads_premium_enabled")
    }
}
