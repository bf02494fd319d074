/*
 * Describes a stored ping by its id, event, tgId and createdAt.
 */
package com.example.bondvpn.data.model

data class FreePingSaved(
    val id: String,
    val event: String,
    val tgId: Long,
    val createdAt: Long
)
