/*
 * Checks what AppPreferences stores on a fresh TestHost install: how it normalizes domain and
 * package inputs, and how data fetched by RoutingRulesRepository and AdsConfigRepository
 * round-trips through it. Reads go through the suspend loaders and through Flow properties, taking
 * their first emitted value.
 */
package com.example.bondvpn.data.preferences

import com.example.bondvpn.TestHost
import android.content.Context
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.repository.AdsConfigRepository
import com.example.bondvpn.data.repository.RoutingRulesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private lateinit var context: Context
    private lateinit var prefs: AppPreferences

    @Before
    fun setUp() {
        context = TestHost.freshInstall()
        prefs = AppPreferences(context)
    }


    /** Routing rules fetched from the backend and stored as MainActivity does, beside the local mode and bypass lists. */
    @Test
    fun routingModeBypassListsAndRemoteRules() = runBlocking {
        prefs.setRoutingMode(VpnRoutingMode.SOCIAL_ONLY)
        prefs.setBypassDomains(setOf(" https://WWW.Example.com:443/path?q", "*.bank.ru.", "  "))
        prefs.addBypassDomain("http://mail.ru/")
        prefs.removeBypassDomain("WWW.EXAMPLE.COM")
        // Package names are trimmed and lower-cased, and the empty entry is dropped.
        prefs.setBypassPackages(setOf(" Org.Telegram.Messenger ", ""))
        prefs.addBypassPackage("com.whatsapp")

        // The remote domains and app lists checked below are what the backend serves; the local
        // lists are stored apart and do not mix with them.
        val rules = RoutingRulesRepository().fetchRules()!!
        prefs.setRemoteRoutingRules(rules)

        assertEquals(VpnRoutingMode.SOCIAL_ONLY, prefs.loadRoutingMode())
        assertEquals(setOf("bank.ru", "mail.ru"), prefs.loadLocalDomains())
        assertEquals(setOf("org.telegram.messenger", "com.whatsapp"), prefs.bypassPackagesFlow.first())
        assertEquals(setOf("gosuslugi.ru", "sberbank.ru", "nalog.gov.ru"), prefs.loadRemoteDomains())
        assertEquals(rules.normalDirectApps, prefs.remoteDirectAppsFlow.first())
        assertEquals(rules.socialAllowedApps, prefs.remoteSocialAllowedAppsFlow.first())

        // Reset: NORMAL mode, remote rules gone, the user's own lists kept.
        prefs.resetRouting()
        assertEquals(VpnRoutingMode.NORMAL, prefs.loadRoutingMode())
        assertEquals(emptySet<String>(), prefs.loadRemoteDomains())
        // resetRouting leaves the user's own domains untouched.
        assertEquals(setOf("bank.ru", "mail.ru"), prefs.loadLocalDomains())
    }

    /** The ads config fetched from the backend survives the store as is; out-of-range or untidy values are clamped/trimmed. */
    @Test
    fun adsConfigFetchedStoredAndClamped() = runBlocking {
        // The fetched config must read back equal to itself, so normalization changes none of the
        // values the backend sends.
        val fetched = AdsConfigRepository(context).fetchConfig()!!
        assertEquals(true, fetched.enabled)
        assertEquals(true, fetched.premiumEnabled)
        assertEquals("ca-app-pub-3940256099942544/1033173712", fetched.interstitialAdUnitId)
        prefs.setAdsConfig(fetched)
        assertEquals(fetched, prefs.adsConfigFlow.first())

        // A blank provider falls back to admob, names are trimmed and lower-cased (VK becomes vk),
        // and the slot id is trimmed. minSecondsBetweenAds 5 is raised to 30, maxAdsPerDay 250 is
        // capped at 100, and a null premiumEnabled stays null.
        prefs.setAdsConfig(
            AdsConfig(provider = "  ", bannerProvider = " VK ", vkBannerSlotId = " 123 ", minSecondsBetweenAds = 5,
                maxAdsPerDay = 250, premiumEnabled = null)
        )
        val stored = prefs.adsConfigFlow.first()
        assertEquals(listOf("admob", "vk", "123"), listOf(stored.provider, stored.bannerProvider, stored.vkBannerSlotId))
        assertEquals(30 to 100, stored.minSecondsBetweenAds to stored.maxAdsPerDay)
        assertNull(stored.premiumEnabled)
        // A negative maxAdsPerDay is raised to 0, and an explicit false premiumEnabled is kept.
        prefs.setAdsConfig(AdsConfig(maxAdsPerDay = -1, premiumEnabled = false))
        assertEquals(0 to false, prefs.adsConfigFlow.first().let { it.maxAdsPerDay to it.premiumEnabled })
    }
}
