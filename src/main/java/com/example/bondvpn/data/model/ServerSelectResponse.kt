/*
 * Result record where only ok must be given; every other field defaults to false or null when
 * omitted.
 */
package com.example.bondvpn.data.model

data class ServerSelectResponse(
  val ok: Boolean,
  val migrated: Boolean = false,
  val changed: Boolean = false,
  val serverId: Int? = null,
  val active: Boolean = false,
  val expiresAt: Long? = null,
  val xuiClientId: String? = null,
  val xuiEmail: String? = null,
  val note: String? = null,
  val message: String? = null,
  val error: String? = null
)
