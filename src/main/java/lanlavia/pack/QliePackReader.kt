/*
 * Opens a pack and keeps its file handle open until close. The constructor reads the footer at the
 * file's end and, for version 3 and up, derives the pack key from the key block before it. It then
 * decrypts the index into entries. readEntry reads one entry's stored bytes, deciphers them
 * according to the entry's mode using the pack key and the key material, optionally checks the
 * hash, and unpacks 1PC data last. readAt locks the file across seek and read, so concurrent reads
 * do not interleave.
 */
package lanlavia.pack

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

import lanlavia.compression.QlieCompression
import lanlavia.crypto.QlieBufferCipher
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.QlieHash
import lanlavia.crypto.QlieKeyExtractor
import lanlavia.crypto.readIntLE
import lanlavia.crypto.readUInt16LE

/**
 * Reads one data*.pack: the 28-byte footer, the version 3 key block, the file index and the
 * entries' data.
 */
class QliePackReader(
    val file: File,
    private val keyMaterial: QlieKeyExtractor.KeyMaterial,
) : Closeable {

    private val raf = RandomAccessFile(file, "r")
    val headerInfo: QliePackHeaderInfo
    val entries: List<QliePackEntry>

    init {
        try {
            val length = raf.length()
            require(length >= FOOTER_SIZE) { "Pack too small: ${file.name}" }
            val footer = readAt(length - FOOTER_SIZE, FOOTER_SIZE)
            val magic = String(footer, 0, 16, Charsets.US_ASCII).trimEnd('\u0000')
            // "FilePackVer3.1" gives version 3; a non-numeric major part gives null, and the
            // require below then fails.
            val version = magic.removePrefix("FilePackVer").substringBefore('.').toIntOrNull()
            require(magic.startsWith("FilePackVer") && version != null) { "Unknown pack magic '$magic' in ${file.name}" }
            val fileCount = readIntLE(footer, 16)
            // The index offset is 64-bit, so packs beyond 2 GiB can be addressed.
            val indexOffset = readLongLE(footer, 20)

            var packKey = 0
            var decryptedSignature: String? = null
            var indexEnd = length - FOOTER_SIZE
            // The key block sits directly before the footer, so the index ends where it begins;
            // below version 3 the pack key stays 0 and there is no signature.
            if (version >= 3) {
                indexEnd -= KEY_BLOCK_SIZE
                val keyBlock = readAt(indexEnd, KEY_BLOCK_SIZE)
                // The hash covers 0x100 bytes after the 32-byte signature and the 4-byte length,
                // and its top four bits are cleared.
                packKey = QlieHash.hashMmx(keyBlock, 36, 0x100) and 0x0FFFFFFF
                decryptedSignature = QlieCipher.decryptHeaderSignature(keyBlock, packKey)
            }

            // The index must span less than 2 GiB, because its length is narrowed to Int.
            val index = readAt(indexOffset, (indexEnd - indexOffset).toInt())
            var pos = 0
            // Each record is a u16 name length, the enciphered name, then 28 bytes: 8-byte offset,
            // stored size, unpacked size, compressed flag, mode and hash.
            entries = List(fileCount) { i ->
                val nameLength = readUInt16LE(index, pos)
                pos += 2
                val path = QlieCipher.decryptFileName(index.copyOfRange(pos, pos + nameLength), version, packKey)
                pos += nameLength
                // The raw name bytes are re-encoded in Shift_JIS from the decrypted name, because
                // mode 4 keys on them.
                QliePackEntry(
                    packName = file.name,
                    index = i,
                    path = path,
                    normalizedPath = normalizeVfsPath(path),
                    rawDecryptedNameBytes = path.toByteArray(QlieCipher.SHIFT_JIS),
                    offset = readLongLE(index, pos),
                    storedSize = readIntLE(index, pos + 8),
                    decompressedSize = readIntLE(index, pos + 12),
                    isCompressed = readIntLE(index, pos + 16) != 0,
                    encryptionMode = readIntLE(index, pos + 20),
                    hash = readIntLE(index, pos + 24),
                ).also { pos += 28 }
            }
            // Below version 3 the signature is null, so signatureValid is false there.
            headerInfo = QliePackHeaderInfo(
                packName = file.name,
                magic = magic,
                version = version,
                fileCount = fileCount,
                indexOffset = indexOffset,
                packKey = packKey,
                decryptedSignature = decryptedSignature,
                signatureValid = decryptedSignature == QlieCipher.EXPECTED_HEADER_SIGNATURE,
            )
        } catch (e: Exception) {
            // Construction failed, so no reader exists for the caller to close; the handle is
            // closed here.
            raf.close()
            throw e
        }
    }

    fun readEntry(entry: QliePackEntry, verifyHash: Boolean = false): ByteArray {
        val stored = readAt(entry.offset, entry.storedSize)
        val data = when (entry.encryptionMode) {
            0 -> stored
            // Mode 1 deciphers the freshly read buffer in place.
            1 -> stored.also { QlieBufferCipher.cryptInPlace(it, keySeed = headerInfo.packKey) }
            4 -> QlieCipher.decryptEntryMode4(
                stored, entry.rawDecryptedNameBytes, headerInfo.packKey,
                keyMaterial.fkeyBytes, keyMaterial.iconBytes,
            )
            else -> error("Unsupported encryption mode ${entry.encryptionMode} for ${entry.path}")
        }
        // The hash is taken after deciphering but before 1PC unpacking.
        if (verifyHash) {
            val actual = QlieHash.hashMmx(data)
            check(actual == entry.hash) {
                "Hash mismatch for ${entry.path}: expected 0x%08x, got 0x%08x".format(entry.hash, actual)
            }
        }
        return if (entry.isCompressed) QlieCompression.decompress1PC(data) else data
    }

    private fun readAt(offset: Long, size: Int): ByteArray {
        val buffer = ByteArray(size)
        synchronized(raf) {
            raf.seek(offset)
            raf.readFully(buffer)
        }
        return buffer
    }

    override fun close() {
        raf.close()
    }

    companion object {
        private const val FOOTER_SIZE = 28
        // Signature, u32 0x400 and the key data: with the footer, the last 0x440 bytes of the file.
        private const val KEY_BLOCK_SIZE = 32 + 4 + 0x400

        private fun readLongLE(data: ByteArray, offset: Int): Long =
            (readIntLE(data, offset).toLong() and 0xFFFFFFFFL) or (readIntLE(data, offset + 4).toLong() shl 32)

        /** '/' becomes '\', a leading '\' is dropped, and the result is lower case. */
        fun normalizeVfsPath(path: String): String =
            path.replace('/', '\\').removePrefix("\\").lowercase()
    }
}
