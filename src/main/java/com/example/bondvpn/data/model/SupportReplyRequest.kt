package com.example.bondvpn.data.model

data class SupportReplyRequest(
    val message: String
)
