package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SplitTunnelingDialogItemsContent(
    private val items: List<Any?>,
    private val onRemoveDomain: (String) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a non-null String, or this cast throws.
        val domain = items[index] as String
        DomainBypassRow(
            domain,
            { onRemoveDomain(domain) },
        )
    }
}
