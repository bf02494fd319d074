/*
 * Attachment id, MIME type, byte size and url; each defaults to zero or empty.
 */
package com.example.bondvpn.data.model

data class SupportAttachment(
    val id: Int = 0,
    val mime: String = "",
    val byteSize: Long = 0L,
    val url: String = ""
)
