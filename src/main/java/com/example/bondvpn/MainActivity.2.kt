package com.example.bondvpn

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.ads.AdMobManager
import com.example.bondvpn.ads.YandexAdsManager
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.AdsConfigRepository
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.RoutingRulesRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.ui.theme.BondVpnTheme
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent. MainContent reads viewModel, so it must be set
     * before the content is.
     */
    private lateinit var viewModel: HomeViewModel
    private lateinit var repository: BondRepository
    private lateinit var appPreferences: AppPreferences
    private lateinit var routingRulesRepository: RoutingRulesRepository
    private lateinit var adsConfigRepository: AdsConfigRepository
    /**
     * Stays null when self-update is off or the update URL is blank, so users must handle null.
     */
    private var appUpdateRepository: AppUpdateRepository? = null

    private lateinit var freeUsageTracker: FreeUsageTracker
    lateinit var adMobManager: AdMobManager
    lateinit var yandexAdsManager: YandexAdsManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(
            "BondBanner",
            "Diagnostic " +
                    "MainActivity started: " +
                    "variant=huawei_site, " +
                    "store=huawei_site, " +
                    "package=$packageName, " +
                    "debug=false"
        )

        requestNotificationPermissionIfNeeded()

        appPreferences = AppPreferences(context = this)

        val tokenStorage = TokenStorage(this)

        repository = BondRepository(
            applicationContext,
            tokenStorage,
            false
        )

        routingRulesRepository = RoutingRulesRepository()

        adsConfigRepository = AdsConfigRepository(applicationContext)

        freeUsageTracker = FreeUsageTracker(
            context = applicationContext,
            repository = repository
        )

        adMobManager = AdMobManager(this)
        yandexAdsManager = YandexAdsManager(this)
        viewModel = HomeViewModel(repository)

        viewModel.loadInitialData()
        if (BuildConfig.SELF_UPDATE_ENABLED) {
            val updateJsonUrl = "https://vendor.example/app-huawei/update.json".trim()

            // The URL is trimmed first, so a whitespace-only value counts as blank.
            if (updateJsonUrl.isBlank()) {
                Log.e(
                    "BondUpdate",
                    "SELF_UPDATE_ENABLED=true, но UPDATE_JSON_URL пустой"
                )
            } else {
                appUpdateRepository = AppUpdateRepository(
                    updateJsonUrl = updateJsonUrl
                )

                Log.d(
                    "BondUpdate",
                    "Self update enabled: " +
                            "variant=huawei_site, " +
                            "url=$updateJsonUrl"
                )
            }
        } else {
            Log.d(
                "BondUpdate",
                "Self update disabled: variant=huawei_site"
            )
        }

        lifecycleScope.launch {
            // Scanning installed apps runs off the main thread. setInstalledApps then runs on the
            // main dispatcher of lifecycleScope.
            val apps = withContext(Dispatchers.Default) {
                loadInstalledApps(this@MainActivity)
            }

            setInstalledApps(apps)
        }

        // Values emitted while premium is off are dropped. Turning premium on forwards nothing
        // until this flow emits again. Each of these collectors lives until the activity is
        // destroyed.
        lifecycleScope.launch {
            appPreferences.bypassPackagesFlow.collect { selectedPackages ->
                if (getPremiumEnabled()) {
                    viewModel.updateBypassPackages(selectedPackages)
                }
            }
        }

        lifecycleScope.launch {
            appPreferences.bypassDomainsFlow.collect { domains ->
                if (getPremiumEnabled()) {
                    viewModel.updateBypassDomains(domains)
                }
            }
        }

        lifecycleScope.launch {
            appPreferences.routingModeFlow.collect { mode ->
                if (getPremiumEnabled()) {
                    viewModel.updateRoutingMode(mode)
                }
            }
        }

        lifecycleScope.launch {
            // Unlike the routing flows, ads config reaches the tracker whether or not premium is
            // on.
            appPreferences.adsConfigFlow.collect { config ->
                freeUsageTracker.updateAdsConfig(config)

                if (BuildConfig.DEBUG) {
                    Log.d(
                        "BondAds",
                        "Ads config updated in UI: " +
                                "adInterval=${config.adInterval}, " +
                                "bannerEnabled=${config.bannerEnabled}, " +
                                "bannerMenuEnabled=${config.bannerMenuEnabled}, " +
                                "interstitialEnabled=${config.interstitialEnabled}"
                    )
                }
            }
        }

        lifecycleScope.launch {
            // Runs 1200 ms after onCreate. The ads refresh starts only after the routing refresh
            // returns.
            delay(timeMillis = 1200)

            refreshRoutingRulesFromBondlab(
                reconnectIfRunning = false
            )
            refreshAdsConfigFromBondlab()
        }

        // Intent handling runs after the view model and repositories are assigned.
        handleDeepLink(intent)
        handleSupportNotification(intent)

        setContent {
            MainContent(
                activity = this@MainActivity
            )
        }

        lifecycleScope.launch {
            // Fires about 600 ms after the refresh above. Billing plans load without an error
            // dialog and only for premium, then a non-forced update check follows.
            delay(timeMillis = 1800)

            if (getPremiumEnabled()) {
                loadBillingPlans(showErrorDialog = false)
            }

            checkForAppUpdates(
                force = false
            )
        }
    }

    @Composable
    private fun MainContent(
        activity: MainActivity
    ) {
        val state = activity.viewModel.state

        BondVpnTheme {
            MainScreenContent(
                activity = activity,
                state = state
            )
        }
    }
}
