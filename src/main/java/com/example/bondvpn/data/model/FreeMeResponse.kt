/*
 * Groups a tgId's optional usage state with its recent events, empty by default.
 */
package com.example.bondvpn.data.model

data class FreeMeResponse(
    val tgId: Int,
    val state: FreeUsageState? = null,
    val recentEvents: List<FreeUsageEvent> = emptyList()
)
