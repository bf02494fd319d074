package com.example.bondvpn

/** The build's constants, as the Android build would generate them for this app. */
object BuildConfig {
    const val DEBUG = false
    const val APPLICATION_ID = "com.example.bondvpn"
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.0"
    const val API_BASE_URL = "https://api.vpn-backend.example/"
    const val SELF_UPDATE_ENABLED = true
    const val IS_TV = false
    const val IS_HUAWEI_STORE = true
}
