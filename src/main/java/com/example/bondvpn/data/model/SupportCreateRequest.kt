/*
 * Subject, category and message text, all required since none has a default.
 */
package com.example.bondvpn.data.model

data class SupportCreateRequest(
    val subject: String,
    val category: String,
    val message: String
)
