package com.example.bondvpn

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.model.UpdateInfo
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        private const val UPDATE_JSON_URL = "https://updates.example/bondvpn-huawei/update.json"

        private const val UPDATE_TAG = "BondUpdate"
    }

    private lateinit var appUpdateRepository: AppUpdateRepository
    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel

    private var updateDialogShown = false
    private var updateProgressDialog: AlertDialog? = null
    private var updateProgressBar: ProgressBar? = null
    private var updateProgressTextView: TextView? = null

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

        // Surrounding whitespace is trimmed so a whitespace-only URL counts as blank.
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

        // Reading the lateinit repository before it is assigned would throw, so an early check
        // reports this case instead of crashing.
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

        // Automatic checks are skipped while an update dialog is open, and forced checks always go
        // ahead; the dismiss listener clears this flag again.
        if (updateDialogShown && !force) {
            return
        }

        lifecycleScope.launch {
            runCatching {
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

                // An equal version code counts as up to date, so only a strictly higher server
                // versionCode opens the update dialog.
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

    private fun getCurrentAppVersionCode(): Int {
        return try {
            // From API 33 the flags go through PackageInfoFlags, and the int overload is
            // deprecated.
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
                // toInt() keeps only the low 32 bits of longVersionCode, so the value compares
                // with the Int versionCode from the update info.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            // Any lookup failure falls back to 1, so any server versionCode above 1 is then
            // offered as an update.
            1
        }
    }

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

        // This runs on every dismissal, including after pressing "update", so the next automatic
        // check can show the dialog again.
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

    private fun showUpdateProgressDialog(versionName: String) {
        // Repeated progress callbacks must not stack a second dialog over one that is already
        // showing.
        if (updateProgressDialog?.isShowing == true) {
            return
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and margins here are raw pixels, not dp.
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

        // The dialog is not cancelable, so only dismissUpdateProgressDialog() closes it.
        updateProgressDialog = AlertDialog.Builder(this)
            .setTitle("Обновление BondVPN")
            .setView(content)
            .setCancelable(false)
            .create()

        updateProgressDialog?.show()
    }

    private fun updateDownloadProgress(
        percent: Int,
        bytesRead: Long,
        totalBytes: Long
    ) {
        val progressBar = updateProgressBar
        val percentText = updateProgressTextView

        // Shared download state is updated even when no progress dialog views exist.
        setUpdateDownloading(true)
        setUpdateProgressPercent(percent)

        // Percent outside 0..100 means the total is unknown and gives an indeterminate bar. For
        // example, 50 with 1572864 of 3145728 bytes gives "50% (1.50 MB / 3.00 MB)".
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

        setUpdateProgressText(normalText)

        // The views are null when the progress dialog was never shown or was already dismissed.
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

    /**
     * References are cleared so later progress updates do not touch views of a dismissed dialog.
     */
    private fun dismissUpdateProgressDialog() {
        updateProgressDialog?.dismiss()
        updateProgressDialog = null
        updateProgressBar = null
        updateProgressTextView = null
    }

    private fun resetUpdateProgressState() {
        dismissUpdateProgressDialog()
        setUpdateDownloading(false)
        // -1 is outside 0..100, matching the "no known percent" case in updateDownloadProgress.
        setUpdateProgressPercent(-1)
        setUpdateProgressText("")
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 1048576 gives "1.00 MB". String.format uses the
     * default locale, so the decimal separator can be a comma.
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

}
