/*
 * Immutable holder of three string sets, each empty unless supplied.
 */
package com.example.bondvpn.data.model

data class RoutingRules(
  val normalDirectApps: Set<String> = emptySet(),
  val normalDirectDomains: Set<String> = emptySet(),
  val socialAllowedApps: Set<String> = emptySet()
)
