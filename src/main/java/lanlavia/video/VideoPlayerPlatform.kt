package lanlavia.video

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable
import lanlavia.pack.QlieVirtualFileSystem
import java.io.File

/**
 * Platform-agnostic video playback contract.
 *
 * Implementations either render the video themselves as an external overlay, or
 * provide each frame as a LibGDX [Texture] via [updateTexture] for the caller to composite.
 */
interface VideoPlayerPlatform : Disposable {
    /**
     * Start playing the named movie file. Implementations resolve the file under the
     * active game's directory or VFS.
     * Returns true if playback started; false if the file is unavailable or the
     * platform cannot play it.
     */
    fun startMovie(movieNameOrPath: String, onComplete: () -> Unit = {}): Boolean

    /**
     * Update the video frame texture. Returns the current frame as a LibGDX [Texture],
     * or null when no video is playing or the platform uses an external overlay instead.
     */
    fun updateTexture(): Texture? = null

    /**
     * Stop any currently playing video, release resources. Safe to call when idle.
     */
    fun stop()

    /** True while a movie is actively playing. */
    val isPlaying: Boolean

    /** Name of the movie currently playing, or null. */
    val activeMovieName: String?
        get() = null

    /**
     * If [true] the video is already rendered by an external platform overlay.
     * If [false], the caller must composite the video frame from [updateTexture]
     * onto its own draw surface.
     */
    val isExternalOverlay: Boolean
        get() = false

    /**
     * No-op by default. Implementations that hold processes or textures override this.
     */
    override fun dispose() {}

    companion object {
        /**
         * Resolve a movie file name / path. Looks in [extraSearchDirs], then under
         * `GameData/movie/`, `movie/` and the game root, and finally in the VFS, whose
         * entry is extracted to a temp file. Returns the on-disk [File] of the movie.
         */
        fun resolveMovieFile(
            vfs: QlieVirtualFileSystem,
            movieNameOrPath: String,
            extraSearchDirs: List<File> = emptyList()
        ): File? {
            // Both separators are stripped: "movie\\op.ogv" gives "op.ogv" and the stem "op". A
            // name with no dot keeps the whole string as its stem. The extension given is ignored.
            val cleanName = movieNameOrPath.substringAfterLast('\\').substringAfterLast('/')
            val nameStem = cleanName.substringBeforeLast('.')
            // This order is the preference within each directory: .mp4, then .webm, then .ogv.
            val candidateExtensions = listOf(".mp4", ".webm", ".ogv")

            // Try explicit search directories first.
            for (dir in extraSearchDirs) {
                if (!dir.isDirectory) continue
                for (ext in candidateExtensions) {
                    val candidate = File(dir, nameStem + ext)
                    // Zero-length files are skipped so an empty placeholder never wins.
                    if (candidate.exists() && candidate.length() > 0L) return candidate
                    // Case-insensitive fallback.
                    val match = dir.listFiles()?.firstOrNull {
                        it.name.equals("$nameStem$ext", ignoreCase = true)
                    }
                    if (match != null && match.length() > 0L) return match
                }
            }
            // Directories are tried in this order. The first non-empty match returns.
            val movieDirs = listOf(
                File(vfs.gameDir, "GameData/movie"),
                File(vfs.gameDir, "movie"),
                vfs.gameDir
            )
            for (dir in movieDirs) {
                if (!dir.isDirectory) continue
                for (ext in candidateExtensions) {
                    val candidate = File(dir, nameStem + ext)
                    if (candidate.exists() && candidate.length() > 0L) return candidate
                    val match = dir.listFiles()?.firstOrNull {
                        it.name.equals("$nameStem$ext", ignoreCase = true)
                    }
                    if (match != null && match.length() > 0L) return match
                }
            }
            // Bare filename in the game dir.
            for (ext in candidateExtensions) {
                val direct = File(vfs.gameDir, nameStem + ext)
                if (direct.exists() && direct.length() > 0L) return direct
            }
            // Last resort: look through the VFS for the movie, extract it to a
            // temp file, and play from there.
            val vfsEntry = vfs.resolveEntry(movieNameOrPath)
                ?: vfs.listEntries(".ogv").firstOrNull { it.normalizedPath.endsWith(cleanName.lowercase()) }?.let { vfs.resolveEntry(it.path) }
            if (vfsEntry != null) {
                val entry = vfsEntry.second
                // The temp name uses only the part after the last backslash. Entries with the same
                // name in different VFS folders therefore share one temp file.
                val tempFile = File(System.getProperty("java.io.tmpdir"), "lanlavia_${entry.path.substringAfterLast('\\')}")
                // An existing extract is reused unless its length differs from the entry's
                // storedSize. The file is left in place for later calls.
                if (!tempFile.exists() || tempFile.length() != entry.storedSize.toLong()) {
                    tempFile.writeBytes(vfs.readBytes(entry.path))
                }
                return tempFile
            }
            // Null makes startMovie return false without starting playback.
            return null
        }
    }
}
