/*
 * Downloads an attachment and turns it into a Compose ImageBitmap in two passes: first it reads
 * only the image bounds to pick a sample size, then it decodes at that size, giving null if the
 * bytes cannot be decoded.
 */
package com.example.bondvpn.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bondvpn.data.model.SupportAttachment
import com.example.bondvpn.data.repository.BondRepository

internal suspend fun supportMessageBubbleBitmap(
    repository: BondRepository,
    ticketId: Int,
    attachment: SupportAttachment,
): ImageBitmap? {
    val data = repository.downloadSupportAttachment(ticketId, attachment.id)
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, opts)
    // Downsample so the larger side ends up around maxDim pixels.
    val maxDim = 900
    // Example: 4000x3000 gives 4000/900 = 4, decoding at about 1000x750; a larger side under 1800
    // gives 1, full size.
    val sample = maxOf(1, maxOf(opts.outWidth, opts.outHeight) / maxDim)
    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size, decodeOpts)?.asImageBitmap()
}
