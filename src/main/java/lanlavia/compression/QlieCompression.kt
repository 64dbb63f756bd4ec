/*
 * Unpacks 1PC byte-pair data. After the header check, each block first rebuilds a 256-entry pair
 * table, then expands every packed byte by pushing pair halves on a stack until only literal bytes
 * remain, which are written out in order. The table is reset at the start of every block, so
 * blocks share no pairs. Only the flag bit that picks 16- or 32-bit block lengths, and the size
 * hint, apply to all blocks.
 */
package lanlavia.compression

import java.io.ByteArrayOutputStream
import lanlavia.crypto.readIntLE
import lanlavia.crypto.readUInt16LE

/**
 * The 1PC byte-pair format: a 12-byte header (magic, flags, unpacked size), then blocks of a pair
 * table, a length and that many packed bytes.
 */
object QlieCompression {
    const val MAGIC_1PC = 0xFF435031.toInt()

    /**
     * Short input returns false instead of throwing, since the magic is read only once 12 bytes
     * exist.
     */
    fun isCompressed(data: ByteArray): Boolean = data.size >= 12 && readIntLE(data, 0) == MAGIC_1PC

    fun decompress1PC(data: ByteArray): ByteArray {
        require(isCompressed(data)) { "Not 1PC data" }
        val wordLengths = (readIntLE(data, 4) and 1) != 0
        val unpackedSize = readIntLE(data, 8)
        // The unpacked size only presizes the buffer; a negative value becomes 0, and the result's
        // length is never compared with it.
        val out = ByteArrayOutputStream(maxOf(unpackedSize, 0))
        val left = IntArray(256)
        val right = IntArray(256)
        val stack = IntArray(256)
        var pos = 12
        while (pos < data.size) {
            // Each block starts with every code literal (left[c] == c); only entries read below
            // become pairs.
            for (c in 0 until 256) left[c] = c
            var c = 0
            while (c < 256) {
                var n = data[pos++].toInt() and 0xFF
                // A count above 127 skips n - 127 codes, leaving them literal, then reads one
                // entry; for example 130 skips 3 codes. A count of 127 or less reads n + 1
                // consecutive entries.
                if (n > 127) {
                    c += n - 127
                    n = 0
                }
                // A skip landing exactly on 256 ends the table without reading an entry.
                if (c == 256) break
                repeat(n + 1) {
                    left[c] = data[pos++].toInt() and 0xFF
                    // An entry equal to its own code stays literal and has no right byte.
                    if (left[c] != c) right[c] = data[pos++].toInt() and 0xFF
                    c += 1
                }
            }
            val blockLength = if (wordLengths) readUInt16LE(data, pos) else readIntLE(data, pos)
            pos += if (wordLengths) 2 else 4
            val end = pos + blockLength
            require(blockLength >= 0 && end <= data.size) { "1PC block runs past the end of the data" }
            while (pos < end) {
                var depth = 0
                stack[depth++] = data[pos++].toInt() and 0xFF
                while (depth > 0) {
                    val b = stack[--depth]
                    // Right is pushed before left so left pops first and pairs expand in order; if
                    // code 200 maps to 'a','b', byte 200 writes "ab".
                    if (left[b] == b) {
                        out.write(b)
                    } else {
                        stack[depth++] = right[b]
                        stack[depth++] = left[b]
                    }
                }
            }
        }
        return out.toByteArray()
    }
}
