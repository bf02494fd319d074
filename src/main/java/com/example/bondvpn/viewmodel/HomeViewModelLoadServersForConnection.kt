/*
 * Fetches the server list for connection setup without checking the token. Any failure is logged
 * but kept in the Result for the caller.
 */
package com.example.bondvpn.viewmodel

import android.util.Log
import com.example.bondvpn.data.model.ServerItem

internal suspend fun HomeViewModel.loadServersForConnection(token: String?): Result<List<ServerItem>> {
    return runCatching {
        repository.loadServers(accessToken = token)
    }.onFailure { e ->
        Log.e("HomeVM", "prepareConnection() loadServers failed", e)
    }
}
