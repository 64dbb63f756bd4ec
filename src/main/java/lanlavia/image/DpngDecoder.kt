package lanlavia.image

import com.badlogic.gdx.graphics.Pixmap
import lanlavia.crypto.readIntLE

/**
 * DPNG format decoder.
 *
 * Plaintext header layout (48 bytes):
 *   offset 0..3   : "DPNG" magic
 *   offset 12..15 : 4 bytes Little Endian: total full width
 *   offset 16..19 : 4 bytes Little Endian: total full height
 *   offset 36..39 : 4 bytes Little Endian: PNG size of the first strip
 *   The first strip's PNG bytes follow the header directly (Y offset 0).
 *
 * Strip record layout for each further strip (28 bytes):
 *   +4  : 4 bytes Y offset LE
 *   +16 : 4 bytes PNG size LE
 *   Followed by raw PNG bytes of size `pngSize`.
 *
 * Strips are composited vertically to recover the full-resolution image.
 */
object DpngDecoder {
    const val MAGIC = "DPNG"

    private const val HEADER_SIZE = 48
    private const val STRIP_RECORD_SIZE = 28

    fun isDpngData(data: ByteArray): Boolean =
        data.size >= HEADER_SIZE + 8 &&
                data[0] == 'D'.code.toByte() &&
                data[1] == 'P'.code.toByte() &&
                data[2] == 'N'.code.toByte() &&
                data[3] == 'G'.code.toByte()

    /** LibGDX Pixmap (RGBA8888) で複数 strip を縦合成。 */
    fun decodePixmap(data: ByteArray): Pixmap? {
        if (!isDpngData(data)) return null
        val fullW = readIntLE(data, 12)
        val fullH = readIntLE(data, 16)
        if (fullW <= 0 || fullH <= 0) return null
        // The RGBA8888 buffer size must fit in an Int. For example, 32768 x 16384 x 4 = 2^31 is
        // rejected.
        if (fullW.toLong() * fullH.toLong() * 4L > Int.MAX_VALUE) return null
        val out = Pixmap(fullW, fullH, Pixmap.Format.RGBA8888)
        out.blending = Pixmap.Blending.None

        var off = HEADER_SIZE
        var first = true
        try {
            while (off + 8 <= data.size) {
                val pngSize: Int
                val yOffset: Int
                if (first) {
                    // The first strip has no record of its own. Its size comes from the header and
                    // its PNG starts at offset 48.
                    pngSize = readIntLE(data, 36)
                    yOffset = 0
                    first = false
                } else {
                    if (off + STRIP_RECORD_SIZE > data.size) break
                    yOffset = readIntLE(data, off + 4)
                    pngSize = readIntLE(data, off + 16)
                    off += STRIP_RECORD_SIZE
                }
                // A truncated or undecodable strip ends the loop, and strips drawn so far are
                // kept.
                if (pngSize <= 0 || off + pngSize > data.size) break
                val strip = runCatching { Pixmap(data, off, pngSize) }.getOrNull() ?: break
                try {
                    // A strip whose Y lies outside the image is skipped, but its bytes are still
                    // stepped over. Blending None makes strip pixels, alpha included, replace what
                    // is already there.
                    if (yOffset in 0 until fullH) out.drawPixmap(strip, 0, yOffset)
                } finally {
                    strip.dispose()
                }
                off += pngSize
            }
        } catch (t: Throwable) {
            // Any other failure frees the output and returns null.
            out.dispose()
            return null
        }
        return out
    }

}
