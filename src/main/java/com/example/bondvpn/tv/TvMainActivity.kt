/*
 * Drives the TV home screen: it builds the repository and view model, renders TvHomeScreen from
 * the view model's state, and turns the screen's callbacks into connect and disconnect intents
 * that start BondVpnService as a foreground service. A connect goes through prepareConnection and
 * then, if needed, the system VPN consent dialog, with the ready config held in pendingVpnConfig
 * until the consent result arrives. Status text comes back through a local broadcast receiver and,
 * on each resume, from a shared-preferences snapshot, and all of it passes through toTvStatusText.
 * The activity also checks an update endpoint for a newer build, downloads and installs the APK,
 * and polls a remote config for a premium flag that Compose observes.
 */
package com.example.bondvpn.tv

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bondvpn.BuildConfig
import com.example.bondvpn.ServerUrls
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.UpdateInfo
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.ui.theme.BondVpnTheme
import com.example.bondvpn.update.ApkInstaller
import com.example.bondvpn.viewmodel.HomeViewModel
import com.example.bondvpn.vpn.BondVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

class TvMainActivity : ComponentActivity() {

    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel

    /**
     * Holds the config between prepareConnection's onReady and the consent result; each path that
     * ends an attempt (refusal, direct start, error, disconnect) clears it.
     */
    private var pendingVpnConfig: ConfigResponse? = null
    /**
     * Set while the update dialog is open and reset by its dismiss listener; while true, automatic
     * checks are skipped but user-started ones still run.
     */
    private var updateDialogShown = false
    /**
     * Compose-observed flag that keeps update checks from overlapping; it is set before the
     * coroutine starts and cleared in its finally block.
     */
    private var isUpdateChecking by mutableStateOf(false)
    /**
     * Starts as true and keeps its last value whenever the remote config can't be read or parsed.
     */
    private var premiumEnabled by mutableStateOf(true)

