/*
 * Pairs an ok flag with the saved record, which may be absent.
 */
package com.example.bondvpn.data.model

data class FreePingResponse(
    val ok: Boolean,
    val saved: FreePingSaved? = null
)
