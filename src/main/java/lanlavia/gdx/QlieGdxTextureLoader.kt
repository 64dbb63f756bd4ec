package lanlavia.gdx

import com.badlogic.gdx.graphics.Pixmap

/**
 * If every clearly opaque pixel is near-black, repaints the pixmap as a white mask
 * that keeps the original alpha. Returns true when the pixmap was changed.
 */
internal fun whitenBlackMaskInPlace(pixmap: Pixmap): Boolean {
    var hasOpaque = false
    var allBlack = true
    for (y in 0 until pixmap.height) {
        for (x in 0 until pixmap.width) {
            val pixel = pixmap.getPixel(x, y)
            val alpha = pixel and 0xFF
            // Pixels at alpha 128 or below are ignored, so an image with no such pixel is left
            // unchanged.
            if (alpha <= 128) continue
            hasOpaque = true
            val r = (pixel ushr 24) and 0xFF
            val g = (pixel ushr 16) and 0xFF
            val b = (pixel ushr 8) and 0xFF
            if (maxOf(r, g, b) > 16) {
                allBlack = false
            }
        }
    }
    if (!hasOpaque || !allBlack) return false

    val priorBlend = pixmap.blending
    // Without this, drawPixel would blend with the existing pixel instead of overwriting it.
    pixmap.blending = Pixmap.Blending.None
    for (y in 0 until pixmap.height) {
        for (x in 0 until pixmap.width) {
            val alpha = pixmap.getPixel(x, y) and 0xFF
            // For example, 0x0A0A0AC0 becomes 0xFFFFFFC0: the colour turns white and the alpha is
            // kept.
            pixmap.drawPixel(x, y, (0xFFFFFF shl 8) or alpha)
        }
    }
    pixmap.blending = priorBlend
    return true
}
