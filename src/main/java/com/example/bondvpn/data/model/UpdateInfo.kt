package com.example.bondvpn.data.model

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String = "",
    val required: Boolean = false,
    val apkUrl: String
)
