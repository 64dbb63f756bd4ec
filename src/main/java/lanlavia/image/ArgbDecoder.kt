package lanlavia.image

import com.badlogic.gdx.graphics.Pixmap
import lanlavia.crypto.readIntLE
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * ARGBSaveData1 format decoder.
 *
 * Plaintext layout:
 *   Offset 0..12    : 13 bytes ASCII magic "ARGBSaveData1"
 *   Offset 13..15   : 3 bytes (unused)
 *   Offset 16       : 1 byte   Mode
 *   Offset 17..20   : 4 bytes  RGB stream size LE
 *   Offset 21..24   : 4 bytes  Alpha stream size LE
 *   Offset 25..     : RGB stream (JPEG)
 *   ...             : Alpha stream (PNG; 0 bytes if absent)
 */
object ArgbDecoder {
    const val MAGIC_PREFIX = "ARGBSaveData1"

    /**
     * Offsets default from the fixed 25-byte header. The alpha stream starts right after the RGB
     * stream, so rgbSize 1000 puts it at offset 1025.
     */
    data class ArgbHeader(
        val mode: Int,
        val rgbSize: Int,
        val alphaSize: Int,
        val rgbOffset: Int = 25,
        val alphaOffset: Int = 25 + rgbSize,
    )

    fun isArgbData(data: ByteArray): Boolean {
        /**
         * 25 bytes is the whole fixed header, so once this passes the size fields at 17 and 21 can
         * be read.
         */
        if (data.size < 25) return false
        val s = String(data, 0, 13, Charsets.US_ASCII)
        return s == MAGIC_PREFIX
    }

    fun parseHeader(data: ByteArray): ArgbHeader {
        require(isArgbData(data)) { "Invalid ARGBSaveData1 magic header" }
        // Read as unsigned, so mode is in 0..255.
        val mode = data[16].toInt() and 0xFF
        val rgbSize = readIntLE(data, 17)
        val alphaSize = readIntLE(data, 21)
        // An RGB stream is required, alpha may be empty, and both must fit in the buffer: rgbSize
        // 1000 with alphaSize 200 needs at least 1225 bytes. The sum is taken as a Long, so two
        // huge sizes cannot wrap round and pass.
        require(rgbSize > 0 && alphaSize >= 0 && 25L + rgbSize + alphaSize <= data.size) {
            "Invalid ARGBSaveData1 payload sizes: mode=$mode, rgbSize=$rgbSize, alphaSize=$alphaSize, total=${data.size}"
        }
        return ArgbHeader(mode, rgbSize, alphaSize)
    }

