/*
 * Immutable record of one user event with a text value, an optional number and meta text.
 */
package com.example.bondvpn.data.model

data class UserEventItem(
    val id: Int,
    val createdAt: Long?,
    val eventName: String,
    val eventGroup: String,
    val serverId: Int?,
    val valueText: String,
    val valueNum: Double?,
    val metaJson: String,
)
