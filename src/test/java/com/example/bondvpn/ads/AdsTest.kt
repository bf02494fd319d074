package com.example.bondvpn.ads

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bondvpn.MainActivity
import com.example.bondvpn.ShadowVpnBuilder
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.premium.freshHome
import com.example.bondvpn.shown
import com.my.target.ads.MyTargetView
import com.yandex.mobile.ads.banner.BannerAdView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * ShadowVpnBuilder lets the connect path establish a tunnel under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "h2000dp")
class AdsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun home(): MainActivity = compose.freshHome().get().also { main ->
        // The backend's ads config (AdMob, before connect only) reaches the activity.
        TestHost.waitFor { main.adsConfig.enabled }
    }

    /** Waits for the app to start the VPN service with [action]. */
    private fun serviceStarted(action: String) {
        // Each nextStartedService call takes one intent off the queue and returns null when it is
        // empty, which ends the sequence. Intents checked in one poll are gone in the next, and
        // any() stops at the first match.
        TestHost.waitFor { generateSequence { shadowOf(app).nextStartedService }.any { it.action == action } }
    }

    /** How many AdMob interstitials were shown today, as AdMobManager counts them. */
    private fun adMobShown() = app.getSharedPreferences("bond_ads_prefs", Context.MODE_PRIVATE).getInt("ad_count", 0)

    @Test
    fun backendConfigShowsAdBeforeConnectThenConnectsAndDisconnectGoesOnAtOnce() {
        val main = home()
        assertEquals("admob", main.adsConfig.provider)
        compose.onNodeWithText("Подключить").performClick()
        serviceStarted("com.example.bondvpn.CONNECT")
        // A count of 1 means the AdMob interstitial was counted on the way to connecting.
        assertEquals(1, adMobShown())
        TestHost.waitFor { compose.shown("Отключить") }
        compose.onNodeWithText("Отключить").performClick()
        // The backend's config asks for no ad before disconnect: it goes on at once.
        serviceStarted("com.example.bondvpn.DISCONNECT")
        assertEquals(1, adMobShown())
    }

    @Test
    fun bottomBannerShowsForItsProviderAndHidesWhenConfigTurnsItOff() {
        val main = home()
        val decor = main.window.decorView
        val yandex = AdsConfig(enabled = true, showBanner = true, bannerProvider = "yandex", bannerAdUnitId = "demo-banner-yandex")
        val vk = yandex.copy(bannerProvider = "vk", vkBannerSlotId = "2")
        runBlocking { AppPreferences(main).setAdsConfig(yandex) }
        // find waits for Compose to go idle first, so each poll sees the frame drawn for the
        // config just stored.
        TestHost.waitFor { find(decor, BannerAdView::class.java) != null }
        // A new ad unit, the banner staying on screen, shows the view built and loaded for it.
        val first = find(decor, BannerAdView::class.java)
        runBlocking { AppPreferences(main).setAdsConfig(yandex.copy(bannerAdUnitId = "demo-banner-yandex-2")) }
        // The check is by identity: the same BannerAdView kept for the new unit would not pass.
        TestHost.waitFor { find(decor, BannerAdView::class.java).let { it != null && it !== first } }
        runBlocking { AppPreferences(main).setAdsConfig(vk) }
        // Switching the provider must both add the MyTarget view and remove the Yandex one.
        TestHost.waitFor { find(decor, MyTargetView::class.java) != null && find(decor, BannerAdView::class.java) == null }
        runBlocking { AppPreferences(main).setAdsConfig(vk.copy(showBanner = false)) }
        TestHost.waitFor { find(decor, MyTargetView::class.java) == null }
    }

    /**
     * Built only when a rule test first uses it. JUnit makes a new test instance per test, so each
     * test gets its own activity.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * The 60-second gap and the cap of two ads a day are what checkRules' expected results are
     * traced against.
     */
    private fun rulesConfig(provider: String) = AdsConfig(
        enabled = true, provider = provider, showOnConnect = true, showOnDisconnect = true,
        interstitialAdUnitId = if (provider == "admob") "ca-app-pub-3940256099942544/1033173712" else "demo-interstitial-yandex",
        vkInterstitialSlotId = "1", minSecondsBetweenAds = 60, maxAdsPerDay = 2,
    )

    /**
     * One manager's rules, in order: no ad for a subscriber unless the config allows it; an ad before connect; none
     * within the minimum gap; after the gap an ad before disconnect; then the day cap. The action goes on every time.
     */
    private fun checkRules(
        config: AdsConfig, prefs: String, lastKey: String, refresh: (AdsConfig) -> Unit,
        show: (AdsConfig, Boolean, Boolean, () -> Unit) -> Boolean,
    ) {
        // Counts the callbacks, which must run whether or not an ad was shown.
        var finished = 0
        // Idling after each show runs what the manager posted to the main looper before the next
        // attempt.
        fun attempt(c: AdsConfig, disconnect: Boolean, premium: Boolean) =
            show(c, disconnect, premium) { finished++ }.also { ShadowLooper.idleMainLooper() }
        // Moves the last-shown time to 61 000 ms ago, one second past the 60-second gap. commit
        // writes it before the next attempt reads it.
        fun gapPassed() = app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            .putLong(lastKey, System.currentTimeMillis() - 61_000).commit()
        refresh(config)
        ShadowLooper.idleMainLooper()
        // Trace: a subscriber without showForPremium gets none; connect shows (1 today); an
        // immediate disconnect falls in the gap; after the gap a subscriber with showForPremium
        // gets one (2 today); after another gap the cap of two blocks it.
        val results = listOf(
            attempt(config, false, true),
            attempt(config, false, false),
            attempt(config, true, false),
            gapPassed().let { attempt(config.copy(showForPremium = true), true, true) },
            gapPassed().let { attempt(config, false, false) },
        )
        assertEquals(listOf(false, true, false, true, false), results)
        // One callback for each of the five attempts, shown or not.
        assertEquals(5, finished)
    }

    @Test
    fun adMobRules() {
        val m = AdMobManager(activity)
        checkRules(rulesConfig("admob"), "bond_ads_prefs", "last_ad_time_ms", m::refreshConfig) { c, off, premium, done ->
            m.showIfAllowed(c, if (off) AdMobManager.Placement.DISCONNECT else AdMobManager.Placement.CONNECT, premium, done)
        }
    }

    @Test
    fun yandexRules() {
        val m = YandexAdsManager(activity)
        checkRules(rulesConfig("yandex"), "bond_yandex_ads_prefs", "last_ad_time_ms", m::refreshConfig) { c, off, premium, done ->
            m.showIfAllowed(c, if (off) YandexAdsManager.Placement.DISCONNECT else YandexAdsManager.Placement.CONNECT, premium, done)
        }
    }

    @Test
    fun vkRulesAndTelemetryReachBackend() {
        TestHost.backend
        val before = TestHost.backend.adsEvents().size
        // VK keeps its last-shown time under "last_shown", not "last_ad_time_ms", so gapPassed is
        // given that key.
        val m = VkAdsManager(activity)
        checkRules(rulesConfig("vk"), "bond_vk_ads_prefs", "last_shown", m::refreshConfig) { c, off, premium, done ->
            m.showIfAllowed(c, if (off) VkAdsManager.Placement.DISCONNECT else VkAdsManager.Placement.CONNECT, premium, done)
        }
        val expected = listOf("ad_load_request", "ad_loaded", "ad_shown", "ad_dismissed")
        // containsAll checks only that each event arrived, not their order or how many times.
        TestHost.waitFor { TestHost.backend.adsEvents().drop(before).map { it["event"] }.containsAll(expected) }
    }

    /** The view of [type] in [v]'s tree, once Compose has drawn its latest frame. */
    private fun <T : View> find(v: View, type: Class<T>): T? = compose.waitForIdle().let { findIn(v, type) }

    /**
     * Depth-first in child order: the first match found is returned, including the root view
     * itself.
     */
    private fun <T : View> findIn(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findIn(v.getChildAt(it), type) }
        else -> null
    }
}
