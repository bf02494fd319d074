/*
 * Pairs an installed package name with its display name, compared by value.
 */
package com.example.bondvpn.data.model

data class InstalledAppInfo(
    val packageName: String,
    val appName: String
)
