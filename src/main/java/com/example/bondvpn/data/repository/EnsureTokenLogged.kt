/*
 * Runs ensureSessionToken, logs any thrown error under "BondRepo", and returns the Result
 * unchanged for the caller to handle.
 */
package com.example.bondvpn.data.repository

import android.util.Log

internal suspend fun BondRepository.ensureTokenLogged(
    accessToken: String
): Result<String?> {
    val result = runCatching { ensureSessionToken(accessToken) }
    result.exceptionOrNull()?.let {
        Log.e("BondRepo", "loadServers() ensureSessionToken failed", it)
    }
    return result
}
