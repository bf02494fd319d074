package com.example.bondvpn.data.model

data class ServerItem(
  val id: Int,
  val name: String,
  val countryCode: String? = null,
  val publicName: String? = null,
  val city: String? = null,
  val role: String? = null,
  val isFree: Boolean = false,
  val isActive: Boolean = true,
  val showInApp: Boolean = true,
  val sortOrder: Int = 100,
  val network_rank: Int? = null
) {
  /**
   * A null or blank publicName falls back to name; "  " shows name.
   */
  val displayName: String
    get() = publicName?.takeIf { it.isNotBlank() } ?: name

  // Server 999 is treated as free even when the backend does not flag it.
  val isActuallyFree: Boolean
    get() = isFree || id == 999
}

fun isActuallyFree(server: ServerItem): Boolean = server.isActuallyFree
