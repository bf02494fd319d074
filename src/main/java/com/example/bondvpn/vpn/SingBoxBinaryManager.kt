package com.example.bondvpn.vpn

import android.content.Context
import java.io.File

/**
 * Менеджер для получения бинаря sing-box из нативных библиотек приложения
 */
internal object SingBoxBinaryManager {

    /**
     * Возвращает исполняемый файл sing-box (libsing-box-exec.so) из nativeLibraryDir.
     */
    fun getBinary(context: Context): File {
        val nativeDir = File(context.applicationInfo.nativeLibraryDir)

        // The lib*.so name lets the installer place it in nativeLibraryDir; the file's existence
        // is not checked.
        return File(nativeDir, "libsing-box-exec.so")
    }
}
