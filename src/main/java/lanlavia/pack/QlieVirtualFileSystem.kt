/*
 * Builds one path index over the numbered data packs of a game directory, so callers can read any
 * archived file by path without knowing which pack holds it. The constructor loads key material,
 * finds the pack folder, opens each pack in ascending number order and records every entry. A
 * later pack's entry replaces an earlier one for the same normalized path. All lookups and reads
 * go through that index, and the readers stay open until close.
 */
package lanlavia.pack

import java.io.Closeable
import java.io.File

import lanlavia.crypto.QlieCipher
import lanlavia.crypto.QlieKeyExtractor

/**
 * Mounts every data*.pack in GameData and provides unified file lookup.
 *
 * Higher pack numbers override lower numbers when duplicate paths exist.
 */
class QlieVirtualFileSystem(
    val gameDir: File,
    /**
     * Controls which variant of data10.pack is mounted.
     * Defaults to [HonorificsMode.DEFAULT], which mounts data10.pack itself.
     */
    val honorificsMode: HonorificsMode = HonorificsMode.DEFAULT,
) : Closeable {

    val keyMaterial: QlieKeyExtractor.KeyMaterial = QlieKeyExtractor.loadFromGameDirectory(gameDir)
    val packs: List<QliePackReader>
    private val resolvedIndex: Map<String, Pair<QliePackReader, QliePackEntry>>

    init {
        val gameDataDir = when {
            File(gameDir, "GameData").isDirectory -> File(gameDir, "GameData")
            // Used when the packs sit directly in gameDir; if neither case holds, the GameData
            // path is kept and the require below fails.
            gameDir.listFiles()?.any { it.name.startsWith("data", true) && it.name.endsWith(".pack", true) } == true -> gameDir
            else -> File(gameDir, "GameData")
        }
        require(gameDataDir.isDirectory) { "Missing GameData directory at ${gameDataDir.absolutePath}" }

        val numberedPackRegex = Regex("^data(\\d+)\\.pack$", RegexOption.IGNORE_CASE)
        // Sorting by the parsed number puts data2 before data10. Names such as data10.pack_HON
        // fail the anchored regex and are never mounted on their own.
        val discovered = gameDataDir.listFiles()
            ?.mapNotNull { file ->
                numberedPackRegex.matchEntire(file.name)?.let { m ->
                    m.groupValues[1].toInt() to file
                }
            }
            ?.sortedBy { it.first }
            .orEmpty()

        val loadedPacks = mutableListOf<QliePackReader>()
        val index = linkedMapOf<String, Pair<QliePackReader, QliePackEntry>>()

        for ((num, baseFile) in discovered) {
            // Swap data10.pack for the honorific variant when a mode is active and that variant exists.
            val file = if (num == 10) {
                when (honorificsMode) {
                    // Only pack 10 is swapped; a missing variant file falls back quietly to
                    // data10.pack.
                    HonorificsMode.HON   -> File(gameDataDir, "data10.pack_HON").takeIf { it.exists() } ?: baseFile
                    HonorificsMode.NOHON -> File(gameDataDir, "data10.pack_NOHON").takeIf { it.exists() } ?: baseFile
                    HonorificsMode.DEFAULT -> baseFile
                }
            } else {
                baseFile
            }
            // A pack that fails to open closes the packs opened before it.
            val reader = runCatching { QliePackReader(file, keyMaterial) }
                .onFailure { loadedPacks.forEach { runCatching { it.close() } } }.getOrThrow()
            loadedPacks += reader
            for (entry in reader.entries) {
                // Overwriting gives the higher pack precedence. The key keeps the position where
                // it was first inserted.
                index[entry.normalizedPath] = reader to entry
            }
        }

        this.packs = loadedPacks
        this.resolvedIndex = index
    }

    /**
     * Counts distinct paths after overrides, not the sum of entries across packs.
     */
    fun totalMountedFiles(): Int = resolvedIndex.size

    fun listEntries(filterSubstring: String? = null): List<QliePackEntry> {
        // A null filter returns every indexed entry.
        val needle = filterSubstring?.let { QliePackReader.normalizeVfsPath(it) }
        return resolvedIndex.values.map { it.second }.filter { entry ->
            needle == null || entry.normalizedPath.contains(needle)
        }
    }

    fun exists(path: String): Boolean {
        return resolvedIndex.containsKey(QliePackReader.normalizeVfsPath(path))
    }

    fun resolveEntry(path: String): Pair<QliePackReader, QliePackEntry>? {
        val norm = QliePackReader.normalizeVfsPath(path)
        // The fallback matches a stored key that ends in a backslash followed by the path. For
        // example, "a.png" finds "img\a.png". When several keys match, the first one in index
        // order wins.
        return resolvedIndex[norm] ?: resolvedIndex.entries.firstOrNull { it.key.endsWith("\\$norm") }?.value
    }

    fun readBytes(path: String, verifyHash: Boolean = false): ByteArray {
        val (reader, entry) = resolveEntry(path) ?: throw IllegalArgumentException("VFS file not found: $path")
        return reader.readEntry(entry, verifyHash)
    }

    fun readTextShiftJis(path: String): String {
        val raw = readBytes(path)
        // Reads without hash verification.
        return String(raw, QlieCipher.SHIFT_JIS)
    }

    override fun close() {
        packs.forEach(QliePackReader::close)
    }
}
