package com.example.bondvpn.data.model

data class AuthRequest(
    val token: String
)
