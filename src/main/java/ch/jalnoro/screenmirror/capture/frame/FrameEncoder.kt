/*
 * Shrinks a bitmap so its long edge fits maxLongEdge with even sides, compresses it to JPEG at the
 * set quality and returns the bytes as unwrapped base64.
 */
package ch.jalnoro.screenmirror.capture.frame

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

class FrameEncoder(
    private val maxLongEdge: Int = 1280,
    private val quality: Int = 70,
) {
    /** Encodes [bitmap] as a base64-encoded JPEG string (no data-URL prefix). */
    fun encodeBase64(bitmap: Bitmap): String {
        val (w, h) = FrameScaler.targetSize(bitmap.width, bitmap.height, maxLongEdge)
        // Odd sides are rounded down even under the limit, so 721x401 still gets a 720x400 copy,
        // while 2560x1440 becomes 1280x720.
        val scaled = if (w == bitmap.width && h == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, w, h, true)
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Only the temporary copy is recycled, so the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
