package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bondvpn.data.repository.BondRepository
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object

    fun loadServers() {
        viewModelScope.launch {
            loadServers(silent = false)
        }
    }

    fun recoverAfterNetworkChange(reason: String = "network_changed") {
        viewModelScope.launch {
            Log.d("HomeVM", "recoverAfterNetworkChange() reason=$reason")
            loadServers(silent = true)
            // Servers reload first, then config for the selected server, if any.
            getState().selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

    fun reloadServersAndConfig() {
        viewModelScope.launch {
            loadServers(silent = true)
            getState().selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

    fun handleImportedToken(token: String) {
        viewModelScope.launch {
            setApiResult("Импортирую профиль...")

            val accessToken = runCatching {
                repository.auth(token)
            }.onFailure {
                Log.e("HomeVM", "handleImportedToken() auth failed", it)
            }.getOrNull()?.accessToken

            // A failed auth call and a null or blank token end the import the same way, with
            // nothing saved.
            if (accessToken.isNullOrBlank()) {
                setApiResult("Не удалось импортировать профиль")
                return@launch
            }

            // A failed save is only logged; the token still goes into state and the import is
            // reported as done.
            runCatching {
                repository.saveImportedToken(token)
                repository.saveAccessToken(accessToken)
            }.onFailure {
                Log.e("HomeVM", "handleImportedToken() save token failed", it)
            }

            setState(
                getState().copy(
                    accessToken = accessToken
                )
            )

            Log.d("HomeVM", "handleImportedToken() profile imported")

            setApiResult("Профиль импортирован")

            refreshProfile(silent = true)
            loadServers(silent = true)

            // Selection is read after the server list reloads, so config loads only for the server
            // selected at that point.
            getState().selectedServerId?.let { serverId ->
                loadConfigForServer(serverId, silent = true)
            }
        }
    }

}
