/*
 * Fetches the profile for connection setup. A missing or blank token gives null without a request,
 * and a thrown failure is logged and also gives null.
 */
package com.example.bondvpn.viewmodel

import android.util.Log
import com.example.bondvpn.data.model.ProfileState

internal suspend fun HomeViewModel.loadProfileForConnection(token: String?): ProfileState? {
    if (token.isNullOrBlank()) return null

    return runCatching {
        repository.loadProfile(accessToken = token)
    }.onFailure { e ->
        Log.e("HomeVM", "prepareConnection() loadProfile failed", e)
    }.getOrNull()
}
