/*
 * Loads a content URI's whole stream into memory, keeping at most about 3 MiB.
 */
package com.example.bondvpn.ui.screens

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

suspend fun readAttachmentBytes(context: Context, uri: Uri): ByteArray {
  val input = context.contentResolver.openInputStream(uri)
    ?: throw IllegalArgumentException("Не удалось открыть изображение")
  // `use` closes the stream even if a read throws.
  return input.use {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(8 * 1024)
    // Stops reading once more than 3 MiB has been collected.
    while (buffer.size() <= 3 * 1024 * 1024) {
      val read = input.read(chunk)
      // A negative count means end of stream; the result can reach 3 MiB plus one 8 KiB chunk, and
      // longer input is cut off without any signal.
      if (read < 0) break
      buffer.write(chunk, 0, read)
    }
    buffer.toByteArray()
  }
}
