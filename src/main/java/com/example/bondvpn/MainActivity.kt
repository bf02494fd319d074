/*
 * Hosts the app's single activity. onCreate builds the repositories, ad managers and
 * HomeViewModel, and the Compose screens render from that view model plus Compose state held here.
 * The VPN is driven by intents to BondVpnService: prepareConnection, then an optional
 * interstitial, then system VPN consent, then a CONNECT intent. Status comes back through a local
 * broadcast and a shared-preferences runtime record, and toSafeVpnStatusForUi normalises both
 * before the UI sees them. onResume starts polling loops for runtime state, referral visibility
 * and support unread counts, and onStop cancels them. Self-update download, billing purchase with
 * invoice polling, and routing edits persisted in AppPreferences all run as lifecycleScope
 * coroutines on the main thread.
 */
package com.example.bondvpn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.ads.AdMobManager
import com.example.bondvpn.ads.VkAdsManager
import com.example.bondvpn.ads.VkBottomBanner
import com.example.bondvpn.ads.YandexAdsManager
import com.example.bondvpn.ads.YandexBottomBanner
import com.example.bondvpn.ads.logYandexBannerRegistration
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.InstalledAppInfo
import com.example.bondvpn.data.model.UpdateInfo
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.AdsConfigRepository
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import com.example.bondvpn.data.repository.RoutingRulesRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.ui.screens.HomeScreen
import com.example.bondvpn.ui.screens.ReferralScreen
import com.example.bondvpn.ui.screens.SupportScreen
import com.example.bondvpn.ui.theme.BondVpnTheme
import com.example.bondvpn.update.ApkInstaller
import com.example.bondvpn.viewmodel.HomeUiState
import com.example.bondvpn.viewmodel.HomeViewModel
import com.example.bondvpn.vpn.BondVpnService
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import retrofit2.HttpException

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Status labels the UI shows. toggleVpn, applyVpnServiceStatus and
         * syncVpnStatusFromRuntimeState compare against them by plain equality. A raw status can
         * therefore match one only after toSafeVpnStatusForUi has mapped it onto these constants.
         */
        private const val USER_CONNECTED = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e"
        private const val USER_DISCONNECTED = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e"
        private const val USER_CONNECTING = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435..."
        private const val USER_DISCONNECTING = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435..."
        private const val USER_PAUSED = "\u041d\u0430 \u043f\u0430\u0443\u0437\u0435"
        private const val USER_RECOVERING_VPN = "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 VPN"
        private const val USER_WAITING_INTERNET = "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430"
        private const val USER_NETWORK_ERROR = "\u041d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443"
        private const val USER_LIMITED_ACCESS = "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d"

        /**
         * Ages after which syncVpnStatusFromRuntimeState stops trusting the runtime record. A
         * connected record is dropped once it is 45 000 ms old or older. A connecting or
         * disconnecting record without the connected flag is dropped at 35 000 ms.
         * armVpnUiWatchdog waits the same 35 s, written as a literal.
         */
        private const val VPN_CONNECTING_STALE_MS = 35_000L
        private const val VPN_CONNECTED_STALE_MS = 45_000L
        private const val VPN_RUNTIME_SYNC_INTERVAL_MS = 5_000L
        private const val API_RECOVERY_DEBOUNCE_MS = 3_000L
        private const val API_RECOVERY_DELAY_MS = 700L
        /**
         * isFreeServerId treats this id as free even when the loaded server list has no entry for
         * it, so free-usage tracking still runs for it.
         */
        private const val LEGACY_FREE_SERVER_ID = 999
        /**
         * Fallback for applySocialVpnPreset, used only when the stored remote social list is
         * empty. Either list is intersected with the installed launcher apps, so entries for apps
         * that are not installed never reach preferences.
         */
        private val DEFAULT_SOCIAL_PACKAGES = setOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.thunderdog.challegram",
            "nekox.messenger",
            "org.telegram.plus",
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.instagram.android",
            "com.google.android.youtube",
            "com.google.android.youtube.tv",
            "com.google.android.apps.youtube.kids",
            "com.google.android.apps.youtube.music",
            "app.revanced.android.youtube",
            "app.rvx.android.youtube",
            "com.vanced.android.youtube",
            "com.facebook.katana",
            "com.facebook.lite",
            "com.twitter.android",
            "com.twitter.android.lite"
        )

        private const val UPDATE_JSON_URL = "https://vendor.example/app-huawei/update.json"

        private const val UPDATE_TAG = "BondUpdate"

        // Billing diagnostics tag
        private const val TAG_BILLING = "BondBilling"

        /**
         * Shared-preferences file and keys that syncVpnStatusFromRuntimeState reads.
         * armVpnUiWatchdog and forceDisconnectedUiState write the same names as literals and also
         * use the vpn_connected flag, so renaming a key means changing it in all three places.
         */
        private const val PREFS_VPN_RUNTIME_STATE = "bondvpn_runtime_state"

        private const val KEY_VPN_STATUS = "vpn_status"

        private const val KEY_VPN_UPDATED_AT = "vpn_updated_at"

        private const val KEY_VPN_BOOT_COUNT = "vpn_boot_count"
    }

    /**
     * Placement passed to runAfterInterstitialAd, which maps it onto each ad manager's own
     * Placement enum. CONNECT also decides that a failing follow-up action resets the pending
     * connect and shows a failure status.
     */
    private enum class AdPlacement {
        CONNECT,
        DISCONNECT
    }

    /**
     * onActivityResult acts only on vpnRequestCode, which tags the system VPN consent screen
     * started by prepareVpnPermissionAndStart.
     */
    private val vpnRequestCode = 1001
    private val notificationPermissionRequestCode = 2001
    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel
    private lateinit var appPreferences: AppPreferences
    private lateinit var freeUsageTracker: FreeUsageTracker
    /**
     * Stays unassigned when self-update is off or the update URL is blank, so users check
     * isInitialized first.
     */
    private lateinit var appUpdateRepository: AppUpdateRepository
    private lateinit var routingRulesRepository: RoutingRulesRepository
    private lateinit var adsConfigRepository: AdsConfigRepository
    private val mobileBillingApi = MobileBillingApi()
    /**
     * Set by tryConnectVpnSmart. Cleared by startVpnWithConfig, a prepareConnection error, a
     * failing post-ad action, a refused consent or a missing config. While it is set,
     * syncVpnStatusFromRuntimeState and armVpnUiWatchdog return early, so an older runtime record
     * cannot overwrite the connecting status shown during setup.
     */
    private var vpnStartPending = false
    /**
     * Set at the start of runAfterInterstitialAd and cleared only inside its continueOnce. Until
     * the ad manager calls onFinished, tryConnectVpnSmart, tryDisconnectVpnSmart and further ad
     * flows are all ignored.
     */
    private var isAdFlowRunning = false
    /**
     * Each job field holds at most one live coroutine, because every starter cancels the previous
     * job before assigning. onStop cancels the referral, unread and runtime-sync loops; onDestroy
     * cancels billing polling, the watchdog, runtime sync and API recovery.
     */
    private var vpnUiWatchdogJob: Job? = null
    private var vpnRuntimeSyncJob: Job? = null
    private var apiRecoveryJob: Job? = null
    private var billingPollingJob: Job? = null
    private var referralVisibilityJob: Job? = null
    private var supportUnreadJob: Job? = null
    /**
     * Wall-clock time of the last recovery that passed its network checks. It is stamped only when
     * recovery actually runs, not when it is scheduled.
     */
    private var lastApiRecoveryAt: Long = 0L
    /**
     * Guards both register and unregister, so onStart/onStop pairs never register the callback
     * twice or unregister one that was never registered.
     */
    private var appNetworkCallbackRegistered: Boolean = false
    lateinit var adMobManager: AdMobManager
    lateinit var yandexAdsManager: YandexAdsManager
        private set
    lateinit var vkAdsManager: VkAdsManager
        private set
    /**
     * Free server for which freeUsageTracker.onConnected was reported with no matching
     * onDisconnect yet. The receiver, tryDisconnectVpnSmart and forceDisconnectedUiState close
     * that session and reset this to null, so each close is reported once.
     */
    private var lastFreeConnectedServerId: Int? = null
    /**
     * Last import token passed to the view model. The same token arriving again, for example
     * through onNewIntent, is skipped for the life of this activity instance.
     */
    private var lastHandledImportToken: String? = null
    private var supportPinnedAtLaunch = false
    /**
     * True while an update dialog is on screen; the dialog's dismiss listener resets it.
     * Background checks (force = false) return early while it is set, while a manual check can
     * still open a second dialog.
     */
    private var updateDialogShown = false
    /**
     * Compose copies of download progress shown by HomeScreen. resetUpdateProgressState sets them
     * back to false, -1 and empty once a download ends.
     */
    private var isUpdateDownloading by mutableStateOf(false)
    private var updateProgressPercent by mutableIntStateOf(-1)
    private var updateProgressText by mutableStateOf("")

    /**
     * Views of the blocking progress dialog, kept so updateDownloadProgress can write to them.
     * dismissUpdateProgressDialog nulls all three; once they are null, progress updates change
     * only the Compose fields.
     */
    private var updateProgressDialog: android.app.AlertDialog? = null
    private var updateProgressTextView: android.widget.TextView? = null
    private var updateProgressBar: android.widget.ProgressBar? = null

    /**
     * Navigation flags read by MainScreenContent. The referral screen takes precedence over
     * support, and support over home, so with both flags set the referral screen is shown.
     */
    private var referralEntryVisible by mutableStateOf(false)
    private var referralOpen by mutableStateOf(false)
    private var referralCodeEntryOnOpen by mutableStateOf(false)
    private var supportOpen by mutableStateOf(false)
    /**
     * Ticket chosen by a support push. openSupport and closeSupport reset it to null; a push whose
     * ticket id does not parse also leaves it null.
     */
    private var supportPushTicketId by mutableStateOf<Int?>(null)
    private var supportUnreadCount by mutableIntStateOf(0)
    private var billingPlans by mutableStateOf<List<com.example.bondvpn.data.model.BillingPlanItem>>(emptyList())
    private var isBillingLoading by mutableStateOf(false)
    private var isPurchaseBusy by mutableStateOf(false)
    private var billingStatusText by mutableStateOf("")
    /**
     * Invoice awaiting payment. It survives onStop, so resumePurchasePollingIfNeeded can restart
     * polling after the user returns from the payment page. It is cleared on a paid, failed or
     * cancelled status, or when premium is switched off.
     */
    private var pendingInvoiceId: String? = null
    private var pendingInvoicePlanTitle: String? = null
    /**
     * Downloaded APK held until the install-unknown-apps permission is granted. onResume installs
     * it and clears the field once ApkInstaller.canRequestPackageInstalls returns true.
     */
    private var pendingInstallApk: java.io.File? = null
    /**
     * Config waiting for the VPN consent result. onActivityResult starts it and falls back to the
     * view model's selected config when this is null.
     */
    private var pendingVpnConfig: ConfigResponse? = null

    private var installedApps by mutableStateOf<List<InstalledAppInfo>>(emptyList())
    internal var bypassPackages by mutableStateOf<Set<String>>(emptySet())
    internal var bypassDomains by mutableStateOf<Set<String>>(emptySet())
    internal var routingMode by mutableStateOf(VpnRoutingMode.NORMAL)
    internal var adsConfig by mutableStateOf(AdsConfig())
    /**
     * Stays true until a fetched ads config sets premiumEnabled to false. It is read at each
     * emission of the routing flows, at the start of every billing method, and by the delayed
     * startup block before loading plans.
     */
    private var premiumEnabled by mutableStateOf(true)

    /**
     * Looked up on first use. The !! makes a missing ConnectivityManager throw at that first
     * access.
     */
    private val connectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)!!
    }

    /**
     * Registered as the default-network callback from onStart to onStop. Each event only asks for
     * an API recovery, whose own 3 s debounce and capability checks decide whether anything
     * reloads. Capability changes on a VPN network, or on one without internet, are ignored here.
     */
    private val appNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleApiRecovery("network_available")
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val usableInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            if (usableInternet) {
                scheduleApiRecovery("network_capabilities_changed")
            }
        }
    }

    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver is registered with this same action, so the check only filters stray
            // intents. The raw status and error both go to applyVpnServiceStatus before any
            // free-usage bookkeeping runs.
            if (intent?.action != "com.example.bondvpn.VPN_STATUS") return
            val rawStatus = intent.getStringExtra("extra_status").orEmpty()
            val rawError = intent.getStringExtra("extra_error")
            applyVpnServiceStatus(rawStatus, rawError)
            // A failover broadcast names the server the tunnel moved to; the selection follows it.
            if (intent.getBooleanExtra("extra_server_changed", false)) {
                val currentServerId = intent.getIntExtra("extra_current_server_id", -1)
                Log.d("BondVpnStatus", "Failover server: $currentServerId ${intent.getStringExtra("extra_current_server_name")}")
                if (currentServerId > 0) viewModel.selectServer(currentServerId)
            }

            // Uses the raw broadcast status, not the mapped one. A connected status reports
            // onConnected once per change of selected free server id; repeated connected
            // broadcasts for the same id report nothing more.
            val isConnected = isConnectedStatus(rawStatus)
            val serverId = getSelectedFreeServerId()
            if (isConnected && serverId != null && serverId != lastFreeConnectedServerId) {
                freeUsageTracker.onConnected(serverId)
                lastFreeConnectedServerId = serverId
            }
            // Any status that isConnectedStatus rejects, including connecting, paused or an error
            // text, closes the open free session and clears the id.
            if (!isConnected) {
                lastFreeConnectedServerId?.let { oldServerId ->
                    freeUsageTracker.onDisconnect(oldServerId)
                    lastFreeConnectedServerId = null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing with transparent system bars, so the Compose content draws behind
        // the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        Log.i(
            "BondBanner",
            "Diagnostic " +
                    "MainActivity started: " +
                    "variant=huawei_site, " +
                    "store=huawei_site, " +
                    "package=$packageName, " +
                    "debug=false"
        )

        // Called before anything else is built. On API levels below 33 it returns without asking,
        // because POST_NOTIFICATIONS is not a runtime permission there.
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
        vkAdsManager = VkAdsManager(this)
        viewModel = HomeViewModel(repository)

        // The view model starts loading before any UI exists. Later steps in onCreate, such as
        // handleDeepLink, call into it while this load may still be running.
        viewModel.loadInitialData()
        if (BuildConfig.SELF_UPDATE_ENABLED) {
            // Trimming makes a whitespace-only URL count as blank, which takes the error-log
            // branch and leaves appUpdateRepository unassigned.
            val updateJsonUrl = UPDATE_JSON_URL.trim()

            if (updateJsonUrl.isBlank()) {
                Log.e(
                    "BondUpdate",
                    "SELF_UPDATE_ENABLED=true, но UPDATE_JSON_URL пустой"
                )
            } else {
                appUpdateRepository = AppUpdateRepository(
                    updateJsonUrl = ServerUrls.of(updateJsonUrl)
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
            // Scanning installed apps runs off the main thread. installedApps is then set on the
            // main dispatcher of lifecycleScope.
            val apps = withContext(Dispatchers.Default) {
                InstalledAppsLoader(this@MainActivity).invoke()
            }

            installedApps = apps
        }

        // premiumEnabled is read at each emission. While premium is off, stored changes still
        // update preferences and the activity copies below, but they do not reach the view model.
        lifecycleScope.launch {
            appPreferences.bypassPackagesFlow.collect { selectedPackages ->
                if (premiumEnabled) {
                    viewModel.updateBypassPackages(selectedPackages)
                }
            }
        }

        lifecycleScope.launch {
            appPreferences.bypassDomainsFlow.collect { domains ->
                if (premiumEnabled) {
                    viewModel.updateBypassDomains(domains)
                }
            }
        }

        lifecycleScope.launch {
            appPreferences.routingModeFlow.collect { mode ->
                if (premiumEnabled) {
                    viewModel.updateRoutingMode(mode)
                }
            }
        }

        // The activity's own copies of the stored settings, which the screen shows and the ad
        // managers get, follow every emission.
        lifecycleScope.launch { appPreferences.bypassPackagesFlow.collect(BypassPackagesCollector(this@MainActivity)) }
        lifecycleScope.launch { appPreferences.bypassDomainsFlow.collect(BypassDomainsCollector(this@MainActivity)) }
        lifecycleScope.launch { appPreferences.routingModeFlow.collect(RoutingModeCollector(this@MainActivity)) }
        lifecycleScope.launch { appPreferences.adsConfigFlow.collect(AdsConfigCollector(this@MainActivity)) }

        // Each stored ads config is also pushed to freeUsageTracker. The debug-only log reports
        // interstitials as enabled when either the connect or the disconnect placement is on.
        lifecycleScope.launch {
            appPreferences.adsConfigFlow.collect { config ->
                freeUsageTracker.updateAdsConfig(config)

                if (BuildConfig.DEBUG) {
                    Log.d(
                        "BondAds",
                        "Ads config updated in UI: " +
                                "adInterval=${config.minSecondsBetweenAds}, " +
                                "bannerEnabled=${config.showBanner}, " +
                                "bannerProvider=${config.bannerProvider}, " +
                                "interstitialEnabled=${config.showOnConnect || config.showOnDisconnect}"
                    )
                }
            }
        }

        // Starts after 1.2 s. The ads-config fetch started here can switch premiumEnabled off
        // before the 1.8 s block below checks it, but nothing waits for the fetch to finish.
        lifecycleScope.launch {
            delay(timeMillis = 1200)

            refreshRoutingRulesFromBondlab(
                reconnectIfRunning = false
            )
            refreshAdsConfigFromBondlab()
        }

        // Both handlers run before setContent, so a push that opens support shows the support
        // screen in the first frame instead of home.
        handleDeepLink(intent)
        handleSupportNotification(intent)
        // A ticket pinned by the push that launched the activity has no home screen beneath it.
        supportPinnedAtLaunch = supportPushTicketId != null

        setContent {
            MainContent(
                activity = this@MainActivity
            )
        }

        // Plans load only while premium is enabled. The update check is a background one: it shows
        // a dialog only when a newer version exists.
        lifecycleScope.launch {
            delay(timeMillis = 1800)

            if (premiumEnabled) {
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

    @Composable
    private fun MainScreenContent(
        activity: MainActivity,
        state: HomeUiState
    ) {
        // Only one screen is composed at a time, and the bottom banner exists only inside the home
        // branch. The referral and support screens therefore never show it.
        if (referralOpen) {
            ReferralScreen(
                repository = repository,
                onBack = { closeReferral() },
                startInCodeActivation = referralCodeEntryOnOpen,
            )
        } else if (supportOpen) {
            SupportScreen(
                repository = repository,
                pinnedTicketId = supportPushTicketId,
                onBack = {
                    if (supportPushTicketId != null && supportPinnedAtLaunch) {
                        // A support screen opened for a ticket pinned by the push that launched
                        // the activity has no home screen to return to, so back closes the
                        // activity instead of only closing support.
                        finish()
                    } else {
                        closeSupport()
                    }
                },
                onUnreadHint = { unread -> onSupportUnreadChanged(unread) },
            )
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f)) {
                    HomeScreen(
                        vpnStatus = state.vpnStatus,
                        apiResult = state.apiResult,
                        profileState = state.profileState,
                        servers = state.servers,
                        selectedServerId = state.selectedServerId,
                        selectedConfig = state.selectedConfig,
                        installedApps = installedApps,
                        bypassPackages = bypassPackages,
                        bypassDomains = bypassDomains,
                        routingMode = routingMode,
                        isUpdateDownloading = isUpdateDownloading,
                        updateProgressPercent = updateProgressPercent,
                        updateProgressText = updateProgressText,
                        billingPlans = billingPlans,
                        isBillingLoading = isBillingLoading,
                        isPurchaseBusy = isPurchaseBusy,
                        billingStatusKey = billingStatusText,
                        premiumDisplayEnabled = premiumEnabled,
                        supportUnreadCount = supportUnreadCount,
                        referralEnabled = referralEntryVisible,
                        onToggleVpn = { activity.toggleVpn() },
                        onRefresh = { activity.refreshHome() },
                        onSelectLocation = { serverId -> activity.selectServer(serverId) },
                        onToggleBypassPackage = { packageName, bypass -> activity.onBypassPackageToggled(packageName, bypass) },
                        onClearBypassPackages = { activity.onClearBypassPackages() },
                        onAddBypassDomain = { domain -> activity.onAddBypassDomain(domain) },
                        onRemoveBypassDomain = { domain -> activity.onRemoveBypassDomain(domain) },
                        onClearBypassDomains = { activity.onClearBypassDomains() },
                        onApplySocialPreset = { activity.onApplySocialPreset() },
                        onResetRouting = { activity.onResetRouting() },
                        onOpenReferral = { activity.openReferral() },
                        onOpenReferralCodeEntry = { activity.openReferralCodeEntry() },
                        onOpenSupport = { activity.openSupport() },
                        onCheckUpdates = { activity.checkUpdates() },
                        onReloadPlans = { activity.reloadBillingPlans() },
                        onBuySubscription = { planKey -> activity.purchasePlan(planKey) },
                    )
                }
                // Subscribers see the banner only when the config allows ads for premium.
                val vkBanner = adsConfig.bannerProvider.equals("vk", ignoreCase = true)
                // Banner gate example: enabled, showBanner, provider "VK" with a non-blank slot
                // id, and a user without an active subscription gives the VK banner. Provider
                // "yandex" with a blank ad unit id gives none. A null profile counts as not
                // subscribed.
                val showBottomBanner = adsConfig.enabled &&
                    adsConfig.showBanner &&
                    (adsConfig.bannerProvider.equals("yandex", ignoreCase = true) && adsConfig.bannerAdUnitId.isNotBlank() ||
                        vkBanner && adsConfig.vkBannerSlotId.isNotBlank()) &&
                    (adsConfig.showForPremium || state.profileState?.subscriptionActive != true)
                // Keyed on every input of the gate, so the diagnostics rerun whenever one of them
                // changes. The effect only logs; whether a banner shows is decided by
                // showBottomBanner during composition.
                LaunchedEffect(
                    adsConfig.enabled,
                    adsConfig.showBanner,
                    adsConfig.bannerProvider,
                    adsConfig.bannerAdUnitId,
                    adsConfig.vkBannerSlotId,
                    adsConfig.showForPremium,
                    state.profileState?.subscriptionActive,
                ) {
                    BannerGateLogger(showBottomBanner, activity, state).log()
                    val showDev = BuildConfig.DEBUG &&
                        devPremiumBuildFlag() &&
                        (state.accessToken ?: "").startsWith("mock-access-") &&
                        state.profileState?.subscriptionActive == false
                    val premiumEffective = state.profileState?.subscriptionActive == true || showDev
                    // The ad unit id is passed only when the Yandex banner is actually shown, and
                    // null otherwise, so the registration log reflects the real placement.
                    logYandexBannerRegistration(
                        annotatedAdUnitId = adsConfig.bannerAdUnitId.takeIf { showBottomBanner && !vkBanner && it.isNotBlank() },
                        enabled = adsConfig.enabled,
                        showBanner = adsConfig.showBanner,
                        premiumEnabled = premiumEffective,
                    )
                }
                if (showBottomBanner) {
                    if (vkBanner) {
                        VkBottomBanner(slotId = adsConfig.vkBannerSlotId)
                    } else {
                        YandexBottomBanner(adUnitId = adsConfig.bannerAdUnitId)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Network callback and status receiver live from onStart to onStop. Broadcasts sent while
        // the activity is stopped are missed, and onResume re-reads the runtime record and queries
        // the service to catch up.
        registerAppNetworkCallbackSafe()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            vpnStatusReceiver,
            IntentFilter("com.example.bondvpn.VPN_STATUS")
        )
    }

    /**
     * Cancels the polling loops before unregistering, so no loop iteration runs against an
     * activity that is no longer started. The runtime-sync loop is restarted by the next onResume.
     */
    override fun onStop() {
        referralVisibilityJob?.cancel()
        referralVisibilityJob = null
        supportUnreadJob?.cancel()
        supportUnreadJob = null
        vpnRuntimeSyncJob?.cancel()
        vpnRuntimeSyncJob = null

        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStatusReceiver)
        unregisterAppNetworkCallbackSafe()
        super.onStop()
    }

    /**
     * Reads the runtime record at once, then asks the service for a fresh status broadcast, then
     * restarts the 5 s sync loop. A resume is also a trigger for API recovery, subject to the 3 s
     * debounce.
     */
    override fun onResume() {
        super.onResume()
        syncVpnStatusFromRuntimeState()
        queryVpnRuntimeStatus()
        startVpnRuntimeSyncLoop()
        scheduleApiRecovery("activity_resume")
        // A failure here is only logged. Throwable is caught, so even a cancellation of this
        // one-shot job is logged rather than propagated.
        lifecycleScope.launch {
            try {
                repository.syncCurrentPushToken()
                android.util.Log.d("BondPush", "syncCurrentPushToken(): ok")
            } catch (e: Throwable) {
                android.util.Log.e("BondPush", "syncCurrentPushToken(): failed", e)
            }
        }
        refreshRoutingRulesFromBondlab(reconnectIfRunning = false)
        refreshAdsConfigFromBondlab()
        referralVisibilityJob?.cancel()
        // The referral entry stays visible if referrals are enabled or any history or non-zero
        // balance exists. For example, enabled false with paidKopeks 500 still shows it. Hiding
        // the entry also closes an open referral screen. A failed request keeps the last value and
        // retries after 60 s.
        referralVisibilityJob = lifecycleScope.launch {
            while (true) {
                try {
                    val state = repository.getReferralMoney()
                    referralEntryVisible = (
                        state.settings.enabled ||
                            state.entries.isNotEmpty() ||
                            state.payouts.isNotEmpty() ||
                            state.balance.availableKopeks != 0L ||
                            state.balance.holdingKopeks != 0L ||
                            state.balance.frozenKopeks != 0L ||
                            state.balance.reservedKopeks != 0L ||
                            state.balance.paidKopeks != 0L ||
                            state.balance.debtKopeks != 0L
                    )
                    if (!referralEntryVisible) referralOpen = false
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d("BondReferrals", "Visibility check unavailable: ${e.message}")
                }

                delay(60_000)
            }
        }

        // Finishes an install deferred by downloadAndInstallUpdate after the user returns from the
        // unknown-apps settings. If permission is still missing, the APK stays pending for the
        // next resume.
        pendingInstallApk?.let { apk ->
            if (ApkInstaller.canRequestPackageInstalls(this)) {
                pendingInstallApk = null
                ApkInstaller.installApk(this, apk)
            }
        }

        // Retries an empty plan list on every resume unless a load is already running. The error
        // dialog is suppressed because the user did not ask for this load.
        if (premiumEnabled && billingPlans.isEmpty() && !isBillingLoading) {
            loadBillingPlans(showErrorDialog = false)
        }

        resumePurchasePollingIfNeeded()

        supportUnreadJob?.cancel()
        // Skips the request while the support screen is open, where SupportScreen reports counts
        // through onUnreadHint. Otherwise it polls every 90 s, and only a response with ok set
        // updates the badge.
        supportUnreadJob = lifecycleScope.launch {
            while (true) {
                try {
                    if (!supportOpen) {
                        val response = repository.getSupportUnread()
                        if (response.ok) supportUnreadCount = response.unreadMessages
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d("BondSupport", "Unread check unavailable: ${e.message}")
                }
                delay(90_000)
            }
        }
    }

    fun closeReferral() {
        referralOpen = false
        referralCodeEntryOnOpen = false
    }

    /**
     * Clears the pinned ticket so the next openSupport starts unpinned. It refreshes the unread
     * count at once instead of waiting up to 90 s for the loop.
     */
    fun closeSupport() {
        supportOpen = false
        supportPushTicketId = null
        refreshSupportUnread()
    }

    fun onSupportUnreadChanged(count: Int) {
        supportUnreadCount = count
    }

    /**
     * The two entry points differ only in referralCodeEntryOnOpen, which ReferralScreen receives
     * as startInCodeActivation.
     */
    fun openReferral() {
        referralCodeEntryOnOpen = false
        referralOpen = true
    }

    fun openReferralCodeEntry() {
        referralCodeEntryOnOpen = true
        referralOpen = true
    }

    /**
     * Opening support from home always drops a ticket pinned by an earlier push.
     */
    fun openSupport() {
        supportPushTicketId = null
        supportOpen = true
    }

    /**
     * Free-server bookkeeping starts on selection, before any connect, with onFreeOpened.
     */
    fun selectServer(serverId: Int) {
        viewModel.selectServer(serverId)
        if (isFreeServerId(serverId)) freeUsageTracker.onFreeOpened(serverId)
    }

    /**
     * The manual refresh is the only caller that asks routing refresh to reconnect a running
     * tunnel with the new rules.
     */
    fun refreshHome() {
        viewModel.refreshProfile()
        refreshRoutingRulesFromBondlab(reconnectIfRunning = true)
        refreshAdsConfigFromBondlab()
    }

    fun connectVpn() = tryConnectVpnSmart()

    fun disconnectVpn() = tryDisconnectVpnSmart()

    /**
     * Home's one VPN button: disconnects while the tunnel is up or on its way up (connected,
     * connecting, paused, recovering, waiting for or limited internet), otherwise connects.
     */
    fun toggleVpn() {
        // The status is compared through the classifiers and the USER_* constants. Any text that
        // matches none of them, such as an error message or the disconnected label, makes the
        // button connect.
        val status = viewModel.state.vpnStatus
        val running = isConnectedStatus(status) || isConnectingStatus(status) || isPausedStatus(status) ||
            status == USER_RECOVERING_VPN || status == USER_WAITING_INTERNET || status == USER_LIMITED_ACCESS
        if (running) disconnectVpn() else connectVpn()
    }

    fun checkUpdates() = checkForAppUpdates(force = true)

    fun onBypassPackageToggled(packageName: String, enabled: Boolean) =
        updateBypassPackage(packageName, enabled)

    fun onClearBypassPackages() = clearBypassPackages()

    fun onAddBypassDomain(domain: String) = addBypassDomain(domain)

    fun onRemoveBypassDomain(domain: String) = removeBypassDomain(domain)

    fun onClearBypassDomains() = clearBypassDomains()

    fun onApplySocialPreset() = applySocialVpnPreset()

    fun onResetRouting() = resetVpnRoutingToDefault()

    fun reloadBillingPlans() = loadBillingPlans(showErrorDialog = true)

    fun purchasePlan(planKey: String) = startBillingPurchase(planKey)

    /**
     * setIntent makes later reads of intent return this one. handleSupportNotification strips its
     * extras so a redelivered intent does not reopen support.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        handleDeepLink(intent)
        handleSupportNotification(intent)
    }
    /**
     * Releases the coroutines, the network callback and the tracker. The ad managers are released
     * only when initialised, since a failure during onCreate could leave them unset.
     */
    override fun onDestroy() {
        dismissUpdateProgressDialog()
        billingPollingJob?.cancel()
        vpnUiWatchdogJob?.cancel()
        vpnRuntimeSyncJob?.cancel()
        apiRecoveryJob?.cancel()
        unregisterAppNetworkCallbackSafe()
        freeUsageTracker.release()

        if (::yandexAdsManager.isInitialized) {
            yandexAdsManager.release()
        }
        if (::vkAdsManager.isInitialized) {
            vkAdsManager.release()
        }
        super.onDestroy()
    }
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            return
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            notificationPermissionRequestCode
        )
    }

    /**
     * Lists apps that have a launcher activity, for the bypass picker. onCreate calls it on
     * Dispatchers.Default; it builds an InstalledAppInfo per package.
     */
    internal fun loadInstalledApps(): List<InstalledAppInfo> {
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        
        // On API 33 and above, the flags go through ResolveInfoFlags with MATCH_ALL. Older levels
        // use the deprecated int overload with no flags.
        val resolvedApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(
                intent,
                0
            )
        }

        return resolvedApps
            .mapNotNull { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
                // Entries without activityInfo and the app's own package are dropped, so the app
                // cannot add itself to its own bypass list.
                if (packageName == applicationContext.packageName) return@mapNotNull null

                // A missing or blank label falls back to the package name, so every row has
                // display text.
                val label = resolveInfo
                    .loadLabel(packageManager)
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: packageName

                InstalledAppInfo(
                    packageName = packageName,
                    appName = label
                )
            }
            .distinctBy { it.packageName }
            .sortedWith(AppNameComparator())
    }
    /**
     * Fetches remote routing rules and stores them in preferences. A null result keeps the
     * previously stored rules. With reconnectIfRunning, a connected tunnel is restarted to apply
     * them; failures are only logged.
     */
    private fun refreshRoutingRulesFromBondlab(reconnectIfRunning: Boolean) {
        lifecycleScope.launch {
            runCatching {
                routingRulesRepository.fetchRules()
            }.onSuccess { remoteRules ->
                if (remoteRules == null) {
                    Log.w("BondRouting", "refreshRoutingRulesFromBondlab(): no rules")
                    return@onSuccess
                }
                appPreferences.setRemoteRoutingRules(remoteRules)
                Log.d(
                    "BondRouting",
                    "Remote rules saved: apps=${remoteRules.normalDirectApps.size}, " +
                        "domains=${remoteRules.normalDirectDomains.size}, " +
                        "social=${remoteRules.socialAllowedApps.size}"
                )

                if (reconnectIfRunning) {
                    applySplitTunnelingChanges()
                }
            }.onFailure { error ->
                Log.e("BondRouting", "refreshRoutingRulesFromBondlab(): failed", error)
            }
        }
    }
    /**
     * Fetches the remote ads config and stores it, which also feeds adsConfigFlow and the
     * activity's adsConfig copy. A null result or a failure leaves both the stored config and
     * premiumEnabled unchanged.
     */
    private fun refreshAdsConfigFromBondlab() {
        lifecycleScope.launch {
            runCatching {
                adsConfigRepository.fetchConfig()
            }.onSuccess { config ->
                if (config == null) {
                    Log.w("BondAds", "refreshAdsConfigFromBondlab(): no config")
                    return@onSuccess
                }
                appPreferences.setAdsConfig(config)

                // Premium stays enabled unless the remote config explicitly turns it off.
                premiumEnabled = config.premiumEnabled ?: true
                // Switching premium off drops plans, the pending invoice and any running payment
                // polling, so no billing UI or poll outlives the switch.
                if (!premiumEnabled) {
                    clearPremiumBillingState()
                }

                Log.d(
                    "BondAds",
                    "Ads config saved: " +
                        "enabled=${config.enabled}, " +
                        "provider=${config.provider}, " +
                        "connect=${config.showOnConnect}, " +
                        "disconnect=${config.showOnDisconnect}, " +
                        "premiumAds=${config.showForPremium}, " +
                        "premiumEnabled=${premiumEnabled}"
                )
            }.onFailure { error ->
                Log.e("BondAds", "refreshAdsConfigFromBondlab(): failed", error)
            }
        }
    }
    /**
     * Resets every billing field to its idle value and cancels invoice polling. It is called
     * whenever premium is found disabled, including at the start of each billing entry point.
     */
    private fun clearPremiumBillingState() {
        billingPlans = emptyList()
        billingStatusText = ""
        isBillingLoading = false
        isPurchaseBusy = false

        pendingInvoiceId = null
        pendingInvoicePlanTitle = null

        billingPollingJob?.cancel()
        billingPollingJob = null
    }

    /**
     * Shows an interstitial for the configured provider when its manager allows it, then runs
     * action. Only one ad flow can run at a time; a second call while one is running is dropped
     * without running its action.
     */
    private fun runAfterInterstitialAd(
        placement: AdPlacement,
        action: () -> Unit
    ) {
        if (isAdFlowRunning) {
            Log.d("BondAds", "Ad flow is already running: $placement")
            return
        }

        isAdFlowRunning = true

        // continueOnce is handed to the manager as onFinished. The continued flag ensures the
        // action runs once, even if the manager reports completion more than once.
        var continued = false

        // Runs the action at most once, whichever way the ad flow ends.
        fun continueOnce() {
            if (continued) return

            continued = true
            isAdFlowRunning = false

            // An exception from the action is contained here. For CONNECT it also clears
            // vpnStartPending and shows a failure status; for DISCONNECT it is only logged.
            runCatching {
                action()
            }.onFailure { error ->
                if (placement == AdPlacement.CONNECT) {
                    vpnStartPending = false
                    viewModel.setVpnStatus("Не удалось подключиться")
                }

                Log.e("BondAds", "Action after ad failed: $placement", error)
            }
        }

        // A missing profile counts as no subscription. The VK manager receives the same value as
        // isPremium.
        val hasActiveSubscription = viewModel.state.profileState?.subscriptionActive ?: false

        // The provider key is trimmed and lowercased, so " AdMob " selects the admob branch. Any
        // other value, including an empty one, skips the ad and runs the action immediately.
        when (val provider = adsConfig.provider.trim().lowercase()) {
            "admob" -> {
                adMobManager.showIfAllowed(
                    config = adsConfig,
                    placement = when (placement) {
                        AdPlacement.CONNECT -> AdMobManager.Placement.CONNECT
                        AdPlacement.DISCONNECT -> AdMobManager.Placement.DISCONNECT
                    },
                    hasActiveSubscription = hasActiveSubscription,
                    onFinished = ::continueOnce
                )
            }

            "yandex" -> {
                yandexAdsManager.showIfAllowed(
                    config = adsConfig,
                    placement = when (placement) {
                        AdPlacement.CONNECT -> YandexAdsManager.Placement.CONNECT
                        AdPlacement.DISCONNECT -> YandexAdsManager.Placement.DISCONNECT
                    },
                    hasActiveSubscription = hasActiveSubscription,
                    onFinished = ::continueOnce
                )
            }

            "vk" -> {
                vkAdsManager.showIfAllowed(
                    config = adsConfig,
                    placement = when (placement) {
                        AdPlacement.CONNECT -> VkAdsManager.Placement.CONNECT
                        AdPlacement.DISCONNECT -> VkAdsManager.Placement.DISCONNECT
                    },
                    isPremium = hasActiveSubscription,
                    onFinished = ::continueOnce
                )
            }

            else -> {
                Log.d("BondAds", "Ads skipped, provider=$provider")
                continueOnce()
            }
        }
    }


    /**
     * Every bypass edit first forces NORMAL routing, so changing a bypass list leaves SOCIAL_ONLY
     * mode. The change is then applied to a connected tunnel by reconnecting.
     */
    private fun updateBypassPackage(packageName: String, enabled: Boolean) {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)

            if (enabled) {
                appPreferences.addBypassPackage(packageName)
            } else {
                appPreferences.removeBypassPackage(packageName)
            }

            applySplitTunnelingChanges()
        }
    }

    private fun clearBypassPackages() {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.clearBypassPackages()
            applySplitTunnelingChanges()
        }
    }

    private fun addBypassDomain(domain: String) {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.addBypassDomain(domain)
            applySplitTunnelingChanges()
        }
    }

    private fun removeBypassDomain(domain: String) {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.removeBypassDomain(domain)
            applySplitTunnelingChanges()
        }
    }

    // Routing and split-tunnelling helpers: clearing bypass domains, applying the social-apps
    // preset, resetting routing to the default, and re-applying split tunnelling to a live VPN
    // connection.
    private fun clearBypassDomains() {
        lifecycleScope.launch {
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            appPreferences.clearBypassDomains()
            applySplitTunnelingChanges()
        }
    }

    /**
     * Uses the remote social list, or the default set when that list is empty, keeping only
     * installed apps. For example, if just 2 of the default packages are installed, 2 are stored.
     * While installedApps is still loading, the intersection is empty and only a status message is
     * shown.
     */
    private fun applySocialVpnPreset() {
        lifecycleScope.launch {
            val remoteSocial = appPreferences.remoteSocialAllowedAppsFlow.first()
            val socialPackages = (if (remoteSocial.isEmpty()) DEFAULT_SOCIAL_PACKAGES else remoteSocial).intersect(installedApps.map { it.packageName }.toSet())
            if (socialPackages.isEmpty()) return@launch viewModel.setVpnStatus("Соцсети не найдены")
            appPreferences.setSocialAllowedPackages(socialPackages)
            appPreferences.setRoutingMode(VpnRoutingMode.SOCIAL_ONLY)
            Log.d("BondRouting", "SOCIAL_ONLY enabled packages=${socialPackages.size}")
            applySplitTunnelingChanges()
        }
    }

    private fun resetVpnRoutingToDefault() {
        lifecycleScope.launch {
            appPreferences.clearSocialAllowedPackages()
            appPreferences.setRoutingMode(VpnRoutingMode.NORMAL)
            Log.d("BondRouting", "NORMAL routing restored")
            applySplitTunnelingChanges()
        }
    }

    /**
     * Reconnects only when the UI status counts as connected and a config is selected; otherwise
     * stored settings apply to the next connect. The reconnect goes straight to
     * startVpnWithConfig, so no interstitial and no consent prompt are shown.
     */
    private suspend fun applySplitTunnelingChanges() {
        val state = viewModel.state
        val cfg = state.selectedConfig
        if (!isConnectedStatus(state.vpnStatus) || cfg == null) {
            Log.d("BondRouting", "Routing updated without reconnect")
            return
        }
        viewModel.setVpnStatus("Подключение...")
        sendVpnAction("com.example.bondvpn.DISCONNECT", null)
        // A 500 ms gap between the DISCONNECT intent and the new CONNECT intent. The connecting
        // status set above also arms the watchdog through startVpnWithConfig.
        delay(500)
        startVpnWithConfig(cfg.serverId, cfg.serverName, cfg.configJson)
    }

    /**
     * Gates run in order: build flag, blank URL, uninitialised repository, then an already-open
     * dialog. A forced (manual) check reports every outcome in a dialog, while a background check
     * only updates apiResult. A background check is skipped while an update dialog is showing.
     */
    private fun checkForAppUpdates(force: Boolean) {
        if (!BuildConfig.SELF_UPDATE_ENABLED) {
            val disabledMessage = when {
                BuildConfig.IS_HUAWEI_STORE -> {
                    "Обновления для этой версии устанавливаются через Huawei AppGallery."
                }
                BuildConfig.IS_TV -> {
                    "Проверка обновлений для TV-версии пока отключена."
                }
                else -> {
                    "Проверка обновлений для этой версии отключена."
                }
            }

            Log.d(UPDATE_TAG, "Update check skipped: variant=huawei_site")

            if (force) {
                viewModel.setApiResult(disabledMessage)
                showSimpleInfoDialog(
                    title = "Обновления",
                    message = disabledMessage
                )
            }

            return
        }

        val updateUrl = UPDATE_JSON_URL.trim()

        if (updateUrl.isBlank()) {
            val message = "Адрес проверки обновлений не настроен"

            viewModel.setApiResult(message)

            if (force) {
                showSimpleInfoDialog(
                    title = "Обновления",
                    message = message
                )
            }

            Log.e(UPDATE_TAG, "UPDATE_JSON_URL is blank: variant=huawei_site")
            return
        }

        if (!::appUpdateRepository.isInitialized) {
            val message = "Сервис обновлений не инициализирован"

            viewModel.setApiResult(message)

            if (force) {
                showSimpleInfoDialog(
                    title = "Обновления",
                    message = message
                )
            }

            Log.e(UPDATE_TAG, "Repository is not initialized: variant=huawei_site")
            return
        }

        if (updateDialogShown && !force) {
            return
        }

        lifecycleScope.launch {
            runCatching {
                // A null update info is reported as no internet, the same as a network failure.
                appUpdateRepository.fetchUpdateInfo()
            }.onSuccess { updateInfo ->
                if (updateInfo == null) {
                    if (force) {
                        showSimpleInfoDialog(
                            title = "Обновления",
                            message = "Нет подключения к интернету"
                        )
                    }

                    viewModel.setApiResult("Нет подключения к интернету")
                    return@onSuccess
                }

                val currentVersionCode = getCurrentAppVersionCode()

                // Compares integer version codes. For example, an update with code 42 against
                // installed code 41 opens the update dialog, while code 41 reports the latest
                // version.
                if (updateInfo.versionCode <= currentVersionCode) {
                    if (force) {
                        showSimpleInfoDialog(
                            title = "Обновления",
                            message = "У тебя уже последняя версия BondVPN."
                        )
                    }

                    viewModel.setApiResult("Установлена последняя версия")
                    return@onSuccess
                }

                showUpdateDialog(updateInfo)
            }.onFailure { error ->
                val serverMessage =
                    toUserMessage(error, "Не удалось проверить обновления")

                viewModel.setApiResult(serverMessage)

                if (force) {
                    showSimpleInfoDialog(
                        title = "Обновления",
                        message = serverMessage
                    )
                }

                Log.e(UPDATE_TAG, "checkForAppUpdates(): failed, variant=huawei_site, url=$updateUrl", error)
            }
        }
    }

    /**
     * Reads the installed version code through the API-level-specific getPackageInfo overload.
     */
    private fun getCurrentAppVersionCode(): Int {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is narrowed to Int, so only its lower 32 bits are compared with
                // the update's code.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            // Any lookup failure yields 1, so an update with a code above 1 is then offered.
            1
        }
    }

    /**
     * Sets updateDialogShown before showing. A required update cannot be cancelled and has no
     * later button, so the only way out is the update button or leaving the activity.
     */
    private fun showUpdateDialog(updateInfo: UpdateInfo) {
        updateDialogShown = true

        val message = buildString {
            append("Доступна новая версия: ${updateInfo.versionName}")

            if (updateInfo.changelog.isNotBlank()) {
                append("\n\nЧто нового:\n")
                append(updateInfo.changelog)
            }
        }

        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("Обновление BondVPN")
            .setMessage(message)
            .setCancelable(!updateInfo.required)
            .setPositiveButton("Обновить") { _, _ ->
                downloadAndInstallUpdate(updateInfo)
            }

        if (!updateInfo.required) {
            dialogBuilder.setNegativeButton("Позже", null)
        }

        val dialog = dialogBuilder.create()

        dialog.setOnDismissListener {
            updateDialogShown = false
        }

        dialog.show()
    }

    private fun showSimpleInfoDialog(
        title: String,
        message: String
    ) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("ОК", null)
            .show()
    }

    /**
     * Builds the non-cancellable progress dialog in code and keeps its bar and percent text for
     * updateDownloadProgress. A second call while it is showing reuses the existing dialog.
     */
    private fun showUpdateProgressDialog(versionName: String) {
        if (updateProgressDialog?.isShowing == true) {
            return
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 24)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val titleView = TextView(this).apply {
            text = "Скачивание обновления $versionName"
            textSize = 16f
        }

        val progressBar = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            isIndeterminate = false
            max = 100
            progress = 0
        }

        val percentText = TextView(this).apply {
            text = "0%"
            textSize = 14f
        }

        content.addView(titleView)
        content.addView(
            progressBar,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
            }
        )
        content.addView(
            percentText,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 16
            }
        )

        updateProgressBar = progressBar
        updateProgressTextView = percentText

        updateProgressDialog = AlertDialog.Builder(this)
            .setTitle("Обновление BondVPN")
            .setView(content)
            .setCancelable(false)
            .create()

        updateProgressDialog?.show()
    }

    /**
     * Runs on the main thread through runOnUiThread. A percent in 0..100 drives a determinate bar;
     * any other value switches the bar to indeterminate and shows only the bytes read.
     */
    private fun updateDownloadProgress(
        percent: Int,
        bytesRead: Long,
        totalBytes: Long
    ) {
        val progressBar = updateProgressBar
        val percentText = updateProgressTextView

        isUpdateDownloading = true
        updateProgressPercent = percent

        // Example: percent 40, bytesRead 2 097 152 and totalBytes 5 242 880 give "40% (2.00 MB /
        // 5.00 MB)". With totalBytes 0, the total label is "?".
        val normalText = if (percent in 0..100) {
            val totalLabel = if (totalBytes > 0L) {
                formatBytes(totalBytes)
            } else {
                "?"
            }

            "$percent% (${formatBytes(bytesRead)} / $totalLabel)"
        } else {
            "Скачивание... ${formatBytes(bytesRead)}"
        }

        updateProgressText = normalText

        if (progressBar != null && percentText != null) {
            if (percent in 0..100) {
                progressBar.isIndeterminate = false
                progressBar.progress = percent
                percentText.text = normalText
            } else {
                progressBar.isIndeterminate = true
                percentText.text = normalText
            }
        }

        viewModel.setApiResult("Скачивание обновления...")
    }

    private fun dismissUpdateProgressDialog() {
        updateProgressDialog?.dismiss()
        updateProgressDialog = null
        updateProgressBar = null
        updateProgressTextView = null
    }

    private fun resetUpdateProgressState() {
        dismissUpdateProgressDialog()
        isUpdateDownloading = false
        updateProgressPercent = -1
        updateProgressText = ""
    }

    /**
     * Binary units: 1 572 864 gives "1.50 MB", 2 048 gives "2.0 KB" and 512 gives "512 B".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatBytes(value: Long): String {
        return when {
            value >= 1024L * 1024L -> {
                val mb = value.toFloat() / 1024f / 1024f
                String.format("%.2f MB", mb)
            }

            value >= 1024L -> {
                val kb = value.toFloat() / 1024f
                String.format("%.1f KB", kb)
            }

            else -> {
                "$value B"
            }
        }
    }

    /**
     * Downloads the APK described by updateInfo and hands it to the installer. It re-checks the
     * build flag and the repository because the update dialog's button calls it directly.
     */
    private fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        if (!BuildConfig.SELF_UPDATE_ENABLED) {
            showSimpleInfoDialog(
                "Обновления",
                "Установка обновлений из приложения для этой версии отключена."
            )
            return
        }

        if (!::appUpdateRepository.isInitialized) {
            showSimpleInfoDialog(
                "Ошибка обновления",
                "Сервис обновлений не инициализирован."
            )
            return
        }

        // runOnUiThread posts the progress as plain messages, which a pending layout holds back while async ones pass;
        // this coroutine runs on plain messages as well, and after the download it yields, which queues it behind the
        // progress posted so far (a quick download can end before the coroutine suspends), so the last progress comes
        // before the end of the download.
        lifecycleScope.launch(Handler(mainLooper).asCoroutineDispatcher()) {
            viewModel.setApiResult("Скачивание обновления ${updateInfo.versionName}...")
            isUpdateDownloading = true
            updateProgressPercent = 0
            updateProgressText = "Подготовка..."
            showUpdateProgressDialog(updateInfo.versionName)

            val target = ApkInstaller.buildDestinationFile(
                context = this@MainActivity,
                versionName = updateInfo.versionName
            )

            val downloaded = appUpdateRepository.downloadApk(
                apkUrl = updateInfo.apkUrl,
                destinationFile = target
            ) { percent, downloadedBytes, totalBytes ->
                // Progress is reported off the main thread
                runOnUiThread {
                    updateDownloadProgress(percent, downloadedBytes, totalBytes)
                }
            }
            yield()

            // Progress UI is torn down before checking the result, so both the error and the
            // success paths start with the dialog gone.
            resetUpdateProgressState()

            // A null result and a file that does not exist are both reported as no internet; no
            // other cause is shown to the user.
            if (downloaded == null || !downloaded.exists()) {
                viewModel.setApiResult("Нет подключения к интернету")
                showSimpleInfoDialog(
                    "Ошибка обновления",
                    "Нет подключения к интернету"
                )
                return@launch
            }

            viewModel.setApiResult("APK скачан: ${downloaded.name}")

            val canInstall = ApkInstaller.canRequestPackageInstalls(this@MainActivity)
            // Without install permission, the APK is parked in pendingInstallApk and the
            // unknown-apps settings are opened. onResume completes the install when the user
            // returns.
            if (!canInstall) {
                pendingInstallApk = downloaded
                viewModel.setApiResult("Разреши установку APK для BondVPN")
                ApkInstaller.openUnknownAppsSettings(this@MainActivity)
                return@launch
            }

            ApkInstaller.installApk(
                context = this@MainActivity,
                apkFile = downloaded
            )
        }
    }

    /**
     * Loads plans into billingPlans. On failure the list is cleared and the status text holds a
     * user message, shown as a dialog only for a manual reload. isBillingLoading is reset in
     * finally on every path.
     */
    private fun loadBillingPlans(showErrorDialog: Boolean) {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }

        lifecycleScope.launch {
            isBillingLoading = true
            try {
                Log.d("BondBilling", "loadBillingPlans(): start")
                val response = mobileBillingApi.fetchPlans()
                Log.d("BondBilling", "loadBillingPlans(): ok=${response.ok}, count=${response.plans.size}")
                billingPlans = response.plans
                billingStatusText = if (response.plans.isEmpty()) "Тарифы пока недоступны" else ""
            } catch (e: Exception) {
                billingPlans = emptyList()
                billingStatusText = toUserMessage(e, "Не удалось загрузить тарифы")
                Log.e("BondBilling", "loadBillingPlans(): failed", e)
                if (showErrorDialog) {
                    showSimpleInfoDialog("Тарифы", billingStatusText)
                }
            } finally {
                isBillingLoading = false
            }
        }

    }

    private fun refreshSupportUnread() {
        lifecycleScope.launch {
            try {
                val response = repository.getSupportUnread()
                if (response.ok) {
                    supportUnreadCount = response.unreadMessages
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d("BondSupport", "Unread refresh skipped: ${e.message}")
            }
        }
    }

    /**
     * Handles only intents whose push_route is support_ticket. A ticket id that does not parse or
     * is not positive still opens support, but unpinned.
     */
    private fun handleSupportNotification(intent: Intent?) {
        if (intent == null) return

        val route = intent.getStringExtra("push_route")
        if (route != "support_ticket") return

        val ticketId = intent.getStringExtra("support_ticket_id")
            ?.toIntOrNull()
            ?.takeIf { it > 0 }

        supportPushTicketId = ticketId
        supportOpen = true

        // Removing the extras stops the same intent from reopening support when it is handled
        // again.
        intent.removeExtra("push_route")
        intent.removeExtra("support_ticket_id")
    }

    /**
     * Accepts only the bondvpn scheme with host import and a token query parameter; anything else
     * is ignored.
     */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "bondvpn" || uri.host != "import") return

        val token = uri.getQueryParameter("token") ?: return
        if (token == lastHandledImportToken) return

        lastHandledImportToken = token
        viewModel.handleImportedToken(token)
    }

    /**
     * Creates an invoice for planKey and opens its payment page, then polls its status.
     * isPurchaseBusy blocks a second purchase and stays true after success until polling settles,
     * so only failures in this method clear it.
     */
    private fun startBillingPurchase(planKey: String) {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }
        if (isPurchaseBusy) return

        lifecycleScope.launch {
            isPurchaseBusy = true
            billingStatusText = "Подготавливаю оплату..."
            try {
                val token = repository.requireFreshAccessToken()
                Log.d(TAG_BILLING, "startBillingPurchase(): start")

                // A 401 triggers one session refresh and a single retry. Any other HTTP code, or a
                // failed refresh, falls through to the outer catch.
                val response = try {
                    mobileBillingApi.createPurchase(token, planKey)
                } catch (error: HttpException) {
                    // Expired token: refresh the session once and retry
                    if (error.code() != 401) {
                        throw error
                    }
                    Log.w(TAG_BILLING, "startBillingPurchase(): token expired, refreshing session")
                    val refreshed = repository.refreshSessionToken()
                        ?: throw IllegalStateException("Не удалось обновить токен")
                    mobileBillingApi.createPurchase(refreshed, planKey)
                }

                val invoiceId = response.invoiceId.trim()
                val paymentUrl = response.paymentUrl.trim()
                val planTitle = response.title.trim()

                Log.d(TAG_BILLING, "startBillingPurchase(): invoice created")

                // Both the invoice id and the payment URL are required. The server's message or
                // error text, when present, becomes the exception message, but toUserMessage below
                // shows only network or fallback text.
                if (invoiceId.isBlank() || paymentUrl.isBlank()) {
                    val msg = response.message ?: response.error ?: "Сервер не вернул ссылку на оплату"
                    throw IllegalStateException(msg)
                }

                pendingInvoiceId = invoiceId
                pendingInvoicePlanTitle = planTitle.ifBlank { planKey }

                billingStatusText = "Счёт создан. Заверши оплату."
                openPaymentUrlInsideApp(paymentUrl)
                startPurchasePolling(invoiceId, pendingInvoicePlanTitle ?: "подписка")
            } catch (error: Exception) {
                isPurchaseBusy = false
                val message = toUserMessage(error, "Не удалось создать оплату")
                billingStatusText = message
                Log.e(TAG_BILLING, "startBillingPurchase(): failed", error)
            }
        }
    }

    /**
     * Opens the payment page in PaymentWebViewActivity and falls back to a browser chooser.
     * isPurchaseBusy is cleared only when both fail; polling started afterwards continues either
     * way.
     */
    private fun openPaymentUrlInsideApp(url: String) {
        runCatching {
            Log.d(TAG_BILLING, "openPaymentUrlInsideApp(): opening payment page")
            val intent = Intent(this, PaymentWebViewActivity::class.java)
            intent.putExtra("extra_url", url)
            startActivity(intent)
        }.onFailure { error ->
            Log.e(TAG_BILLING, "openPaymentUrlInsideApp(): webview failed", error)

            runCatching {
                val uri = Uri.parse(url)
                val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                startActivity(Intent.createChooser(browserIntent, "Открыть оплату"))
            }.onFailure { fallbackError ->
                Log.e(TAG_BILLING, "openPaymentUrlInsideApp(): browser fallback failed", fallbackError)
                isPurchaseBusy = false
                billingStatusText = "Не удалось открыть страницу оплаты"
            }
        }
    }

    /**
     * Restarts polling only when an invoice is pending and no poll is active, so repeated resumes
     * never run two polls for the same invoice.
     */
    private fun resumePurchasePollingIfNeeded() {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }
        val pendingInvoiceId = pendingInvoiceId ?: return
        val pendingInvoicePlanTitle = pendingInvoicePlanTitle ?: "подписка"

        if (billingPollingJob?.isActive == true) return

        startPurchasePolling(pendingInvoiceId, pendingInvoicePlanTitle)
    }

    // Polls the status of a billing invoice until it is settled.
    private fun startPurchasePolling(invoiceId: String, planTitle: String) {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }

        billingPollingJob?.cancel()
        billingPollingJob = lifecycleScope.launch {
            // At most 80 rounds 3 000 ms apart, about 240 s plus request time, before giving up
            // with a timeout message. The invoice id is kept after a timeout, so the next resume
            // polls again.
            repeat(80) {
                try {
                    val currentToken = repository.requireFreshAccessToken()
                    val status = try {
                        mobileBillingApi.getPurchaseStatus(currentToken, invoiceId)
                    } catch (error: HttpException) {
                        if (error.code() == 401) {
                            Log.w("BondBilling", "startPurchasePolling(): token expired, refreshing session")
                            val refreshedToken = repository.refreshSessionToken()
                                ?: throw IllegalStateException("Не удалось обновить токен")

                            mobileBillingApi.getPurchaseStatus(refreshedToken, invoiceId)
                        } else {
                            throw error
                        }
                    }

                    // Either a paid status (case-insensitive) or an active subscription counts as
                    // success. The profile, then the servers, are reloaded with short pauses, and
                    // the selected server is selected again.
                    if (status.status.equals("paid", true) || status.subscriptionActive) {
                        pendingInvoiceId = null
                        pendingInvoicePlanTitle = null
                        isPurchaseBusy = false
                        billingStatusText = "✅ Оплата прошла: $planTitle"

                        viewModel.refreshProfile()
                        delay(500)

                        viewModel.loadServers()
                        delay(700)

                        viewModel.state.selectedServerId?.let { selectedId ->
                            viewModel.selectServer(selectedId)
                        }

                        loadBillingPlans(false)
                        return@launch
                    }

                    when {
                        status.status.equals("pending", true) -> {
                            billingStatusText = "Ожидаю подтверждение оплаты..."
                        }

                        // failed, canceled and cancelled (case-insensitive) end polling and drop
                        // the invoice. Any other status keeps polling.
                        status.status.equals("failed", true) ||
                                status.status.equals("canceled", true) ||
                                status.status.equals("cancelled", true) -> {
                            pendingInvoiceId = null
                            pendingInvoicePlanTitle = null
                            isPurchaseBusy = false
                            billingStatusText = "Оплата не завершена"
                            return@launch
                        }

                        else -> {
                            billingStatusText = "Проверяю статус оплаты..."
                        }
                    }
                } catch (error: Exception) {
                    Log.e("BondBilling", "startPurchasePolling(): failed", error)
                    billingStatusText =
                        if (isNetworkProblem(error)) "Нет подключения к интернету" else "Проверяю статус оплаты..."
                }

                delay(3000)
            }

            isPurchaseBusy = false
            billingStatusText = "Не дождался подтверждения. Открой приложение позже или обнови профиль."
        }
    }

    /**
     * Device boot count, or -1 if it cannot be read. The runtime-state check ignores boot counts
     * below zero.
     */
    private fun currentBootCount(): Int =
        runCatching {
            Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)

    /**
     * Sends QUERY_STATUS to the service. Its answer arrives through the status broadcast; a
     * failure to start the service is only logged.
     */
    private fun queryVpnRuntimeStatus() {
        runCatching {
            val intent = Intent(this, BondVpnService::class.java).apply {
                action = "com.example.bondvpn.QUERY_STATUS"
            }
            startService(intent)
        }.onFailure {
            Log.w("BondVpnStatus", "QUERY_STATUS failed", it)
        }
    }

    /**
     * Marks a connect as pending and shows connecting before prepareConnection runs. On success, a
     * free server's connect start is recorded, then the connect interstitial runs, then the
     * consent step. An error clears the pending flag and shows mapped text.
     */
    private fun tryConnectVpnSmart() {
        if (isAdFlowRunning) {
            Log.d("BondAds", "Connect ignored: ad flow is running")
            return
        }
        cancelVpnUiWatchdog()
        vpnStartPending = true
        viewModel.setVpnStatus("Подключение...")

        viewModel.prepareConnection(
            onReady = { config ->
                val isFree = isFreeServerId(config.serverId)
                if (isFree) {
                    freeUsageTracker.onConnectStart(config.serverId)
                }
                runAfterInterstitialAd(AdPlacement.CONNECT) {
                    prepareVpnPermissionAndStart(config)
                }
            },
            onError = { message ->
                vpnStartPending = false
                viewModel.setVpnStatus(toUserStatusText(message))
            }
        )
    }

    /**
     * VpnService.prepare returns an intent when user consent is still needed. The config waits in
     * pendingVpnConfig for onActivityResult; otherwise it is cleared and the tunnel starts at
     * once.
     */
    private fun prepareVpnPermissionAndStart(config: ConfigResponse) {
        pendingVpnConfig = config

        val intent = VpnService.prepare(this)
        if (intent != null) {
            // Диалог системного VPN разрешения — рекламу сюда не ставим
            startActivityForResult(intent, vpnRequestCode)
            return
        }

        pendingVpnConfig = null
        startVpnWithConfig(
            serverId = config.serverId,
            serverName = config.serverName,
            configJson = config.configJson
        )
    }

    /**
     * Clears any pending connect and the watchdog before the disconnect interstitial. Free-usage
     * closing and the DISCONNECT intent run only after the ad flow ends.
     */
    private fun tryDisconnectVpnSmart() {
        if (isAdFlowRunning) {
            Log.d("BondAds", "Disconnect ignored: ad flow is running")
            return
        }

        vpnStartPending = false
        cancelVpnUiWatchdog()
        viewModel.setVpnStatus("Отключение...")
        runAfterInterstitialAd(AdPlacement.DISCONNECT) {
            // Free-usage bookkeeping closes the server last recorded as connected, not the one
            // selected now.
            lastFreeConnectedServerId?.let { freeId ->
                freeUsageTracker.onDisconnect(freeId)
                lastFreeConnectedServerId = null
            }
            sendVpnAction("com.example.bondvpn.DISCONNECT", "Отключение...")
        }
    }

    /**
     * Sends CONNECT with server id, name and config JSON. vpnStartPending is cleared first,
     * because armVpnUiWatchdog returns early while it is set.
     */
    private fun startVpnWithConfig(serverId: Int, serverName: String, configJson: String) {
        vpnStartPending = false

        val intent = Intent(this, BondVpnService::class.java).apply {
            action = "com.example.bondvpn.CONNECT"
            putExtra("extra_server_id", serverId)
            putExtra("extra_server_name", serverName)
            putExtra("extra_config_json", configJson)
        }

        startService(intent)
        viewModel.setVpnStatus("Подключение...")
        armVpnUiWatchdog()
    }

    /**
     * statusText goes through toSafeVpnStatusForUi, so only text that maps onto a UI label changes
     * the status. A null statusText leaves it unchanged.
     */
    private fun sendVpnAction(action: String, statusText: String? = null) {
        val intent = Intent(this, BondVpnService::class.java).apply {
            this.action = action
        }

        startService(intent)

        toSafeVpnStatusForUi(statusText)
            ?.takeIf { it.isNotBlank() }
            ?.let { viewModel.setVpnStatus(it) }
    }

    /**
     * Null is never free, and 999 always is. Any other id is free only if the loaded server list
     * marks it free, so an id not yet in the list counts as paid.
     */
    private fun isFreeServerId(serverId: Int?): Boolean {
        if (serverId == null) return false
        if (serverId == LEGACY_FREE_SERVER_ID) return true

        return viewModel.state.servers.firstOrNull { it.id == serverId }?.isFree == true
    }

    private fun getSelectedFreeServerId(): Int? {
        val selectedId = viewModel.state.selectedServerId ?: return null
        return if (isFreeServerId(selectedId)) selectedId else null
    }

    /**
     * A registration failure is logged and leaves the flag false, so the next onStart tries again.
     */
    private fun registerAppNetworkCallbackSafe() {
        if (appNetworkCallbackRegistered) return
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(appNetworkCallback)
            appNetworkCallbackRegistered = true
        }.onFailure {
            Log.w("BondNetwork", "registerDefaultNetworkCallback() failed", it)
        }
    }

    /**
     * The flag is reset even if unregistering throws, so a later onStart can register again.
     */
    private fun unregisterAppNetworkCallbackSafe() {
        if (!appNetworkCallbackRegistered) return
        runCatching {
            connectivityManager.unregisterNetworkCallback(appNetworkCallback)
        }.onFailure {
            Log.w("BondNetwork", "unregisterDefaultNetworkCallback() failed", it)
        }
        appNetworkCallbackRegistered = false
    }

    /**
     * Calls within 3 000 ms of the last completed recovery are dropped. Example: recovery at t =
     * 10 000 ms; a call at 12 000 returns, while a call at 13 500 proceeds. A newer call cancels a
     * recovery still in its 700 ms wait.
     */
    private fun scheduleApiRecovery(reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastApiRecoveryAt < 3_000) return

        apiRecoveryJob?.cancel()
        apiRecoveryJob = lifecycleScope.launch {
            delay(API_RECOVERY_DELAY_MS)

            val cm = connectivityManager
            val network = cm.activeNetwork ?: return@launch
            val caps = cm.getNetworkCapabilities(network) ?: return@launch

            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@launch
            // Skipped while the default network is the VPN itself or lacks internet, so the VPN
            // being up does not trigger a reload of servers and profile.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@launch

            lastApiRecoveryAt = System.currentTimeMillis()

            Log.d("BondNetwork", "API recovery: $reason")

            viewModel.loadServers()
            viewModel.refreshProfile()
        }
    }

    /**
     * Clears a connecting status stuck for 35 s when the runtime record does not say connected.
     * The status is checked both before and after the prefs read, so a change in between cancels
     * the reset.
     */
    private fun armVpnUiWatchdog() {
        if (vpnStartPending) return

        vpnUiWatchdogJob?.cancel()
        vpnUiWatchdogJob = lifecycleScope.launch {
            delay(35_000)

            if (!isConnectingStatus(viewModel.state.vpnStatus)) return@launch

            val runtimePrefs = getSharedPreferences("bondvpn_runtime_state", Context.MODE_PRIVATE)
            val runtimeConnected = runtimePrefs.getBoolean("vpn_connected", false)

            if (runtimeConnected) return@launch

            if (isConnectingStatus(viewModel.state.vpnStatus)) {
                Log.w("BondVpnStatus", "UI watchdog cleared stale connecting state")
                forceDisconnectedUiState("ui_connecting_watchdog")
            }
        }
    }

    private fun cancelVpnUiWatchdog() {
        vpnUiWatchdogJob?.cancel()
        vpnUiWatchdogJob = null
    }

    /**
     * Writes a disconnected record with a fresh timestamp and the current boot count into the
     * runtime prefs, so the next sync reads it as disconnected. It then closes any free session
     * and sets the UI status.
     */
    private fun forceDisconnectedUiState(reason: String) {
        cancelVpnUiWatchdog()

        getSharedPreferences("bondvpn_runtime_state", Context.MODE_PRIVATE)
            .edit()
            .putString("vpn_status", "Отключено")
            .putBoolean("vpn_connected", false)
            .putLong("vpn_updated_at", System.currentTimeMillis())
            .putInt("vpn_boot_count", currentBootCount())
            .apply()

        lastFreeConnectedServerId?.let {
            freeUsageTracker.onDisconnect(it)
            lastFreeConnectedServerId = null
        }

        viewModel.setVpnStatus("Отключено")

        Log.d("BondVpnStatus", "Forced disconnected UI state: $reason")
    }

    /**
     * Polls the runtime record every 5 s while resumed; onStop cancels the loop and onResume
     * restarts it.
     */
    private fun startVpnRuntimeSyncLoop() {
        vpnRuntimeSyncJob?.cancel()

        vpnRuntimeSyncJob = lifecycleScope.launch {
            while (true) {
                delay(5_000)
                syncVpnStatusFromRuntimeState()
            }
        }
    }

    /**
     * Reconciles the UI status with the runtime record while no connect is pending. Checks run in
     * order: missing timestamp, a different boot, a stale connected record, a stale transitional
     * record, then applying the mapped status.
     */
    private fun syncVpnStatusFromRuntimeState() {
        if (vpnStartPending) {
            return
        }

        val prefs = getSharedPreferences(PREFS_VPN_RUNTIME_STATE, MODE_PRIVATE)

        val updatedAt = prefs.getLong(KEY_VPN_UPDATED_AT, 0L)

        // A record that has never been written has timestamp 0, so it leaves the UI untouched.
        if (updatedAt <= 0L) {
            return
        }

        val rawStatus = prefs.getString(KEY_VPN_STATUS, "")
            ?.trim()
            .orEmpty()

        val connected = prefs.getBoolean("vpn_connected", false)

        val uiStatus = toSafeVpnStatusForUi(rawStatus)

        // Coerced to zero so a timestamp in the future, for example after a clock change, never
        // counts as stale.
        val ageMs = (System.currentTimeMillis() - updatedAt)
            .coerceAtLeast(0L)

        val savedBootCount = prefs.getInt(KEY_VPN_BOOT_COUNT, -1)

        val currentBootCount = currentBootCount()

        // A record from an earlier boot cannot describe a live tunnel. When both counts are known
        // and differ, for example 12 saved against 13 now, the UI is forced to disconnected.
        if (
            savedBootCount >= 0 &&
            currentBootCount >= 0 &&
            savedBootCount != currentBootCount
        ) {
            Log.w(
                "BondVpnStatus",
                "Dropping runtime state from previous boot: saved=$savedBootCount current=$currentBootCount"
            )
            forceDisconnectedUiState("previous_boot_runtime_state")
            return
        }

        // Example: connected flag true, a status mapped to USER_CONNECTED, and a record written 50
        // 000 ms ago forces disconnected. A record 30 000 ms old is trusted.
        if (
            connected &&
            uiStatus == USER_CONNECTED &&
            ageMs >= VPN_CONNECTED_STALE_MS
        ) {
            Log.w("BondVpnStatus", "Dropping stale connected state ageMs=$ageMs")
            forceDisconnectedUiState("stale_connected_runtime_state")
            return
        }

        // A connecting or disconnecting record 35 000 ms or older without the connected flag is
        // dropped. A younger one is shown as-is, and the watchdog is armed for connecting.
        if (
            !connected &&
            ageMs >= VPN_CONNECTING_STALE_MS &&
            (uiStatus == USER_CONNECTING || uiStatus == USER_DISCONNECTING)
        ) {
            Log.w("BondVpnStatus", "Dropping stale runtime status=$rawStatus ageMs=$ageMs")
            forceDisconnectedUiState("stale_runtime_state")
            return
        }

        if (!uiStatus.isNullOrBlank()) {
            viewModel.setVpnStatus(uiStatus)

            if (uiStatus == USER_CONNECTING) {
                armVpnUiWatchdog()
            } else {
                cancelVpnUiWatchdog()
            }
        }

        // Also runs after a mapped disconnected label was applied above. Each forced write
        // refreshes the timestamp, so every 5 s tick with a disconnected record rewrites it.
        if (!connected && (uiStatus == USER_DISCONNECTED || uiStatus.isNullOrBlank())) {
            forceDisconnectedUiState("runtime_disconnected")
        }
    }

    /**
     * An error text wins over the status. It is mapped by toUserStatusText into both the status
     * and the API result, and the watchdog is cancelled. A status that maps to nothing is only
     * logged.
     */
    private fun applyVpnServiceStatus(rawStatus: String?, rawError: String?) {
        if (!rawError.isNullOrBlank()) {
            cancelVpnUiWatchdog()
            val user = toUserStatusText(rawError)
            viewModel.setVpnStatus(user)
            viewModel.setApiResult(user)
            return
        }

        val safeStatus = toSafeVpnStatusForUi(rawStatus)

        if (!safeStatus.isNullOrBlank()) {
            viewModel.setVpnStatus(safeStatus)

            if (safeStatus == USER_CONNECTING) {
                armVpnUiWatchdog()
            } else {
                cancelVpnUiWatchdog()
            }

            return
        }

        Log.d("BondVpnStatus", "Ignored technical status: $rawStatus")
    }

    /**
     * Maps raw service text onto a UI label, or null to ignore it. Order matters: network-error
     * text is tested before the connection classifiers, and disconnecting before disconnected, so
     * "Connection refused" becomes no-internet rather than falling through to a generic error.
     */
    private fun toSafeVpnStatusForUi(value: String?): String? {
        val raw = value
            ?.trim()
            .orEmpty()

        if (raw.isBlank()) {
            return null
        }

        if (raw.equals("Ожидание интернета", ignoreCase = true)) {
            return "Ожидание интернета"
        }

        if (raw.equals("Доступ к интернету ограничен", ignoreCase = true)) {
            return "Доступ к интернету ограничен"
        }

        if (raw.equals("Восстановление VPN", ignoreCase = true)) {
            return "Восстановление VPN"
        }

        // This status is shown with the same label as VPN recovery.
        if (raw.equals("Ожидание доступа к VPN", ignoreCase = true)) {
            return "Восстановление VPN"
        }

        if (isNetworkErrorText(raw)) {
            return "Нет подключения к интернету"
        }

        if (isConnectedStatus(raw)) {
            return USER_CONNECTED
        }

        if (isDisconnectingStatus(raw)) {
            return USER_DISCONNECTING
        }

        if (isPausedStatus(raw)) {
            return USER_PAUSED
        }

        if (isDisconnectedStatus(raw)) {
            return USER_DISCONNECTED
        }

        if (isConnectingStatus(raw)) {
            return USER_CONNECTING
        }

        // Technical progress returns null before the error check, so a line that also contains an
        // error word but matches a technical phrase is still ignored.
        if (isTechnicalStatus(raw)) {
            return null
        }

        if (isUserFacingErrorText(raw)) {
            return toUserStatusText(raw)
        }

        return null
    }

    /**
     * Turns arbitrary error text into something short for the status line. Blank, technical or
     * exception-like text becomes the generic failure text, network text becomes no-internet, and
     * anything else is kept.
     */
    private fun toUserStatusText(value: String?): String {
        val raw = value
            ?.trim()
            .orEmpty()

        if (raw.isBlank()) {
            return "Не удалось подключиться"
        }

        if (isNetworkErrorText(raw)) {
            return "Нет подключения к интернету"
        }

        if (isTechnicalStatus(raw)) {
            return "Не удалось подключиться"
        }

        val lower = raw.lowercase()

        if (
            lower.contains("exception") ||
            lower.contains("java.") ||
            lower.contains("kotlin.") ||
            lower.contains("retrofit") ||
            lower.contains("okhttp") ||
            lower.contains("http 500") ||
            lower.contains("http 502") ||
            lower.contains("http 503") ||
            lower.contains("http 504")
        ) {
            return "Не удалось подключиться"
        }

        // Other text is shown as-is, cut to its first 120 characters.
        return raw.take(120)
    }

    /**
     * Only network problems get a specific message; every other error shows the caller's fallback,
     * never the exception's own message.
     */
    private fun toUserMessage(
        error: Throwable,
        fallback: String = "Не удалось выполнить запрос"
    ): String {
        if (isNetworkProblem(error)) {
            return "Нет подключения к интернету"
        }

        val msg = error.message.orEmpty()

        if (isNetworkErrorMessage(msg)) {
            return "Нет подключения к интернету"
        }

        return fallback
    }

    /**
     * Walks the cause chain, so an exception wrapping an IOException at any depth counts as a
     * network problem.
     */
    private fun isNetworkProblem(error: Throwable): Boolean {
        if (
            error is UnknownHostException ||
            error is SocketTimeoutException ||
            error is ConnectException ||
            error is SSLException ||
            error is IOException
        ) {
            return true
        }

        return error.cause?.let { isNetworkProblem(it) } == true
    }

    private fun isNetworkErrorMessage(message: String?): Boolean {
        return isNetworkErrorText(message.orEmpty())
    }

    /**
     * Disconnected is tested first because "disconnected" contains "connected". Example:
     * "Disconnected" gives false, "Reconnecting" gives false through the connecting test, and
     * "Connected" gives true.
     */
    private fun isConnectedStatus(value: String): Boolean {
        val lower = value.lowercase()

        if (isDisconnectedStatus(value)) {
            return false
        }

        if (isConnectingStatus(value)) {
            return false
        }

        return lower.contains("подключено") ||
            lower.contains("connected")
    }

    /**
     * Text naming a finished connection is excluded before the keyword test. Example: "connected"
     * alone gives false, while "connecting to server" or "starting" gives true.
     */
    private fun isConnectingStatus(value: String): Boolean {
        val lower = value.lowercase()

        if (isDisconnectedStatus(value)) {
            return false
        }

        if (lower.contains("подключено")) {
            return false
        }

        if (lower.contains("connected") && !lower.contains("connecting")) {
            return false
        }

        return lower.contains("подключение") ||
            lower.contains("connecting") ||
            lower.contains("запуск") ||
            lower.contains("создаю") ||
            lower.contains("готовлю") ||
            lower.contains("подготавливаю") ||
            lower.contains("starting")
    }

    /**
     * The English form must be exactly "paused" after lowercasing, unlike the substring test used
     * for the Russian form.
     */
    private fun isPausedStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("на паузе") ||
            lower == "paused"
    }

    private fun isDisconnectingStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("отключение") ||
            lower.contains("disconnecting")
    }

    private fun isDisconnectedStatus(value: String): Boolean {
        val lower = value.lowercase()

        return lower.contains("отключено") ||
            lower.contains("disconnected") ||
            lower.contains("stopped")
    }

    // Status messages that only report internal progress, not something the user must act on.
    private fun isTechnicalStatus(value: String): Boolean {
        val v = value.lowercase(Locale.ROOT)
        return v.contains("сеть изменилась") ||
            v.contains("network changed") ||
            v.contains("маршрутизация обновлена") ||
            v.contains("применяю маршрутизацию") ||
            v.contains("routing updated") ||
            v.contains("route updated") ||
            v.contains("config loaded") ||
            v.contains("конфиг загружен") ||
            v.contains("сессия создана") ||
            v.contains("профиль обновлён") ||
            v.contains("серверы загружены") ||
            v.contains("ads config") ||
            v.contains("remote rules saved") ||
            v.contains("underlying network") ||
            v.contains("network available") ||
            v.contains("network lost")
    }

    /**
     * Any network-error text counts as user-facing. Otherwise a generic error word such as
     * "failed" or "error" anywhere in the text is enough.
     */
    private fun isUserFacingErrorText(value: String): Boolean {
        val v = value.lowercase(Locale.ROOT)
        if (isNetworkErrorText(value)) return true
        return v.contains("ошибка") ||
            v.contains("не удалось") ||
            v.contains("нет подключения") ||
            v.contains("нет конфига") ||
            v.contains("server disabled") ||
            v.contains("server not found") ||
            v.contains("subscription inactive") ||
            v.contains("forbidden") ||
            v.contains("unauthorized") ||
            v.contains("failed") ||
            v.contains("error")
    }

    /**
     * Substring test on lowercased text covering DNS, refused connections, timeouts, SSL and
     * java.net failures. It is also used on whole status lines, so any status containing "timeout"
     * is treated as a network error.
     */
    private fun isNetworkErrorText(value: String): Boolean {
        val v = value.lowercase(Locale.ROOT)
        return v.contains("нет подключения к интернету") ||
            v.contains("unknownhost") ||
            v.contains("unable to resolve host") ||
            v.contains("failed to connect") ||
            v.contains("connection refused") ||
            v.contains("connectexception") ||
            v.contains("sockettimeoutexception") ||
            v.contains("timeout") ||
            v.contains("timed out") ||
            v.contains("ssl") ||
            v.contains("ioexception") ||
            v.contains("java.net") ||
            v.contains("no address associated") ||
            v.contains("network unreachable") ||
            v.contains("no route to host") ||
            (v.contains("bondlab") && (v.contains("недоступ") || v.contains("не отвечает") || v.contains("не удалось")))
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != vpnRequestCode) return
        if (resultCode == Activity.RESULT_OK) {
            // On approval, the pending config is used, falling back to the selected one. With
            // neither, the pending connect is cleared and a status is shown instead of starting.
            val cfg = pendingVpnConfig ?: viewModel.state.selectedConfig ?: run {
                vpnStartPending = false
                viewModel.setVpnStatus("Нет конфига")
                return
            }
            pendingVpnConfig = null
            startVpnWithConfig(cfg.serverId, cfg.serverName, cfg.configJson)
        } else {
            // A refusal clears all connect state, shows disconnected, and reports the missing
            // permission in the API result.
            vpnStartPending = false
            pendingVpnConfig = null
            cancelVpnUiWatchdog()
            viewModel.setVpnStatus("Отключено")
            viewModel.setApiResult("Разрешение на создание VPN не выдано")
        }
    }
}

/**
 * The developer premium override's build switch. It stays off: no build or setting turns premium
 * on without a paid subscription.
 */
private fun devPremiumBuildFlag(): Boolean = false
