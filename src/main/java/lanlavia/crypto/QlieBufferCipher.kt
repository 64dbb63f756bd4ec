package lanlavia.crypto

object QlieBufferCipher {
    const val DEFAULT_CODE_KEY: Int = 0x00B5A346

    /**
     * Hex is tried first, so an all-digit string such as "10" is read as 0x10. A hex value above
     * 7FFFFFFF does not fit an Int and falls back to the default key.
     */
    fun parseCodeKey(codeKeyString: String?): Int {
        val s = codeKeyString?.trim()?.removePrefix("$")?.removePrefix("0x")?.removePrefix("0X")
            ?: return DEFAULT_CODE_KEY
        if (s.isEmpty()) return DEFAULT_CODE_KEY
        return s.toIntOrNull(16) ?: s.toIntOrNull() ?: DEFAULT_CODE_KEY
    }

    fun cryptInPlace(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size - offset,
        keySeed: Int = DEFAULT_CODE_KEY,
        encrypt: Boolean = false,
    ) {
        // Bad bounds or fewer than 8 bytes leave the buffer unchanged. Only whole 8-byte blocks
        // are processed: length 20 changes bytes 0..15, and the last 4 bytes are left as they are.
        if (length < 8 || offset < 0 || offset + length > data.size) return
        val nQwords = length ushr 3
        // The length is part of the key, so both directions must pass the same length.
        var mm5Lo = (length + keySeed) xor 0xFEC9753E.toInt()
        var mm5Hi = mm5Lo
        var mm6Lo = 0xCE24F523.toInt()
        var mm6Hi = 0xCE24F523.toInt()
        var mm7Lo = 0xA73C5F9D.toInt()
        var mm7Hi = 0xA73C5F9D.toInt()
        var pos = offset

        repeat(nQwords) {
            mm7Lo += mm6Lo
            mm7Lo = mm7Lo xor mm5Lo
            mm7Hi += mm6Hi
            mm7Hi = mm7Hi xor mm5Hi

            val inLo = readIntLE(data, pos)
            val inHi = readIntLE(data, pos + 4)
            // The feedback is the plaintext block in both directions. That keeps encrypt and
            // decrypt in step, so blocks must be processed in order.
            if (encrypt) {
                mm5Lo = inLo
                mm5Hi = inHi
                writeIntLE(data, pos, inLo xor mm7Lo)
                writeIntLE(data, pos + 4, inHi xor mm7Hi)
            } else {
                mm5Lo = inLo xor mm7Lo
                mm5Hi = inHi xor mm7Hi
                writeIntLE(data, pos, mm5Lo)
                writeIntLE(data, pos + 4, mm5Hi)
            }
            pos += 8
        }
    }

    fun decryptCopy(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size - offset,
        keySeed: Int = DEFAULT_CODE_KEY,
    ): ByteArray {
        // Unlike cryptInPlace, out-of-range bounds throw here.
        val out = data.copyOfRange(offset, offset + length)
        cryptInPlace(out, 0, out.size, keySeed, encrypt = false)
        return out
    }

    fun encryptCopy(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size - offset,
        keySeed: Int = DEFAULT_CODE_KEY,
    ): ByteArray {
        val out = data.copyOfRange(offset, offset + length)
        cryptInPlace(out, 0, out.size, keySeed, encrypt = true)
        return out
    }
}
