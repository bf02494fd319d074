/*
 * Forwards attachment bytes and MIME type for ticket id to the repository, returning its success
 * flag.
 */
package com.example.bondvpn.ui.screens

import com.example.bondvpn.data.repository.BondRepository

suspend fun uploadAttachment(
  repository: BondRepository,
  id: Int,
  bytes: ByteArray,
  mime: String,
): Boolean = repository.uploadSupportAttachment(id, bytes, mime)
