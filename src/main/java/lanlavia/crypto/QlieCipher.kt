package lanlavia.crypto

import java.nio.charset.Charset

object QlieCipher {
    val SHIFT_JIS: Charset = Charset.forName("MS932")
    const val EXPECTED_HEADER_SIGNATURE = "8hr48uky,8ugi8ewra4g8d5vbf5hb5s6"

    fun decryptHeaderSignature(encSig: ByteArray, packKey: Int): String {
        require(encSig.size >= 32) { "Header signature must be at least 32 bytes" }
        // This is the cryptInPlace stream with the length fixed at 32. Only the first 32 bytes of
        // encSig are read.
        val mm5Seed = (32 + packKey) xor 0xFEC9753E.toInt()
        var mm7Lo = 0xA73C5F9D.toInt()
        var mm7Hi = 0xA73C5F9D.toInt()
        var mm6Lo = 0xCE24F523.toInt()
        var mm6Hi = 0xCE24F523.toInt()
        var mm5Lo = mm5Seed
        var mm5Hi = mm5Seed
        val out = ByteArray(32)

        for (i in 0 until 4) {
            val c0 = readIntLE(encSig, i * 8)
            val c1 = readIntLE(encSig, i * 8 + 4)

            mm7Lo += mm6Lo
            mm7Lo = mm7Lo xor mm5Lo
            mm7Hi += mm6Hi
            mm7Hi = mm7Hi xor mm5Hi

            val p0 = c0 xor mm7Lo
            val p1 = c1 xor mm7Hi
            mm5Lo = p0
            mm5Hi = p1
            writeIntLE(out, i * 8, p0)
            writeIntLE(out, i * 8 + 4, p1)
        }

        return String(out, Charsets.US_ASCII)
    }

    fun decryptFileName(rawNameBytes: ByteArray, version: Int, packKey: Int): String {
        // Versions below 3 ignore packKey and use the fixed 0xC4.
        val effectiveKey = if (version >= 3) packKey else 0xC4
        val len = rawNameBytes.size
        val k = ((len + (effectiveKey xor 0x3E)) and 0xFF)
        val decrypted = ByteArray(len)
        // The index is 1-based. With 5 bytes and key 0xC4: k = (5 + 0xFA) and 0xFF = 0xFF, and
        // byte 1 gets mask ((1 xor 0xFF) + 1) and 0xFF = 0xFF.
        for (i in 1..len) {
            val mask = ((i xor k) + i) and 0xFF
            decrypted[i - 1] = ((rawNameBytes[i - 1].toInt() and 0xFF) xor mask).toByte()
        }
        return String(decrypted, SHIFT_JIS)
    }

    fun decryptEntryMode4(
        cipherData: ByteArray,
        decryptedNameBytes: ByteArray,
        packKey: Int,
        fkeyBytes: ByteArray,
        iconBytes: ByteArray,
    ): ByteArray {
        val sz = cipherData.size

        var edx = 0x85F532
        var ebx = 0x33F641
        for (i in decryptedNameBytes.indices) {
            val b = decryptedNameBytes[i].toInt() and 0xFF
            // The weight is the index masked to 8 bits, so it wraps every 256 name bytes.
            edx += b * (i and 0xFF)
            ebx = ebx xor edx
        }

        var eax = sz xor 0x8F32DC xor edx
        eax += edx
        eax += sz
        eax += (sz and 0x00FF_FFFF) * 7
        eax = eax xor packKey
        ebx += eax

        // Masking to 24 bits keeps seed * 9 below 2^31.
        var seed = ebx and 0x00FF_FFFF
        seed *= 9
        seed = seed xor 0x453A

        val mt = QlieMersenneTwister(seed, fkeyBytes, iconBytes)
        val tbl = IntArray(41)
        // All 41 words must be drawn, even though only entries 0..31 are read. This keeps the
        // following draws for mm7 and tIdx at the right point in the stream.
        for (i in 0 until 41) tbl[i] = mt.nextU32()

        var mm7Lo = mt.nextU32()
        var mm7Hi = mt.nextU32()
        val nQwords = sz ushr 3
        val out = cipherData.copyOf()
        // Bytes past the last whole 8-byte block, or an input under 8 bytes, come back unchanged.
        if (nQwords == 0) return out

        // The start index is even and in 0..30. Adding 2 and masking with 0x1F keeps it even, so
        // tIdx + 1 never passes 31.
        var tIdx = (mt.nextU32() and 0x0F) * 2
        var pos = 0

        repeat(nQwords) {
            val c0 = readIntLE(out, pos)
            val c1 = readIntLE(out, pos + 4)

            val mm6Lo = tbl[tIdx]
            val mm6Hi = tbl[tIdx + 1]
            mm7Lo = (mm7Lo xor mm6Lo) + mm6Lo
            mm7Hi = (mm7Hi xor mm6Hi) + mm6Hi

            val p0 = c0 xor mm7Lo
            val p1 = c1 xor mm7Hi
            writeIntLE(out, pos, p0)
            writeIntLE(out, pos + 4, p1)
            pos += 8

            // The next key depends on the decrypted block, so blocks must be decrypted in order.
            val addb0 = paddb32(mm7Lo, p0)
            val addb1 = paddb32(mm7Hi, p1)
            val xor0 = addb0 xor p0
            val xor1 = addb1 xor p1
            val shl0 = xor0 shl 1
            val shl1 = xor1 shl 1
            mm7Lo = paddw32(shl0, p0)
            mm7Hi = paddw32(shl1, p1)

            tIdx = (tIdx + 2) and 0x1F
        }

        return out
    }

    // Per-byte addition without carries between bytes (MMX PADDB on 32 bits).
    private fun paddb32(a: Int, b: Int): Int {
        val b0 = ((a and 0xFF) + (b and 0xFF)) and 0xFF
        val b1 = (((a ushr 8) and 0xFF) + ((b ushr 8) and 0xFF)) and 0xFF
        val b2 = (((a ushr 16) and 0xFF) + ((b ushr 16) and 0xFF)) and 0xFF
        val b3 = (((a ushr 24) and 0xFF) + ((b ushr 24) and 0xFF)) and 0xFF
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    // Per-word addition without carries between words (MMX PADDW on 32 bits).
    private fun paddw32(a: Int, b: Int): Int {
        val w0 = ((a and 0xFFFF) + (b and 0xFFFF)) and 0xFFFF
        val w1 = (((a ushr 16) and 0xFFFF) + ((b ushr 16) and 0xFFFF)) and 0xFFFF
        return w0 or (w1 shl 16)
    }
}
