package lanlavia

import java.io.ByteArrayOutputStream
import java.io.File
import lanlavia.crypto.QlieBufferCipher
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.QlieHash
import lanlavia.crypto.QlieKeyExtractor

/** One file to store in a test pack: its path, its plain bytes, its cipher mode and 1PC packing. */
class PackFile(val path: String, val data: ByteArray, val mode: Int = 0, val compressed: Boolean = false)

/** Builds test game directories: packs, key files and a stand-in executable. No real game data. */
object TestGame {
    val fkey = ByteArray(256) { (it * 7 + 3).toByte() }
    val icon = ByteArray(256) { (it * 13 + 5).toByte() }
    val keys = QlieKeyExtractor.KeyMaterial(fkey, icon)

    fun sjis(text: String): ByteArray = text.toByteArray(QlieCipher.SHIFT_JIS)

    /** Writes DLL/key.fkey and an executable that holds only the IconKeyImage property. */
    fun writeKeyFiles(gameDir: File) {
        File(gameDir, "DLL").mkdirs()
        File(gameDir, "DLL/key.fkey").writeBytes(fkey)
        val className = "TPngImage".toByteArray(Charsets.US_ASCII)
        val exe = ByteArrayOutputStream()
        exe.write(ByteArray(64) { 0x4D })
        exe.write("\u000CIconKeyImage".toByteArray(Charsets.US_ASCII))
        exe.write(ByteArray(9))
        exe.write("\u000CPicture.Data\n".toByteArray(Charsets.US_ASCII))
        exe.write(le32(1 + className.size + icon.size))
        exe.write(className.size)
        exe.write(className)
        exe.write(icon)
        exe.write(ByteArray(16))
        File(gameDir, "LANLAVIA_ROMANZE.exe").writeBytes(exe.toByteArray())
    }

    /** A 1PC stream of one block whose only pair, byte 0xFF, stands for "ab". */
    fun onePc(plain: ByteArray): ByteArray {
        val packed = String(plain, Charsets.ISO_8859_1).replace("ab", "\u00FF").toByteArray(Charsets.ISO_8859_1)
        val out = ByteArrayOutputStream()
        out.write(le32(0xFF435031.toInt()))
        out.write(le32(0))
        out.write(le32(plain.size))
        out.write(byteArrayOf(0xFF.toByte(), 0x80.toByte(), 0xFD.toByte(), 'a'.code.toByte(), 'b'.code.toByte()))
        out.write(le32(packed.size))
        out.write(packed)
        return out.toByteArray()
    }

    /** Writes a pack with the layout that QliePackReader reads. */
    fun writePack(file: File, files: List<PackFile>, version: Int = 3, tamperSignature: Boolean = false) {
        val keyData = ByteArray(0x400) { (it * 31 + version).toByte() }
        val packKey = if (version >= 3) QlieHash.hashMmx(keyData, 0, 0x100) and 0x0FFFFFFF else 0
        val out = ByteArrayOutputStream()
        val index = ByteArrayOutputStream()
        for (f in files) {
            val nameBytes = sjis(f.path)
            val plain = if (f.compressed) onePc(f.data) else f.data
            val stored = when (f.mode) {
                0 -> plain
                1 -> QlieBufferCipher.encryptCopy(plain, keySeed = packKey)
                else -> encryptMode4(plain, nameBytes, packKey)
            }
            index.write(le16(nameBytes.size))
            val effectiveKey = if (version >= 3) packKey else 0xC4
            val k = (nameBytes.size + (effectiveKey xor 0x3E)) and 0xFF
            index.write(ByteArray(nameBytes.size) { i -> (nameBytes[i].toInt() xor ((((i + 1) xor k) + i + 1) and 0xFF)).toByte() })
            index.write(le32(out.size()))
            index.write(le32(0))
            index.write(le32(stored.size))
            index.write(le32(f.data.size))
            index.write(le32(if (f.compressed) 1 else 0))
            index.write(le32(f.mode))
            index.write(le32(QlieHash.hashMmx(plain)))
            out.write(stored)
        }
        val indexOffset = out.size()
        out.write(index.toByteArray())
        if (version >= 3) {
            val signature = QlieBufferCipher.encryptCopy(sjis(QlieCipher.EXPECTED_HEADER_SIGNATURE), keySeed = packKey)
            if (tamperSignature) signature[3] = (signature[3] + 1).toByte()
            out.write(signature)
            out.write(le32(0x400))
            out.write(keyData)
        }
        out.write("FilePackVer$version.${if (version == 3) 1 else 0}".toByteArray(Charsets.US_ASCII).copyOf(16))
        out.write(le32(files.size))
        out.write(le32(indexOffset))
        out.write(le32(0))
        file.parentFile.mkdirs()
        file.writeBytes(out.toByteArray())
    }

    /** Mode 4's keystream follows the plaintext, so each block is found by deciphering the blocks before it. */
    private fun encryptMode4(plain: ByteArray, nameBytes: ByteArray, packKey: Int): ByteArray {
        val cipher = plain.copyOf()
        for (block in 0 until plain.size / 8) {
            val probe = cipher.copyOf()
            for (i in block * 8 until block * 8 + 8) probe[i] = 0
            val stream = QlieCipher.decryptEntryMode4(probe, nameBytes, packKey, fkey, icon)
            for (i in block * 8 until block * 8 + 8) cipher[i] = (plain[i].toInt() xor stream[i].toInt()).toByte()
        }
        return cipher
    }

    fun le16(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte())
    fun le32(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())
}
