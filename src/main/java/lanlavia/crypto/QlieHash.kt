package lanlavia.crypto

object QlieHash {
    fun hashMmx(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        // Trailing bytes past the last whole 8-byte block are ignored. An input under 8 bytes
        // hashes to 0.
        val nQwords = length ushr 3
        if (nQwords == 0) return 0

        var sum0 = 0
        var sum1 = 0
        var sum2 = 0
        var sum3 = 0
        var counter0 = 0
        var counter1 = 0
        var counter2 = 0
        var counter3 = 0
        var pos = offset

        repeat(nQwords) {
            val w0 =
                (data[pos].toInt() and 0xFF) or
                        ((data[pos + 1].toInt() and 0xFF) shl 8)
            val w1 =
                (data[pos + 2].toInt() and 0xFF) or
                        ((data[pos + 3].toInt() and 0xFF) shl 8)
            val w2 =
                (data[pos + 4].toInt() and 0xFF) or
                        ((data[pos + 5].toInt() and 0xFF) shl 8)
            val w3 =
                (data[pos + 6].toInt() and 0xFF) or
                        ((data[pos + 7].toInt() and 0xFF) shl 8)
            pos += 8

            // All four counters step the same way, so they are equal at every step: 0x0307 after
            // the first block and 0x060E after the second.
            counter0 = (counter0 + 0x0307) and 0xFFFF
            counter1 = (counter1 + 0x0307) and 0xFFFF
            counter2 = (counter2 + 0x0307) and 0xFFFF
            counter3 = (counter3 + 0x0307) and 0xFFFF

            // Each lane is a separate 16-bit sum. Carries never cross into the next lane.
            sum0 = (sum0 + (w0 xor counter0)) and 0xFFFF
            sum1 = (sum1 + (w1 xor counter1)) and 0xFFFF
            sum2 = (sum2 + (w2 xor counter2)) and 0xFFFF
            sum3 = (sum3 + (w3 xor counter3)) and 0xFFFF
        }

        val lo = sum0 or (sum1 shl 16)
        val hi = sum2 or (sum3 shl 16)
        return lo xor hi
    }
}
