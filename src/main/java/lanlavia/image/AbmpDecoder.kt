/*
 * Parses a byte-array abmp container into a header, an abdata block (decompressed when the
 * compression check accepts it) and a flat list of image layers read from consecutive "abimage10"
 * sections. parse walks the buffer with a single cursor and recurses into any layer payload that
 * itself passes the abmp check. Layer decoding tries a nested container first, then ARGB, then
 * DPNG, then the generic decoder of each library, and returns null on failure instead of throwing.
 * allFlattenedImages collapses nesting into one list, joining names with underscores.
 */
package lanlavia.image

import com.badlogic.gdx.graphics.Pixmap

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

import lanlavia.compression.QlieCompression
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.readIntLE
import lanlavia.crypto.readUInt16LE

object AbmpDecoder {
    data class AbmpImageLayer(
        val index: Int,
        val subVersion: Int,
        val name: String,
        val filename: String,
        val imageType: Int,
        val extensionHint: String,
        val offsetX: Int,
        val offsetY: Int,
        val extra: Int,
        val payload: ByteArray,
        val nestedAbmp: AbmpContainer? = null
    ) {
        /**
         * Returns null for an empty payload. A layer with a nested container yields the first
         * flattened sub-layer that decodes; otherwise the format checks run in a fixed order.
         */
        fun decodePixmap(): Pixmap? {
            if (payload.isEmpty()) return null
            nestedAbmp?.let { nested ->
                nested.allFlattenedImages().forEach { layer ->
                    layer.decodePixmap()?.let { return it }
                }
                // A nested container never falls back to decoding its own raw payload, even when
                // every sub-layer fails.
                return null
            }
            if (ArgbDecoder.isArgbData(payload)) return ArgbDecoder.decodePixmap(payload)
            if (DpngDecoder.isDpngData(payload)) return DpngDecoder.decodePixmap(payload)
            // Any exception from the Pixmap byte constructor becomes null.
            return runCatching { Pixmap(payload, 0, payload.size) }.getOrNull()
        }

        /**
         * Uses the same order as decodePixmap but produces an AWT image; DPNG data is decoded
         * through a Pixmap and copied pixel by pixel.
         */
        fun decodeBufferedImage(): BufferedImage? {
            if (payload.isEmpty()) return null
            nestedAbmp?.let { nested ->
                nested.allFlattenedImages().forEach { layer ->
                    layer.decodeBufferedImage()?.let { return it }
                }
                return null
            }
            if (ArgbDecoder.isArgbData(payload)) return ArgbDecoder.decode(payload)
            if (DpngDecoder.isDpngData(payload)) {
                return runCatching {
                    val pixmap = DpngDecoder.decodePixmap(payload) ?: return@runCatching null
                    try {
                        BufferedImage(pixmap.width, pixmap.height, BufferedImage.TYPE_INT_ARGB).apply {
                            for (y in 0 until pixmap.height) {
                                for (x in 0 until pixmap.width) {
                                    // getPixel gives RGBA8888; setRGB takes ARGB.
                                    val rgba = pixmap.getPixel(x, y)
                                    // Example: RGBA 0x11223344 becomes ARGB 0x44112233. The ushr
                                    // keeps the sign bit from filling the top byte before alpha is
                                    // moved there by the shl.
                                    setRGB(x, y, (rgba ushr 8) or (rgba shl 24))
                                }
                            }
                        }
                    } finally {
                        // The Pixmap owns native memory, so it is disposed even if the copy
                        // throws.
                        pixmap.dispose()
                    }
                }.getOrNull()
            }
            // ImageIO.read returns null for formats it does not recognise, and exceptions are
            // caught as well.
            return runCatching { ImageIO.read(ByteArrayInputStream(payload)) }.getOrNull()
        }
    }

    data class AbmpContainer(
        val magic: String,
        val version: Int,
        val abdataTag: String,
        val abdataBytes: ByteArray,
        val decompressedAbdataBytes: ByteArray,
        val images: List<AbmpImageLayer>
    ) {
        /**
         * Walks depth first in stored order. Layers with a nested container are replaced by their
         * descendants, and empty plain layers are dropped. Example: a layer "bg" nesting "a"
         * yields "bg_a". Names change only on the copies.
         */
        fun allFlattenedImages(): List<AbmpImageLayer> {
            val out = ArrayList<AbmpImageLayer>()
            fun visit(container: AbmpContainer, prefix: String) {
                container.images.forEach { image ->
                    val displayName = if (prefix.isEmpty()) image.name else "${prefix}_${image.name}"
                    if (image.nestedAbmp != null) {
                        visit(image.nestedAbmp, displayName)
                    } else if (image.payload.isNotEmpty()) {
                        out.add(image.copy(name = displayName))
                    }
                }
            }
            visit(this, "")
            return out
        }
    }

    fun isAbmpData(data: ByteArray): Boolean {
        // 36 bytes is the fixed header: a 16-byte magic, a 16-byte tag and a 4-byte abdata size.
        if (data.size < 36) return false
        val magic = String(data, 0, 6, Charsets.US_ASCII)
        return magic == "abmp10" || magic == "abmp11" || magic == "abmp12"
    }

