/*
 * Builds the item lambda for a lazy TV server list that is indexed by position. A row is locked
 * when its server is not actually free and the user lacks premium access. A row is selected only
 * when a selected id exists and equals the server's id. Focus always reports the server.
 */
package com.example.bondvpn.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.bondvpn.data.model.ServerItem

/** Builds the lazy-list row for the server at the given index. */
fun tvServersListItemContent(
    items: List<ServerItem>,
    hasPremiumAccess: Boolean,
    compact: Boolean,
    selectedServerId: Int?,
    premiumEnabled: Boolean,
    onServerFocused: (ServerItem) -> Unit,
    onLockedServerClick: (ServerItem) -> Unit,
    onServerClick: (Int) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val server = items[index]
    // Paid servers are locked unless the user has premium access
    val locked = server.isActuallyFree.not() && hasPremiumAccess.not()
    val displayName = server.displayName
    val selected = selectedServerId != null && server.id == selectedServerId
    TvServerButton(
        compact = compact,
        text = displayName,
        selected = selected,
        locked = locked,
        premiumEnabled = premiumEnabled,
        onFocused = { onServerFocused(server) },
        onClick = {
            if (locked) {
                // A locked row sends the whole server to the locked handler and never reaches
                // onServerClick.
                onLockedServerClick(server)
            } else {
                // Unlocked rows pass only the id onward.
                onServerClick(server.id)
            }
        },
    )
}
