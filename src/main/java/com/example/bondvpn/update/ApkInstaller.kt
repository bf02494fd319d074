package com.example.bondvpn.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Self-update install steps: where the downloaded APK goes, whether this app may ask to install
 * packages, the install prompt, and the "unknown apps" settings page for this app.
 */
object ApkInstaller {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * The APK is kept in cache/updates, the folder the FileProvider's paths resource shares.
     */
    fun buildDestinationFile(context: Context, versionName: String): File {
        val dir = File(context.cacheDir, "updates")
        dir.mkdirs()
        val safeVersion = versionName.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "bondvpn-$safeVersion.apk")
    }

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Hands the APK to the package installer through a content URI of this app's FileProvider.
     */
    fun installApk(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openUnknownAppsSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