    fun parse(data: ByteArray): AbmpContainer {
        require(isAbmpData(data)) { "Not a valid abmp10/11/12 container" }
        // The magic field is 16 NUL-padded bytes. The version comes from the digits after "abmp",
        // so "abmp12" gives 12, with 10 as the fallback.
        val magic = String(data, 0, 16, Charsets.US_ASCII).trimEnd('\u0000')
        val version = magic.removePrefix("abmp").toIntOrNull() ?: 10
        val abdataTag = String(data, 16, 16, Charsets.US_ASCII).trimEnd('\u0000')
        val abdataSize = readIntLE(data, 32)
        // Rejects negative sizes and keeps the copyOfRange below inside the buffer.
        require(abdataSize >= 0 && 36 + abdataSize <= data.size) { "Invalid abdata size $abdataSize in $magic" }
        val abdataBytes = data.copyOfRange(36, 36 + abdataSize)
        val decompressedAbdataBytes = if (QlieCompression.isCompressed(abdataBytes)) {
            // If decompression fails, the raw bytes are kept and parsing continues.
            runCatching { QlieCompression.decompress1PC(abdataBytes) }.getOrElse { abdataBytes }
        } else {
            abdataBytes
        }

        var pos = 36 + abdataSize
        val images = ArrayList<AbmpImageLayer>()
        // Each section starts with a 16-byte tag. Parsing stops at the first tag that is not
        // abimage10, or when fewer than 16 bytes remain; any trailing bytes are ignored.
        while (pos + 16 <= data.size) {
            val nextTag = String(data, pos, 16, Charsets.US_ASCII).trimEnd('\u0000')
            pos += 16
            if (nextTag != "abimage10" || pos >= data.size) break

            // A single unsigned count byte, so a section holds at most 255 frames.
            val frameCount = data[pos].toInt() and 0xff
            pos += 1
            frames@ for (idx in 0 until frameCount) {
                if (pos + 16 > data.size) break@frames
                val imgMagic = String(data, pos, 16, Charsets.US_ASCII).trimEnd('\u0000')
                // An unknown frame tag ends this section; the outer loop re-reads it as a section tag
                val subVersion = when (imgMagic) {
                    "abimgdat10" -> 10
                    "abimgdat11" -> 11
                    "abimgdat12" -> 12
                    "abimgdat13" -> 13
                    else -> break@frames
                }
                pos += 16

                // Fields accumulate by sub-version: 11 adds a filename, 12 adds the X/Y offsets,
                // and 13 adds one more int.
                val nameLen = readUInt16LE(data, pos); pos += 2
                val name = String(data, pos, nameLen, QlieCipher.SHIFT_JIS); pos += nameLen

                val filename = if (subVersion >= 11) {
                    val fnLen = readUInt16LE(data, pos); pos += 2
                    val fn = String(data, pos, fnLen, QlieCipher.SHIFT_JIS); pos += fnLen
                    fn
                } else {
                    ""
                }

                val imgType = data[pos].toInt() and 0xff; pos += 1

                var offsetX = 0
                var offsetY = 0
                if (subVersion >= 12) {
                    offsetX = readIntLE(data, pos)
                    offsetY = readIntLE(data, pos + 4)
                    pos += 8
                }

                var extra = 0
                if (subVersion >= 13) {
                    extra = readIntLE(data, pos)
                    pos += 4
                }

                val dataSize = readIntLE(data, pos); pos += 4
                // A negative or oversized size ends this section; the outer loop then reads a tag
                // at the current position.
                if (dataSize < 0 || pos + dataSize > data.size) break@frames
                val imgData = data.copyOfRange(pos, pos + dataSize)
                pos += dataSize

                // If a payload looks like abmp but fails to parse, it stays a plain payload with a
                // null nestedAbmp.
                val nestedAbmp = if (isAbmpData(imgData)) runCatching { parse(imgData) }.getOrNull() else null

                val extensionHint = when {
                    // A parsed nested container overrides the type byte.
                    nestedAbmp != null -> ".b"
                    imgType == 0 -> ".bmp"
                    imgType == 1 -> ".jpg"
                    imgType == 2 || imgType == 3 -> ".png"
                    imgType == 4 -> ".argb"
                    imgType == 5 -> ".b"
                    imgType == 6 -> ".ogv"
                    imgType == 7 -> ".mdl"
                    else -> ".bin"
                }

                // index counts within the section, so it restarts at 0 in each section, and layers
                // from different sections can share an index.
                images.add(
                    AbmpImageLayer(
                        index = idx,
                        subVersion = subVersion,
                        name = name,
                        filename = filename,
                        imageType = imgType,
                        extensionHint = extensionHint,
                        offsetX = offsetX,
                        offsetY = offsetY,
                        extra = extra,
                        payload = imgData,
                        nestedAbmp = nestedAbmp
                    )
                )
            }
        }

        // Both the stored and the decompressed abdata are returned, so callers can tell whether
        // decompression took place.
        return AbmpContainer(magic, version, abdataTag, abdataBytes, decompressedAbdataBytes, images)
    }
}
