package com.example.bondvpn

import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.model.UpdateInfo
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import com.example.bondvpn.update.ApkInstaller
import com.example.bondvpn.viewmodel.HomeViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var appUpdateRepository: AppUpdateRepository
    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel

    private val mobileBillingApi = MobileBillingApi()

    private var pendingInstallApk: File? = null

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

        lifecycleScope.launch {
            viewModel.setApiResult("Скачивание обновления ${updateInfo.versionName}...")
            updateDownloading = true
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

            resetUpdateProgressState()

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

    private fun loadBillingPlans(showDialog: Boolean) {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }

        lifecycleScope.launch {
            billingLoading = true
            try {
                Log.d("BondBilling", "loadBillingPlans(): start")
                val response = mobileBillingApi.fetchPlans()
                Log.d("BondBilling", "loadBillingPlans(): ok=${response.ok}, count=${response.plans.size}")
                billingPlans = response.plans
                billingStatusText = if (response.plans.isEmpty()) "Тарифы пока недоступны" else ""
            } catch (e: Exception) {
                billingPlans = emptyList()
                billingStatusText = e.toUserMessage("Не удалось загрузить тарифы")
                Log.e("BondBilling", "loadBillingPlans(): failed", e)
                if (showDialog) {
                    showSimpleInfoDialog("Тарифы", billingStatusText)
                }
            } finally {
                billingLoading = false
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

    private fun handleSupportNotification(intent: Intent?) {
        if (intent == null) return

        val route = intent.getStringExtra("push_route")
        if (route != "support_ticket") return

        val ticketId = intent.getStringExtra("support_ticket_id")
            ?.toIntOrNull()
            ?.takeIf { it > 0 }

        supportPushTicketId = ticketId
        supportOpen = true

        intent.removeExtra("push_route")
        intent.removeExtra("support_ticket_id")
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "bondvpn" || uri.host != "import") return

        val token = uri.getQueryParameter("token") ?: return
        if (token == lastHandledImportToken) return

        lastHandledImportToken = token
        viewModel.handleImportedToken(token)
    }

    private var lastHandledImportToken: String? = null

}
