/*
 * Redeems a referral code and updates Compose dialog state around the call. busy stays true until
 * the call ends, and any earlier error is cleared first. On success the referral info is reloaded
 * and the success flag and message are set. Any exception becomes the dialog error text.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.repository.BondRepository

internal suspend fun redeemReferralCode(
    repository: BondRepository,
    busy: MutableState<Boolean>,
    codeDialogError: MutableState<String?>,
    code: MutableState<String>,
    info: MutableState<ReferralInfo?>,
    codeDialogSuccess: MutableState<Boolean>,
    message: MutableState<String?>
) {
    busy.value = true
    codeDialogError.value = null
    try {
        // The code is trimmed before sending. If redeemReferral throws, info, the success flag and
        // the message are left as they were.
        repository.redeemReferral(code.value.trim())
        // A failed refresh keeps the previously loaded info
        info.value = runCatching { repository.getReferralInfo() }.getOrNull() ?: info.value
        codeDialogSuccess.value = true
        message.value = "Код принят. Начисления появятся после выполнения условий программы."
    } catch (e: Exception) {
        codeDialogError.value = referralErrorText(e)
    } finally {
        busy.value = false
    }
}
