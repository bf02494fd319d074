package com.example.bondvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.model.AdsConfig
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.InstalledAppInfo
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import com.example.bondvpn.data.repository.AdsConfigRepository
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import com.example.bondvpn.data.repository.RoutingRulesRepository
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {
    companion object {
        private const val USER_CONNECTED = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e"
        private const val USER_DISCONNECTED = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e"
        private const val USER_CONNECTING = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435..."
        private const val USER_DISCONNECTING = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435..."
        private const val USER_PAUSED = "\u041d\u0430 \u043f\u0430\u0443\u0437\u0435"
        private const val USER_RECOVERING_VPN = "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 VPN"
        private const val USER_WAITING_INTERNET = "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430"
        private const val USER_NETWORK_ERROR = "\u041d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443"
        private const val USER_LIMITED_ACCESS = "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d"

        private const val VPN_CONNECTING_STALE_MS = 35_000L
        private const val VPN_CONNECTED_STALE_MS = 45_000L
        private const val VPN_RUNTIME_SYNC_INTERVAL_MS = 5_000L
        private const val API_RECOVERY_DEBOUNCE_MS = 3_000L
        private const val API_RECOVERY_DELAY_MS = 700L
        private const val LEGACY_FREE_SERVER_ID = 999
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
    }

    /**
     * Request codes tell apart the VPN consent result and the notification permission result when
     * they come back.
     */
    private val vpnRequestCode = 1001
    private val notificationPermissionRequestCode = 2001
    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel
    private lateinit var appPreferences: AppPreferences
    private lateinit var freeUsageTracker: FreeUsageTracker
    private lateinit var appUpdateRepository: AppUpdateRepository
    private lateinit var routingRulesRepository: RoutingRulesRepository
    private lateinit var adsConfigRepository: AdsConfigRepository
    private val mobileBillingApi = MobileBillingApi()
    private var vpnStartPending = false
    private var isAdFlowRunning = false
    private var vpnUiWatchdogJob: Job? = null
    private var vpnRuntimeSyncJob: Job? = null
    private var apiRecoveryJob: Job? = null
    private var billingPollingJob: Job? = null
    private var referralVisibilityJob: Job? = null
    private var supportUnreadJob: Job? = null
    private var lastApiRecoveryAt: Long = 0L
    private var appNetworkCallbackRegistered: Boolean = false
    private lateinit var adMobManager: com.example.bondvpn.ads.AdMobManager
    private lateinit var yandexAdsManager: com.example.bondvpn.ads.YandexAdsManager
    /**
     * Server id last passed to freeUsageTracker.onConnected, or null when no free session is open;
     * each recorded id gets at most one onDisconnect.
     */
    private var lastFreeConnectedServerId: Int? = null
    private var lastHandledImportToken: String? = null
    private var updateDialogShown = false
    private var isUpdateDownloading by mutableStateOf(false)
    private var updateProgressPercent by mutableIntStateOf(-1)
    private var updateProgressText by mutableStateOf("")

    private var updateProgressDialog: android.app.AlertDialog? = null
    private var updateProgressTextView: android.widget.TextView? = null
    private var updateProgressBar: android.widget.ProgressBar? = null

    private var referralEntryVisible by mutableStateOf(false)
    private var referralOpen by mutableStateOf(false)
    private var referralCodeEntryOnOpen by mutableStateOf(false)
    private var supportOpen by mutableStateOf(false)
    private var supportPushTicketId by mutableStateOf<Int?>(null)
    private var supportUnreadCount by mutableIntStateOf(0)
    private var billingPlans by mutableStateOf<List<com.example.bondvpn.data.model.BillingPlanItem>>(emptyList())
    private var isBillingLoading by mutableStateOf(false)
    private var isPurchaseBusy by mutableStateOf(false)
    private var billingStatusText by mutableStateOf("")
    private var pendingInvoiceId: String? = null
    private var pendingInvoicePlanTitle: String? = null
    private var pendingInstallApk: java.io.File? = null
    private var pendingVpnConfig: ConfigResponse? = null

    private var installedApps by mutableStateOf<List<InstalledAppInfo>>(emptyList())
    private var bypassPackages by mutableStateOf<Set<String>>(emptySet())
    private var bypassDomains by mutableStateOf<Set<String>>(emptySet())
    private var routingMode by mutableStateOf(VpnRoutingMode.NORMAL)
    private var adsConfig by mutableStateOf(AdsConfig())
    private var premiumEnabled by mutableStateOf(true)

    /**
     * Lazy because getSystemService needs the Activity's base Context, which is not attached while
     * fields are initialised.
     */
    private val connectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }

    private val appNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable schedules recovery for every network, VPN ones included; the reason
            // string tells the two callback paths apart.
            scheduleApiRecovery("network_available")
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Only networks with internet capability that are not a VPN trigger recovery, so
            // capability changes on a VPN network, such as this app's own tunnel, are ignored
            // here.
            val usableInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            if (usableInternet) {
                scheduleApiRecovery("network_capabilities_changed")
            }
        }
    }

    /**
     * Runs on the main thread, as broadcast receivers do, so it can touch the Compose state and
     * tracker fields without extra synchronisation.
     */
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts with any other action are dropped here, so the status handling below only
            // ever sees this app's VPN status broadcasts.
            if (intent?.action != "com.example.bondvpn.VPN_STATUS") return
            // A missing status extra becomes an empty string, so status handling never gets null;
            // the error extra may still be null.
            val rawStatus = intent.getStringExtra("extra_status").orEmpty()
            val rawError = intent.getStringExtra("extra_error")
            applyVpnServiceStatus(rawStatus, rawError)

            val isConnected = isConnectedStatus(rawStatus)
            val serverId = getSelectedFreeServerId()
            // onConnected fires only when the selected free server differs from the one last
            // recorded, so repeated connected broadcasts for the same server count once. A null id
            // skips tracking entirely.
            if (isConnected && serverId != null && serverId != lastFreeConnectedServerId) {
                freeUsageTracker.onConnected(serverId)
                lastFreeConnectedServerId = serverId
            }
            // Any status that isConnectedStatus rejects closes the recorded session and clears it,
            // so the next connected status for the same server is reported again. If nothing is
            // recorded, nothing is reported.
            if (!isConnected) {
                lastFreeConnectedServerId?.let { oldServerId ->
                    freeUsageTracker.onDisconnect(oldServerId)
                    lastFreeConnectedServerId = null
                }
            }
        }
    }
}