    /** LibGDX Pixmap で RGBA8888 バッファを直接作って返す。 */
    fun decodePixmap(data: ByteArray): Pixmap {
        val hdr = parseHeader(data)
        val rgbPixmap = Pixmap(data, hdr.rgbOffset, hdr.rgbSize)
        val width = rgbPixmap.width
        val height = rgbPixmap.height
        val outPixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        outPixmap.blending = Pixmap.Blending.None
        // Chunk buffers: rgbChunk holds RGB or RGBA source, alphaChunk RGB or RGBA source, outChunk RGBA.
        val totalPixels = width * height
        // A duplicated buffer has its own position, so the bulk writes start at pixel 0 without
        // moving the Pixmap's own buffer.
        val outBuf = outPixmap.pixels.duplicate().also { it.rewind() }
        try {
            if (hdr.alphaSize > 0) {
                val alphaPixmap = Pixmap(data, hdr.alphaOffset, hdr.alphaSize)
                try {
                    // Pixels are paired by index, so both images must have the same size.
                    require(alphaPixmap.width == width && alphaPixmap.height == height) {
                        "RGB ($width x $height) and Alpha (${alphaPixmap.width} x ${alphaPixmap.height}) dimensions do not match"
                    }
                    val rgbBuf = rgbPixmap.pixels.duplicate().also { it.rewind() }
                    val alphaBuf = alphaPixmap.pixels.duplicate().also { it.rewind() }
                    // Any RGB format other than RGBA8888 is read as 3 bytes per pixel. A grey PNG
                    // mask decodes to Alpha (1 byte) or LuminanceAlpha (2 bytes).
                    val rgbBpp = if (rgbPixmap.format == Pixmap.Format.RGBA8888) 4 else 3
                    val alphaBpp = when (alphaPixmap.format) {
                        Pixmap.Format.RGBA8888 -> 4
                        Pixmap.Format.Alpha -> 1
                        Pixmap.Format.LuminanceAlpha -> 2
                        else -> 3
                    }
                    // Copying 1024 pixels at a time keeps each scratch array at 4096 bytes or less
                    // while still using bulk get/put.
                    val chunkPixels = 1024
                    val rgbChunk = ByteArray(chunkPixels * rgbBpp)
                    val alphaChunk = ByteArray(chunkPixels * alphaBpp)
                    val outChunk = ByteArray(chunkPixels * 4)
                    var remaining = totalPixels
                    while (remaining > 0) {
                        val count = minOf(remaining, chunkPixels)
                        rgbBuf.get(rgbChunk, 0, count * rgbBpp)
                        alphaBuf.get(alphaChunk, 0, count * alphaBpp)
                        for (i in 0 until count) {
                            val rgbBase = i * rgbBpp
                            val alphaBase = i * alphaBpp
                            val outBase = i * 4
                            outChunk[outBase] = rgbChunk[rgbBase]
                            outChunk[outBase + 1] = rgbChunk[rgbBase + 1]
                            outChunk[outBase + 2] = rgbChunk[rgbBase + 2]
                            // G channel (matches AWT byte alpha = (rgb >>> 8) & 0xFF), or the grey value of a grey mask
                            val alpha = alphaChunk[alphaBase + if (alphaBpp > 2) 1 else 0]
                            outChunk[outBase + 3] = alpha
                        }
                        outBuf.put(outChunk, 0, count * 4)
                        remaining -= count
                    }
                } finally {
                    // The alpha pixmap is released even if reading its buffer throws; the RGB pixmap
                    // is released after the branch.
                    alphaPixmap.dispose()
                }
            } else {
                val rgbBuf = rgbPixmap.pixels.duplicate().also { it.rewind() }
                val rgbBpp = if (rgbPixmap.format == Pixmap.Format.RGBA8888) 4 else 3
                val chunkPixels = 1024
                val rgbChunk = ByteArray(chunkPixels * rgbBpp)
                val outChunk = ByteArray(chunkPixels * 4)
                var remaining = totalPixels
                while (remaining > 0) {
                    val count = minOf(remaining, chunkPixels)
                    rgbBuf.get(rgbChunk, 0, count * rgbBpp)
                    for (i in 0 until count) {
                        val rgbBase = i * rgbBpp
                        val outBase = i * 4
                        outChunk[outBase] = rgbChunk[rgbBase]
                        outChunk[outBase + 1] = rgbChunk[rgbBase + 1]
                        outChunk[outBase + 2] = rgbChunk[rgbBase + 2]
                        // With no alpha stream every pixel is opaque.
                        outChunk[outBase + 3] = 0xFF.toByte()
                    }
                    outBuf.put(outChunk, 0, count * 4)
                    remaining -= count
                }
            }
        } catch (t: Throwable) {
            // A failed alpha decode or pixel copy frees the output as well.
            outPixmap.dispose()
            throw t
        } finally {
            rgbPixmap.dispose()
        }
        outBuf.rewind()
        return outPixmap
    }

    fun decode(data: ByteArray): BufferedImage {
        val hdr = parseHeader(data)
        val rgbImage = ImageIO.read(data.inputStream(hdr.rgbOffset, hdr.rgbSize))
            ?: throw IllegalArgumentException("Failed to decode RGB JPEG stream in ARGBSaveData1")

        val width = rgbImage.width
        val height = rgbImage.height
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val rgbPixels = rgbImage.getRGB(0, 0, width, height, null, 0, width)

        if (hdr.alphaSize > 0) {
            val alphaImage = ImageIO.read(data.inputStream(hdr.alphaOffset, hdr.alphaSize))
                ?: throw IllegalArgumentException("Failed to decode Alpha PNG stream in ARGBSaveData1")
            // Pixels are paired by index, so both images must have the same size.
            require(alphaImage.width == width && alphaImage.height == height) {
                "RGB ($width x $height) and Alpha (${alphaImage.width} x ${alphaImage.height}) dimensions do not match"
            }
            val alphaPixels = alphaImage.getRGB(0, 0, width, height, null, 0, width)
            for (i in rgbPixels.indices) {
                // Alpha is the green byte of the PNG pixel: 0xFF336699 gives 0x66, so RGB
                // 0xFF102030 becomes 0x66102030.
                val alpha = (alphaPixels[i] ushr 8) and 0xFF
                rgbPixels[i] = (alpha shl 24) or (rgbPixels[i] and 0x00FFFFFF)
            }
        } else {
            for (i in rgbPixels.indices) {
                rgbPixels[i] = rgbPixels[i] or 0xFF000000.toInt()
            }
        }

        out.setRGB(0, 0, width, height, rgbPixels, 0, width)
        return out
    }
}
