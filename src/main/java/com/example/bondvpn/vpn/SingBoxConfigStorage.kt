package com.example.bondvpn.vpn

import android.content.Context
import java.io.File

/**
 * Keeps the sing-box config the tunnel was last started with, in the app's files directory (the
 * base path libbox is set up with).
 */
object SingBoxConfigStorage {
    fun write(context: Context, configJson: String) {
        File(context.filesDir, "config.json").writeText(configJson, Charsets.UTF_8)
    }
}
