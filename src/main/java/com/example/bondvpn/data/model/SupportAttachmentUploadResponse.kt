/*
 * Pairs an ok flag with an attachment that stays null unless supplied.
 */
package com.example.bondvpn.data.model

data class SupportAttachmentUploadResponse(
    val ok: Boolean = false,
    val attachment: SupportAttachment? = null
)