    private var appUpdateRepository: AppUpdateRepository? = null
    /**
     * An APK that was downloaded before install permission was granted; onResume installs it once
     * the permission is present.
     */
    private var pendingInstallApk: File? = null

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            // The user refused the consent dialog, so the held config is dropped and the next
            // connect starts over.
            pendingVpnConfig = null
            viewModel.setVpnStatus("Разрешение VPN не выдано")
            return@registerForActivityResult
        }

        val config = pendingVpnConfig
        // A null here means the attempt was cleared in the meantime, for example by disconnectVpn
        // while the dialog was open.
        if (config == null) {
            viewModel.setVpnStatus("Не удалось подготовить подключение")
            return@registerForActivityResult
        }

        pendingVpnConfig = null
        startVpnWithConfig(config)
    }

    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An error extra wins over a status extra; a blank status is ignored so the text
            // already on screen stays.
            if (intent?.action != "com.example.bondvpn.VPN_STATUS") return

            val rawError = intent.getStringExtra("extra_error").orEmpty().trim()
            if (rawError.isNotBlank()) {
                viewModel.setVpnStatus(toTvStatusText(rawError))
                return
            }

            val rawStatus = intent.getStringExtra("extra_status").orEmpty().trim()
            if (rawStatus.isBlank()) return

            viewModel.setVpnStatus(toTvStatusText(rawStatus))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tokenStorage = TokenStorage(this)
        // The view model and update repository must exist before anything below uses them, and
        // initSelfUpdate runs before the delayed check so that appUpdateRepository is already set.
        repository = BondRepository(applicationContext, tokenStorage, false)
        viewModel = HomeViewModel(repository)
        initSelfUpdate()
        viewModel.loadInitialData()
        refreshPremiumEnabledFromBondlab()

        // Registered through LocalBroadcastManager, so only broadcasts from this process arrive;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            vpnStatusReceiver,
            IntentFilter("com.example.bondvpn.VPN_STATUS")
        )

        setContent {
            val state = viewModel.state

            BondVpnTheme {
                TvHomeScreen(
                    status = state.vpnStatus,
                    apiMessage = state.apiResult,
                    profileState = state.profileState,
                    servers = state.servers,
                    selectedServerId = state.selectedServerId,
                    onConnect = { connectVpn() },
                    onDisconnect = { disconnectVpn() },
                    onSelectServer = { serverId -> viewModel.selectServer(serverId) },
                    onRefresh = {
                        viewModel.refreshProfile()
                        viewModel.reloadServersAndConfig()
                        refreshPremiumEnabledFromBondlab()
                    },
                    premiumEnabled = premiumEnabled
                )
            }
        }

        // Runs one automatic check (fromUser = false) 1.8 s after creation; it is tied to
        // lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            delay(1_800L)
            checkForAppUpdates(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // The stored snapshot overrides whatever the view model shows, so returning to the screen
        // reflects the service's last recorded state.
        syncVpnStatusFromRuntimeState()
        refreshPremiumEnabledFromBondlab()
        val pendingApk = pendingInstallApk
        // Completes an install that was waiting for permission after the user comes back from the
        // unknown-apps settings; the field is cleared first so a later resume doesn't install
        // again.
        if (pendingApk != null && pendingApk.exists() && ApkInstaller.canRequestPackageInstalls(this)) {
            pendingInstallApk = null
            ApkInstaller.installApk(this, pendingApk)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStatusReceiver)
        super.onDestroy()
    }

    private fun connectVpn() {
        // The status is shown at once, before the asynchronous prepareConnection reports back
        // through onReady or onError.
        viewModel.setVpnStatus("Подключение...")

        viewModel.prepareConnection(
            onReady = { config ->
                pendingVpnConfig = config
                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    vpnPermissionLauncher.launch(prepareIntent)
                } else {
                    pendingVpnConfig = null
                    startVpnWithConfig(config)
                }
            },
            onError = { error ->
                pendingVpnConfig = null
                viewModel.setVpnStatus(toTvStatusText(error))
            }
        )
    }

    private fun startVpnWithConfig(config: ConfigResponse) {
        // The service receives the server id, name and raw config JSON as extras on a CONNECT
        // action.
        val serviceIntent = Intent(this, BondVpnService::class.java).apply {
            action = "com.example.bondvpn.CONNECT"
            putExtra("extra_server_id", config.serverId)
            putExtra("extra_server_name", config.serverName)
            putExtra("extra_config_json", config.configJson)
        }

        startBondVpnService(serviceIntent)
        viewModel.setVpnStatus("Подключение...")
    }

    private fun disconnectVpn() {
        pendingVpnConfig = null

        // A disconnect is also sent as a foreground-service start, with only the DISCONNECT action
        // and no extras.
        val serviceIntent = Intent(this, BondVpnService::class.java).apply {
            action = "com.example.bondvpn.DISCONNECT"
        }
        startBondVpnService(serviceIntent)
        viewModel.setVpnStatus("Отключение...")
    }

    private fun startBondVpnService(intent: Intent) {
        // On Android 8 and later the started service must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun syncVpnStatusFromRuntimeState() {
        val prefs = getSharedPreferences("bondvpn_runtime_state", MODE_PRIVATE)
        val updatedAt = prefs.getLong("vpn_updated_at", 0L)
        // A timestamp of 0 means the service has never written a state, so the current text is
        // kept.
        if (updatedAt <= 0L) return

        val status = prefs.getString("vpn_status", "").orEmpty().trim()
        val connected = prefs.getBoolean("vpn_connected", false)

        // A stored status wins; with no status, a connected flag leaves the text unchanged and
        // anything else shows the disconnected text.
        when {
            status.isNotBlank() -> viewModel.setVpnStatus(toTvStatusText(status))
            connected -> Unit
            else -> viewModel.setVpnStatus("Отключено")
        }
    }

    private fun initSelfUpdate() {
        // Update checks stay off when the build flag is off or the resolved endpoint is blank, and
        // appUpdateRepository is then left null.
        if (!BuildConfig.SELF_UPDATE_ENABLED) return
        val endpoint = ServerUrls.of("https://updates.example/bondvpn-huawei/update.json").trim()
        if (endpoint.isBlank()) return
        appUpdateRepository = AppUpdateRepository(endpoint)
    }

    /**
     * fromUser decides whether dialogs appear for "disabled", "not configured", "up to date" and
     * failure; automatic checks report those only through setApiResult or not at all.
     */
    private fun checkForAppUpdates(fromUser: Boolean) {
        if (!BuildConfig.SELF_UPDATE_ENABLED) {
            if (fromUser) {
                showSimpleInfoDialog(
                    title = "Обновления",
                    message = "Проверка обновлений для TV-версии отключена."
                )
            }
            return
        }

        val endpoint = ServerUrls.of("https://updates.example/bondvpn-huawei/update.json").trim()
        val repo = appUpdateRepository
        if (endpoint.isBlank() || repo == null) {
            if (fromUser) {
                showSimpleInfoDialog(
                    title = "Обновления",
                    message = "Сервис обновлений TV пока не настроен."
                )
            }
            return
        }

        // A user-started check that arrives while another is still running is dropped silently.
        if ((updateDialogShown && !fromUser) || isUpdateChecking) return

        isUpdateChecking = true
        lifecycleScope.launch {
            try {
                val info = repo.fetchUpdateInfo()
                if (info == null) {
                    if (fromUser) {
                        showSimpleInfoDialog(
                            title = "Обновления",
                            message = "Не удалось проверить обновления."
                        )
                    }
                    viewModel.setApiResult("Не удалось проверить обновления")
                    return@launch
                }

                val currentVersionCode = getCurrentAppVersionCode()
                // Example: a remote versionCode of 12 against an installed 11 opens the dialog,
                // while 11 against 11 reports that the latest version is installed.
                if (info.versionCode > currentVersionCode) {
                    showUpdateDialog(info)
                } else {
                    viewModel.setApiResult("Установлена последняя версия")
                    if (fromUser) {
                        showSimpleInfoDialog(
                            title = "Обновления",
                            message = "Установлена последняя версия BondVPN TV."
                        )
                    }
                }
            } catch (_: Exception) {
                viewModel.setApiResult("Не удалось проверить обновления")
                if (fromUser) {
                    showSimpleInfoDialog(
                        title = "Обновления",
                        message = "Не удалось проверить обновления."
                    )
                }
            } finally {
                // Runs on success, on the early return, on an exception and on cancellation, so a
                // later check is never blocked.
                isUpdateChecking = false
            }
        }
    }

    /**
     * Returns 1 when the package lookup fails, so any update with a versionCode above 1 is then
     * offered.
     */
    private fun getCurrentAppVersionCode(): Int {
        return try {
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // longVersionCode puts versionCodeMajor in the upper 32 bits, and toInt keeps only
                // the lower 32, which is the plain versionCode.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            1
        }
    }

    private fun showUpdateDialog(updateInfo: UpdateInfo) {
        updateDialogShown = true
        val message = buildString {
            append("Доступна версия ")
            append(updateInfo.versionName)
            if (updateInfo.changelog.isNotBlank()) {
                append("\n\nЧто нового:\n")
                append(updateInfo.changelog)
            }
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("Обновление BondVPN TV")
            .setMessage(message)
            .setCancelable(!updateInfo.required)
            .setPositiveButton("Обновить") { _, _ ->
                downloadAndInstallUpdate(updateInfo)
            }
        if (!updateInfo.required) {
            builder.setNegativeButton("Позже", null)
        }
        builder.create().apply {
            // Pressing any button also dismisses the dialog, so the flag is reset on every path
            // out of it.
            setOnDismissListener { updateDialogShown = false }
            show()
        }
    }

    private fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        // Does nothing when self-update was never set up.
        val repo = appUpdateRepository ?: return
        // runOnUiThread posts the progress as plain messages, which a pending layout holds back while async ones pass;
        // this coroutine runs on plain messages as well, and after the download it yields, which queues it behind the
        // progress posted so far (a quick download can end before the coroutine suspends), so the last progress comes
        // before the end of the download.
        lifecycleScope.launch(Handler(mainLooper).asCoroutineDispatcher()) {
            viewModel.setApiResult("Скачивание ${updateInfo.versionName}...")
            val targetFile = ApkInstaller.buildDestinationFile(this@TvMainActivity, updateInfo.versionName)
            val result = runCatching {
                repo.downloadApk(updateInfo.apkUrl, targetFile) { progress, _, _ ->
                    runOnUiThread {
                        // A progress value outside 0..100 shows the generic downloading text
                        // instead of a percentage.
                        val text = if (progress in 0..100) {
                            "Обновление: $progress%"
                        } else {
                            "Скачивание обновления..."
                        }
                        viewModel.setApiResult(text)
                    }
                }
            }
            yield()
            val apk = result.getOrNull()
            // A thrown download error and a missing file are handled the same way, with a status
            // line and an error dialog.
            if (apk == null || !apk.exists()) {
                viewModel.setApiResult("Не удалось скачать обновление")
                showSimpleInfoDialog(
                    title = "Ошибка обновления",
                    message = "Не удалось скачать APK."
                )
                return@launch
            }

            viewModel.setApiResult("Обновление скачано")
            if (!ApkInstaller.canRequestPackageInstalls(this@TvMainActivity)) {
                // Saved for onResume, which installs it once the user has allowed installs from
                // this app.
                pendingInstallApk = apk
                viewModel.setApiResult("Разреши установку APK для BondVPN TV")
                ApkInstaller.openUnknownAppsSettings(this@TvMainActivity)
                return@launch
            }

            ApkInstaller.installApk(this@TvMainActivity, apk)
        }
    }

    private fun showSimpleInfoDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("ОК", null)
            .show()
    }

    private fun refreshPremiumEnabledFromBondlab() {
        lifecycleScope.launch {
            // Runs on the main thread through lifecycleScope, so the Compose state is written
            // there, and any exception keeps the previous value.
            premiumEnabled = runCatching { loadPremiumEnabledFromBondlab() }
                .getOrDefault(premiumEnabled)
        }
    }

    private suspend fun loadPremiumEnabledFromBondlab(): Boolean = withContext(Dispatchers.IO) {
        // The request uses 5-second connect and read timeouts on the IO dispatcher; malformed JSON
        // throws here and the caller's runCatching catches it.
        val connection = URL(ServerUrls.of(ADS_CONFIG_URL)).openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")

            val code = connection.responseCode
            // The error stream can be null, and that case also ends as an empty body.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
                .orEmpty()

            // A non-2xx response or an empty body keeps the current flag instead of defaulting to
            // true.
            if (code !in 200..299 || body.isBlank()) {
                return@withContext premiumEnabled
            }

            val json = JSONObject(body)
            // Flags are looked up in the "ads" section first, then at the top level.
            val ads = json.optJSONObject("ads") ?: json
            // Example: for {"ads":{},"premium_enabled":false}, "premiumEnabled" is in neither
            // object, "premium_enabled" is found at the top level, and the result is false.
            ads.optBooleanAny(
                fallbackJson = json,
                fallback = true,
                "premiumEnabled",
                "premium_enabled",
                "purchasesEnabled",
                "purchases_enabled"
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The first name present in either object decides the result, and later names are not read
     * even if that value is unrecognized and falls back. A JSON null counts as present, and opt
     * returns JSONObject.NULL, which becomes the fallback.
     */
    private fun JSONObject.optBooleanAny(
        fallbackJson: JSONObject,
        fallback: Boolean,
        vararg names: String
    ): Boolean {
        names.forEach { name ->
            val value = when {
                has(name) -> opt(name)
                fallbackJson.has(name) -> fallbackJson.opt(name)
                else -> null
            }
            if (value != null) return value.jsonValueToBoolean(fallback)
        }
        return fallback
    }

    /**
     * Numbers are cut to Int first, so 0.5 gives false and 2 gives true; strings are trimmed and
     * lower-cased before matching.
     */
    private fun Any?.jsonValueToBoolean(fallback: Boolean): Boolean {
        return when (this) {
            is Boolean -> this
            is Number -> toInt() != 0
            is String -> when (trim().lowercase()) {
                "1", "true", "yes", "да", "enabled", "on" -> true
                "0", "false", "no", "нет", "disabled", "off" -> false
                else -> fallback
            }
            else -> fallback
        }
    }

    // Technical error texts are replaced with a generic message for the TV screen.
    private fun toTvStatusText(status: String): String {
        // A blank status is shown as the disconnected text.
        val value = status.trim()
        if (value.isBlank()) return "Отключено"

        val lower = value.lowercase()
        return when {
            // Text that mentions the VPN library, a stack trace or JVM exception names gets the
            // generic failure text; anything else is cut to at most 120 characters.
            lower.contains("libbox") ||
                lower.contains("sing-box") ||
                lower.contains("stacktrace") ||
                lower.contains("java.") ||
                lower.contains("kotlin.") ||
                lower.contains("exception") -> "Не удалось подключиться"
            else -> value.take(120)
        }
    }

    companion object {
        /**
         * Passed through ServerUrls.of before each request.
         */
        private const val ADS_CONFIG_URL = "https://api.example/api/mobile/ads-config"
    }
}
