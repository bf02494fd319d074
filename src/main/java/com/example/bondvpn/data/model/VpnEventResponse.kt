package com.example.bondvpn.data.model

data class VpnEventResponse(
    val ok: Boolean = false,
    val eventId: Int? = null,
    val successful: Boolean = false
)
