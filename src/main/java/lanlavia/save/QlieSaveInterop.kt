/*
 * Encodes and decodes save files. encode writes the magic and a body through DataOutputStream,
 * which writes big-endian ints, then enciphers the whole buffer with the key seed; decode
 * deciphers, checks the magic and hands the rest to the body reader. Each writer has a parse
 * counterpart that reads fields in exactly the same order, so both sides must change together.
 * Strings are UTF-8 with a 32-bit length, byte arrays use length -1 for null, and Properties are
 * stored as their text form after a presence flag.
 */
package lanlavia.save

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

import lanlavia.crypto.QlieBufferCipher

/**
 * Codec for the native save files SystemData.dat and SaveData%04d.svd.
 *
 * A file is a magic, then length-prefixed records, all enciphered with [QlieBufferCipher] keyed by
 * the game's code key. A file read with another key has a wrong magic and fails to parse.
 */
object QlieSaveInterop {
    private const val SYSTEM_MAGIC = "LNSYS001"
    private const val SAVE_MAGIC = "LNSVD001"

    /** A native variable: kind 1 is an integer flag, 2 a string, 3 an integer counter. */
    data class NativeVarRecord(
        val name: String,
        val kind: Int,
        val arrayIndex: Int,
        val intValue: Int,
        val strValue: String,
    )

    class NativeSystemData(
        val vars: Map<String, NativeVarRecord>,
        val seenCgs: List<String>,
        val readEntries: List<String>,
        val kotlinProps: Properties?,
    )

    class NativeSaveData(
        val headerCaption: String,
        val headerTimestamp: String,
        val detectedScriptPath: String?,
        val detectedDialogue: String?,
        val vars: Map<String, NativeVarRecord>,
        val thumbnailBytes: ByteArray?,
        val kotlinProps: Properties?,
    )

    /** The save folders that the game itself uses beside the game directory, where they exist. */
    fun resolveNativeSaveDirectories(gameDir: File): List<File> =
        listOf(File(gameDir, "save")).filter { it.isDirectory }

