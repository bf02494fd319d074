/*
 * Wraps loadFreeServersWithFallback in runCatching and logs a failure under "BondRepo" before
 * returning the same Result.
 */
package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.model.ServerItem

internal suspend fun BondRepository.loadFreeServersLogged(): Result<List<ServerItem>> {
    val result = runCatching { loadFreeServersWithFallback() }
    result.exceptionOrNull()?.let {
        Log.e("BondRepo", "loadServers() free servers failed", it)
    }
    return result
}
