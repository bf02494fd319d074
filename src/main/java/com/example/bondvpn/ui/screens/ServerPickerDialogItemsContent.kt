package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.bondvpn.data.model.ServerItem

internal class ServerPickerDialogItemsContent(
    private val items: List<Any?>,
    private val selectedServerId: Int?,
    private val hasPremiumAccess: Boolean,
    private val premiumEnabled: Boolean,
    private val pingText: String,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val server = items[index] as ServerItem
        // A null selectedServerId selects nothing, since == true turns the null comparison into
        // false.
        val isSelected = selectedServerId?.let { server.id == it } == true
        val actuallyFree = isActuallyFree(server)
        val isLocked = !actuallyFree && !hasPremiumAccess

        // Order matters: free beats locked and locked beats selected, so a locked selected server
        // shows lock text, not ping.
        val statusText = when {
            actuallyFree -> "Бесплатный сервер"
            isLocked && !premiumEnabled -> "Недоступно в этой версии"
            isLocked -> "Требуется Premium"
            isSelected -> "Пинг: " + pingText
            else -> "Нажми для выбора"
        }

        ServerRow(
            server,
            isSelected,
            isLocked,
            statusText,
            { onSelect(server.id) },
        )
    }
}
