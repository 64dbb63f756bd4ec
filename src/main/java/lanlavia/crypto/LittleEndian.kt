/*
 * Every function works least significant byte first from the offset, and each read masks bytes
 * with 0xFF so a negative Byte cannot spread its sign.
 */
package lanlavia.crypto

/** Little-endian reads and writes shared by the pack, cipher and image code. */
fun readIntLE(data: ByteArray, offset: Int): Int =
    (data[offset].toInt() and 0xFF) or
        ((data[offset + 1].toInt() and 0xFF) shl 8) or
        ((data[offset + 2].toInt() and 0xFF) shl 16) or
        ((data[offset + 3].toInt() and 0xFF) shl 24)

fun writeIntLE(data: ByteArray, offset: Int, value: Int) {
    data[offset] = value.toByte()
    data[offset + 1] = (value ushr 8).toByte()
    data[offset + 2] = (value ushr 16).toByte()
    data[offset + 3] = (value ushr 24).toByte()
}

/**
 * Always returns 0 to 65535, whereas readIntLE returns negative values when the top bit is set.
 */
fun readUInt16LE(data: ByteArray, offset: Int): Int =
    (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
