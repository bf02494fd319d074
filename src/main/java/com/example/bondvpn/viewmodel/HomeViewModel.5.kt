package com.example.bondvpn.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.bondvpn.data.repository.BondRepository

class HomeViewModel(
    private val repository: BondRepository
) : ViewModel() {

    companion object

    /**
     * With silent set, failures are only logged and no result message is shown.
     */
    private suspend fun ensureSession(silent: Boolean) {
        val tokenResult = runCatching {
            repository.requireFreshAccessToken()
        }.onFailure { error ->
            Log.e("HomeVM", "ensureSession() requireFreshAccessToken failed", error)
        }
        val token = tokenResult.getOrNull()

        // A blank token also counts as failure; then exceptionOrNull() is null and only the
        // fallback text applies.
        if (token.isNullOrBlank()) {
            if (!silent) {
                setApiResult(tokenResult.exceptionOrNull().toUserMessage("Не удалось создать сессию"))
            }
            return
        }

        // Persist the token only when it differs from the one already held in state
        if (state.accessToken != token) {
            runCatching { repository.saveAccessToken(token) }
                .onFailure { error ->
                    Log.e("HomeVM", "ensureSession() saveAccessToken failed", error)
                }
        }

        // The token goes into state even if saving it failed, so the session still works in memory
        // for this ViewModel.
        state = state.copy(accessToken = token)
        if (!silent) {
            setApiResult("Сессия создана")
        }
    }

    private suspend fun refreshProfile(silent: Boolean) {
        val token = runCatching {
            // The token already in state is used first, then the stored one; a stored token is
            // cached in state below.
            state.accessToken ?: repository.getAccessToken()
        }.onFailure { error ->
            Log.e("HomeVM", "refreshProfile() get token failed", error)
        }.getOrNull()

        // Without a token, the old profile is cleared so it is not shown as current.
        if (token.isNullOrBlank()) {
            state = state.copy(
                profile = null
            )
            Log.w("HomeVM", "refreshProfile() token missing")
            if (!silent) {
                setApiResult("Сессия не создана")
            }
            return
        }

        state = state.copy(accessToken = token)

        val profileResult = runCatching {
            repository.loadProfile(token)
        }.onFailure { error ->
            Log.e("HomeVM", "refreshProfile() loadProfile failed", error)
        }
        val profile = profileResult.getOrNull()

        // A failed load keeps the previous profile in state; only a missing token clears it.
        if (profile == null) {
            if (!silent) {
                setApiResult(profileResult.exceptionOrNull().toUserMessage("Не удалось обновить профиль"))
            }
            return
        }

        val resolvedSelectedServerId = resolveAutoSelectedServerId(
            servers = state.servers,
            currentSelectedServerId = state.selectedServerId,
            profileSelectedServerId = profile.selectedServerId,
            subscriptionActive = profile.subscriptionActive
        )

        state = state.copy(
            profile = profile,
            selectedServerId = resolvedSelectedServerId
        )

        // Only a resolved id is persisted; a null result leaves the stored id untouched.
        if (resolvedSelectedServerId != null) {
            runCatching {
                repository.saveSelectedServerId(resolvedSelectedServerId)
            }.onFailure { error ->
                Log.e("HomeVM", "refreshProfile() saveSelectedServerId failed", error)
            }
        }

        Log.d("HomeVM", "refreshProfile() subscriptionActive=${profile.subscriptionActive}")
        Log.d("HomeVM", "refreshProfile() selectedServerIdPresent=${resolvedSelectedServerId != null}")
        if (!silent) {
            setApiResult("Профиль обновлён")
        }
    }

}
