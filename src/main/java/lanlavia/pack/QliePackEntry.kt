/*
 * Immutable record of one pack entry: path forms, raw name bytes, offset, sizes, compression and
 * encryption mode.
 */
package lanlavia.pack

/**
 * Generated equals and hashCode compare rawDecryptedNameBytes by array reference, not contents.
 */
data class QliePackEntry(
    val packName: String,
    val index: Int,
    val path: String,
    val normalizedPath: String,
    val rawDecryptedNameBytes: ByteArray,
    val offset: Long,
    val storedSize: Int,
    val decompressedSize: Int,
    val isCompressed: Boolean,
    val encryptionMode: Int,
    val hash: Int,
)
