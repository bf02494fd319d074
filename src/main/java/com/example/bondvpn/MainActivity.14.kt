package com.example.bondvpn

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.viewmodel.HomeViewModel
import java.util.Locale

class MainActivity : ComponentActivity() {
    companion object

    private val vpnRequestCode = 5001
    private var pendingVpnConfig: ConfigResponse? = null
    private lateinit var viewModel: HomeViewModel

    private var vpnStartPending: Boolean = false

    private enum class AdPlacement { CONNECT, DISCONNECT }

    // Status messages that only report internal progress, not something the user must act on.
    private fun isTechnicalStatus(value: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale, so the substring matches
        // behave the same everywhere.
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

    private fun isUserFacingErrorText(value: String): Boolean {
        val v = value.lowercase(Locale.ROOT)
        // Network errors count as user-facing even without a generic error word, such as a bare
        // "timed out".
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

    private fun isNetworkErrorText(value: String): Boolean {
        val v = value.lowercase(Locale.ROOT)
        // The bondlab mention matches only together with an unavailability phrase.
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
        // Results for other request codes are ignored.
        if (requestCode != vpnRequestCode) return
        if (resultCode == Activity.RESULT_OK) {
            // Prefer the config saved before the permission prompt and fall back to the selected
            // one; with neither, clear the pending flag so no start stays waiting.
            val cfg = pendingVpnConfig ?: viewModel.state.selectedConfig ?: run {
                vpnStartPending = false
                viewModel.setVpnStatus("Нет конфига")
                return
            }
            // Cleared before starting so a later result cannot reuse this config.
            pendingVpnConfig = null
            startVpnWithConfig(cfg.serverId, cfg.serverName, cfg.configJson)
        } else {
            // Any non-OK result, including the user dismissing the prompt, resets the pending
            // state and stops the UI watchdog.
            vpnStartPending = false
            pendingVpnConfig = null
            cancelVpnUiWatchdog()
            viewModel.setVpnStatus("Отключено")
            viewModel.setApiResult("Разрешение на создание VPN не выдано")
        }
    }

}
