/*
 * First three strings are required; the remaining three fields default to null.
 */
package com.example.bondvpn.data.model

data class SessionStartRequest(
  val installationId: String,
  val deviceName: String,
  val appVersion: String,
  val deviceModel: String? = null,
  val androidVersion: String? = null,
  val networkType: String? = null
)
