package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.repository.BondRepository

private suspend fun redeemReferralCode(
    repository: BondRepository,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    info: MutableState<ReferralInfo?>,
    message: MutableState<String?>,
) {
    busy.value = true
    try {
        repository.redeemReferral(code.value)
        // Runs only after redeeming succeeds. If this refresh fails, the error text replaces the
        // message and info keeps its old value.
        info.value = repository.getReferralInfo()
        message.value = "Код принят. Начисления появятся после выполнения условий программы."
    } catch (e: Exception) {
        message.value = referralErrorText(e)
    } finally {
        busy.value = false
    }
}
