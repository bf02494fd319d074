package com.example.bondvpn.viewmodel

import android.util.Log

internal suspend fun HomeViewModel.recoverAfterNetworkChange(reason: String) {
    Log.w("HomeVM", "recoverAfterNetworkChange(): $reason")

    // The stack is reset first, so both silent reloads run after it.
    repository.resetNetworkStack(reason = reason)
    loadServers(silent = true)
    refreshProfile(silent = true)
}