    /**
     * The slot is padded to four digits, e.g. 7 gives SaveData0007.svd; the match ignores case,
     * and a null listFiles (not a directory or an I/O error) gives null.
     */
    fun findNativeSlotFile(dir: File, slotNumber: Int): File? {
        val name = String.format("SaveData%04d.svd", slotNumber)
        return dir.listFiles()?.firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) }
    }

    fun writeSystemData(
        vars: List<NativeVarRecord>,
        seenCgs: Collection<String>,
        readEntries: List<String>,
        kotlinProps: Properties?,
        codeKeySeed: Int,
    ): ByteArray = encode(SYSTEM_MAGIC, codeKeySeed) {
        // parseSystemData reads these four sections in this order.
        writeVars(vars)
        writeStrings(seenCgs)
        writeStrings(readEntries)
        writeProps(kotlinProps)
    }

    /**
     * Arguments are evaluated left to right, so the first readStrings gets the seen CGs and the
     * second the read entries.
     */
    fun parseSystemData(bytes: ByteArray, codeKeySeed: Int): NativeSystemData = decode(bytes, SYSTEM_MAGIC, codeKeySeed) {
        NativeSystemData(readVars(), readStrings(), readStrings(), readProps())
    }

    fun writeSaveFile(
        meta: SaveSlotMetadata,
        thumbnailPngBytes: ByteArray?,
        kotlinProps: Properties?,
        codeKeySeed: Int,
    ): ByteArray = encode(SAVE_MAGIC, codeKeySeed) {
        // The in-game date fills the caption slot and the real timestamp the timestamp slot, as
        // parseSaveFile reads them.
        writeString(meta.inGameDate)
        writeString(meta.realTimestamp)
        writeString(meta.scriptPath)
        writeString(meta.dialoguePreview)
        // The script var carries the instruction pointer; route flags are integer vars.
        writeVars(listOf(NativeVarRecord("ScriptName", 2, 0, meta.instructionPointer, meta.scriptPath)) +
            meta.routeFlags.map { NativeVarRecord(it.key, 1, 0, it.value, "") })
        // A null thumbnail is written as length -1 and reads back as null.
        writeBytes(thumbnailPngBytes)
        writeProps(kotlinProps)
    }

    fun parseSaveFile(bytes: ByteArray, codeKeySeed: Int): NativeSaveData = decode(bytes, SAVE_MAGIC, codeKeySeed) {
        val caption = readString()
        val timestamp = readString()
        // Empty and whitespace-only script paths and dialogue both read back as null.
        val scriptPath = readString().takeIf { it.isNotBlank() }
        val dialogue = readString().takeIf { it.isNotBlank() }
        NativeSaveData(caption, timestamp, scriptPath, dialogue, readVars(), readBytes(), readProps())
    }

    private fun encode(magic: String, codeKeySeed: Int, body: DataOutputStream.() -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        // use closes the stream before toByteArray, so everything written is in the buffer.
        DataOutputStream(buffer).use {
            it.write(magic.toByteArray(Charsets.US_ASCII))
            it.body()
        }
        return QlieBufferCipher.encryptCopy(buffer.toByteArray(), keySeed = codeKeySeed)
    }

    private fun <T> decode(bytes: ByteArray, magic: String, codeKeySeed: Int, body: DataInputStream.() -> T): T {
        val plain = QlieBufferCipher.decryptCopy(bytes, keySeed = codeKeySeed)
        // A wrong key yields garbled plaintext that fails this comparison, which is why the
        // message names both causes.
        require(plain.size >= magic.length && String(plain, 0, magic.length, Charsets.US_ASCII) == magic) {
            "Not a native save file, or enciphered with another key"
        }
        // The stream starts just past the magic, so body readers see only records.
        return DataInputStream(ByteArrayInputStream(plain, magic.length, plain.size - magic.length)).use { it.body() }
    }

    private fun DataOutputStream.writeBytes(data: ByteArray?) {
        writeInt(data?.size ?: -1)
        data?.let { write(it) }
    }

    private fun DataInputStream.readBytes(): ByteArray? {
        val size = readInt()
        // A negative size means null; readFully throws EOFException if the data ends early.
        return if (size < 0) null else ByteArray(size).also { readFully(it) }
    }

    private fun DataOutputStream.writeString(s: String) = writeBytes(s.toByteArray(Charsets.UTF_8))

    /**
     * A null byte array reads as an empty string.
     */
    private fun DataInputStream.readString(): String = String(readBytes() ?: ByteArray(0), Charsets.UTF_8)

    private fun DataOutputStream.writeStrings(list: Collection<String>) {
        writeInt(list.size)
        list.forEach { writeString(it) }
    }

    private fun DataInputStream.readStrings(): List<String> = List(readInt()) { readString() }

    private fun DataOutputStream.writeVars(vars: List<NativeVarRecord>) {
        writeInt(vars.size)
        for (v in vars) {
            writeString(v.name)
            writeInt(v.kind)
            writeInt(v.arrayIndex)
            writeInt(v.intValue)
            writeString(v.strValue)
        }
    }

    /**
     * associateBy keeps the last record when a name repeats.
     */
    private fun DataInputStream.readVars(): Map<String, NativeVarRecord> =
        List(readInt()) { NativeVarRecord(readString(), readInt(), readInt(), readInt(), readString()) }.associateBy { it.name }

    private fun DataOutputStream.writeProps(props: Properties?) {
        writeBoolean(props != null)
        // Properties.store also writes a date comment line, so two encodings of the same props can
        // differ.
        if (props != null) writeString(StringWriter().also { props.store(it, null) }.toString())
    }

    private fun DataInputStream.readProps(): Properties? =
        if (readBoolean()) Properties().apply { load(StringReader(readString())) } else null
}
