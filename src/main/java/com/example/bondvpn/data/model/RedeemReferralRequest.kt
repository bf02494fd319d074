package com.example.bondvpn.data.model

data class RedeemReferralRequest(
    val code: String
)
