package lanlavia.crypto

import java.io.File

object QlieKeyExtractor {
    data class KeyMaterial(
        val fkeyBytes: ByteArray,
        val iconBytes: ByteArray,
    )

    const val PORTABLE_KEY_FILENAME = "lanlavia.keys"

    fun loadFromGameDirectory(gameDir: File): KeyMaterial {
        // The search order is GameData, then gameDir, then the same two places under the parent
        // folder. If there is no parent, gameDir is searched again.
        val portableKeyFile = File(gameDir, "GameData/$PORTABLE_KEY_FILENAME").takeIf { it.exists() }
            ?: File(gameDir, PORTABLE_KEY_FILENAME).takeIf { it.exists() }
            ?: File(gameDir.parentFile ?: gameDir, "GameData/$PORTABLE_KEY_FILENAME").takeIf { it.exists() }
            ?: File(gameDir.parentFile ?: gameDir, PORTABLE_KEY_FILENAME).takeIf { it.exists() }

        // A key file shorter than 512 bytes is ignored without error, and the .fkey and exe are
        // used instead. Bytes 0..255 are fkey and bytes 256..511 are icon data.
        if (portableKeyFile != null && portableKeyFile.length() >= 512L) {
            val portableKeys = portableKeyFile.readBytes()
            return KeyMaterial(
                fkeyBytes = portableKeys.copyOfRange(0, 256),
                iconBytes = portableKeys.copyOfRange(256, 512),
            )
        }

        // Both spellings are tried for case-sensitive file systems. If neither exists, the error
        // names the capitalized path.
        val fkeyFile = File(gameDir, "DLL/key.fkey").takeIf { it.exists() }
            ?: File(gameDir, "DLL/Key.fkey")
        require(fkeyFile.exists()) {
            "Missing key.fkey at ${fkeyFile.absolutePath} " +
                "(and no $PORTABLE_KEY_FILENAME found)"
        }
        val fkeyBytes = fkeyFile.readBytes()

        val exeFile = File(gameDir, "LANLAVIA_ROMANZE.exe")
        require(exeFile.exists()) { "Missing LANLAVIA_ROMANZE.exe at ${exeFile.absolutePath}" }

        return KeyMaterial(
            fkeyBytes = fkeyBytes,
            iconBytes = extractIconKeyFromExe(exeFile),
        )
    }

    fun exportPortableKeyFile(
        gameDir: File,
        targetFile: File = File(gameDir, "GameData/$PORTABLE_KEY_FILENAME"),
    ): File {
        val materials = loadFromGameDirectory(gameDir)
        val payload = ByteArray(512)
        // Each part is cut or zero-padded to exactly 256 bytes. An icon payload longer than 0x100
        // loses its tail in the exported file.
        System.arraycopy(materials.fkeyBytes, 0, payload, 0, minOf(materials.fkeyBytes.size, 256))
        System.arraycopy(materials.iconBytes, 0, payload, 256, minOf(materials.iconBytes.size, 256))
        targetFile.parentFile?.mkdirs()
        targetFile.writeBytes(payload)
        return targetFile
    }

    fun extractIconKeyFromExe(exeFile: File): ByteArray {
        val exeBytes = exeFile.readBytes()

        // The leading 0x0C is the length of the 12-character name that follows.
        val iconKeyMarker = "\u000CIconKeyImage".toByteArray(Charsets.US_ASCII)
        val iconKeyOffset = indexOfBytes(exeBytes, iconKeyMarker, 0)
        require(iconKeyOffset >= 0) { "Could not find IconKeyImage DFM property in ${exeFile.name}" }

        val pictureMarker = "\u000CPicture.Data\n".toByteArray(Charsets.US_ASCII)
        // The search starts at IconKeyImage, so an earlier Picture.Data in another component is
        // skipped.
        val pictureOffset = indexOfBytes(exeBytes, pictureMarker, iconKeyOffset)
        require(pictureOffset >= 0) { "Could not find Picture.Data property after IconKeyImage in ${exeFile.name}" }

        val lengthOffset = pictureOffset + pictureMarker.size
        val blobLength = readIntLE(exeBytes, lengthOffset)
        val classNameLength = exeBytes[lengthOffset + 4].toInt() and 0xFF
        val payloadOffset = lengthOffset + 5 + classNameLength
        // The stored length counts the class-name length byte and the class name as well. For
        // example, length 0x10B with a 10-byte class name gives a 0x100-byte payload.
        val payloadLength = blobLength - 1 - classNameLength
        require(payloadLength >= 0x100 && payloadOffset + payloadLength <= exeBytes.size) {
            "Invalid IconKeyImage payload bounds: offset=$payloadOffset, length=$payloadLength"
        }

        return exeBytes.copyOfRange(payloadOffset, payloadOffset + payloadLength)
    }

    private fun indexOfBytes(haystack: ByteArray, needle: ByteArray, startIndex: Int): Int {
        // An empty needle, or a start too close to the end, gives -1.
        if (needle.isEmpty() || haystack.size - startIndex < needle.size) return -1
        val lastStart = haystack.size - needle.size
        for (i in startIndex..lastStart) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }
}
