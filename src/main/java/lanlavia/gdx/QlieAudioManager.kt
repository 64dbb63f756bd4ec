/*
 * Plays three independent audio channels (background music, voice and sound effects), each holding
 * at most one libGDX Music at a time. A play call resolves the VFS path through vfs.resolveEntry,
 * turns it into a FileHandle, creates a Music, applies the channel volume (or 0 when muted) and
 * starts it. Starting a channel first stops and disposes whatever that channel held. The volume
 * and mute setters push new levels to live instances through applyVolumes. Playback failures are
 * logged and never thrown. dispose stops all three channels.
 */
package lanlavia.gdx

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Disposable
import java.io.File
import lanlavia.pack.QlieVirtualFileSystem

class QlieAudioManager(private val vfs: QlieVirtualFileSystem) : Disposable {

    private var bgmMusic: Music? = null
    private var voiceMusic: Music? = null
    private var seMusic: Music? = null

    /**
     * Holds the resolved VFS path, or the absolute file path for an external OGG; stopBgm resets
     * it to null.
     */
    private var currentBgmPath: String? = null
    private var lastVoicePath: String? = null

    /**
     * Muting leaves the stored volumes untouched; applyVolumes and the play methods write 0 in
     * their place.
     */
    var isMuted: Boolean = false
        set(value) {
            field = value
            applyVolumes()
        }

    /**
     * Clamped on write, so 1.4 is stored as 1.0 and -0.2 as 0.
     */
    var bgmVolume: Float = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyVolumes()
        }

    var voiceVolume: Float = 0.9f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyVolumes()
        }

    var seVolume: Float = 0.75f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyVolumes()
        }

    /**
     * Strips the directory using either separator, so "bgm\\title.ogg" gives "title.ogg"; returns
     * null when no BGM is set.
     */
    fun activeBgmName(): String? =
        currentBgmPath?.substringAfterLast('\\')?.substringAfterLast('/')

    val isVoicePlaying: Boolean
        get() = voiceMusic?.isPlaying == true

    // On Android, audio is copied out of the VFS into a cache file on disk first
    private fun resolveAudioFileHandle(resolvedPath: String): FileHandle {
        if (Gdx.app?.type == Application.ApplicationType.Android) {
            // Flattens the path into one file name, so "voice\\a\\001.ogg" becomes
            // "voice_a_001.ogg".
            val safeName = resolvedPath.replace('\\', '_').replace('/', '_')
            val cacheDir = File(vfs.gameDir, ".cache_audio").also { it.mkdirs() }
            val cacheFile = File(cacheDir, safeName)
            // An existing non-empty cache file is reused and a zero-length one is rewritten; a
            // failed write is swallowed, and the later newMusic failure is caught and logged by
            // the caller.
            if (!cacheFile.exists() || cacheFile.length() == 0L) {
                runCatching { cacheFile.writeBytes(vfs.readBytes(resolvedPath)) }
            }
            return Gdx.files.absolute(cacheFile.absolutePath)
        }
        return QlieVfsFileHandle(vfs, resolvedPath)
    }

    /**
     * Play background music from a VFS path
     */
    fun playBgm(vfsPath: String?) {
        if (vfsPath == null) {
            stopBgm()
            return
        }

        // An unresolvable path returns here and leaves the current BGM playing.
        val resolved = vfs.resolveEntry(vfsPath)?.second?.path ?: return

        // Don't restart if the same BGM is already playing
        if (resolved.equals(currentBgmPath, ignoreCase = true) && bgmMusic?.isPlaying == true) {
            return
        }

        stopBgm()
        // bgmMusic and currentBgmPath are set only after play() succeeds, so a failure leaves both
        // null.
        runCatching {
            val fileHandle = resolveAudioFileHandle(resolved)
            val music = Gdx.audio.newMusic(fileHandle)
            music.isLooping = true
            music.volume = if (isMuted) 0f else bgmVolume
            music.play()
            bgmMusic = music
            currentBgmPath = resolved
        }.onFailure {
            Gdx.app?.error("QlieAudio", "Failed to play BGM $resolved: ${it.message}")
        }
    }

    /**
     * Play an external OGG file directly as background music.
     */
    fun playExternalOggFile(file: File, loop: Boolean = false) {
        // A missing file returns early without stopping the current BGM.
        if (!file.exists()) return
        stopBgm()
        runCatching {
            val fh = FileHandle(file)
            val music = Gdx.audio.newMusic(fh)
            music.isLooping = loop
            music.volume = if (isMuted) 0f else bgmVolume
            music.play()
            bgmMusic = music
            currentBgmPath = file.absolutePath
        }.onFailure {
            Gdx.app?.error("QlieAudio", "Failed to play external OGG ${file.absolutePath}: ${it.message}")
        }
    }

    fun stopBgm() {
        // Separate runCatching blocks let dispose still run when stop throws.
        runCatching { bgmMusic?.stop() }
        runCatching { bgmMusic?.dispose() }
        bgmMusic = null
        currentBgmPath = null
    }

    /**
     * Play a voice line from a VFS path
     */
    fun playVoice(vfsPath: String?) {
        // Voice stops before the path is checked, so a null or unresolvable path leaves the voice
        // silent.
        stopVoice()
        if (vfsPath == null) return

        val resolved = vfs.resolveEntry(vfsPath)?.second?.path ?: return
        // Recorded before playback, so replayLastVoice retries even a line that failed to play.
        lastVoicePath = resolved

        runCatching {
            val fileHandle = resolveAudioFileHandle(resolved)
            val music = Gdx.audio.newMusic(fileHandle)
            music.isLooping = false
            music.volume = if (isMuted) 0f else voiceVolume
            music.play()
            voiceMusic = music
        }.onFailure {
            Gdx.app?.error("QlieAudio", "Failed to play Voice $resolved: ${it.message}")
        }
    }

    fun replayLastVoice() {
        val lastPath = lastVoicePath ?: return
        playVoice(lastPath)
    }

    fun stopVoice() {
        runCatching { voiceMusic?.stop() }
        runCatching { voiceMusic?.dispose() }
        voiceMusic = null
    }

    /**
     * Play a sound effect from a VFS path
     */
    fun playSe(vfsPath: String?, loop: Boolean = false) {
        // A null path stops the sound effect, while an unresolvable one returns below and leaves
        // the current sound effect playing.
        if (vfsPath == null) {
            stopSe()
            return
        }

        val resolved = vfs.resolveEntry(vfsPath)?.second?.path ?: return

        stopSe()
        runCatching {
            val fileHandle = resolveAudioFileHandle(resolved)
            val music = Gdx.audio.newMusic(fileHandle)
            music.isLooping = loop
            music.volume = if (isMuted) 0f else seVolume
            music.play()
            seMusic = music
        }.onFailure {
            Gdx.app?.error("QlieAudio", "Failed to play SE $resolved: ${it.message}")
        }
    }

    fun stopSe() {
        runCatching { seMusic?.stop() }
        runCatching { seMusic?.dispose() }
        seMusic = null
    }

    fun stopAllVoiceAndSe() {
        stopVoice()
        stopSe()
    }

    /**
     * Each setter calls this, so a change is heard at once on every live channel.
     */
    private fun applyVolumes() {
        bgmMusic?.volume = if (isMuted) 0f else bgmVolume
        voiceMusic?.volume = if (isMuted) 0f else voiceVolume
        seMusic?.volume = if (isMuted) 0f else seVolume
    }

    override fun dispose() {
        stopBgm()
        stopVoice()
        stopSe()
    }
}
