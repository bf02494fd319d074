/*
 * Holds public IP and location fields, each defaulting to an empty string.
 */
package com.example.bondvpn.data.model

data class PublicNetworkInfo(
    val ip: String = "",
    val countryCode: String = "",
    val countryName: String = "",
    val city: String = ""
)
