/*
 * Carries a single server id as the sole request payload.
 */
package com.example.bondvpn.data.model

data class ServerSelectRequest(
  val serverId: Int
)
