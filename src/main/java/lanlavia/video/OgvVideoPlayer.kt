package lanlavia.video

import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import lanlavia.gdx.QlieAudioManager
import lanlavia.pack.QlieVirtualFileSystem
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Desktop two-stage video playback:
 * 1. Extract video stream → ffmpeg -f rawvideo pipe → LibGDX Texture
 * 2. Extract audio stream → .ogg file → audio manager
 */
class OgvVideoPlayer(
    private val vfs: QlieVirtualFileSystem,
    private val audioManager: QlieAudioManager
) : VideoPlayerPlatform {

    private var videoProcess: Process? = null
    private var readerThread: Thread? = null
    // Each movie gets its own flag, so a reader left over from an earlier movie cannot stop the next.
    private var running = AtomicBoolean(false)
    @Volatile
    private var latestFrameBytes: ByteArray? = null
    @Volatile
    private var frameDirty = false

    private var framePixmap: Pixmap? = null
    private var frameTexture: Texture? = null
    override var activeMovieName: String? = null
        private set

    val videoTexture: Texture? get() = frameTexture

    override val isExternalOverlay: Boolean
        get() = false

    override fun startMovie(movieNameOrPath: String, onComplete: () -> Unit): Boolean {
        // stop() also calls stopBgm, so it must run before the accompanying audio starts, or it
        // would cut off the new track.
        stop()

        val ogvFile = VideoPlayerPlatform.resolveMovieFile(vfs, movieNameOrPath) ?: return false
        activeMovieName = ogvFile.name

        // Start accompanying audio BGM.
        startAccompanyingAudio(ogvFile)

        return try {
            // ffmpeg is run from PATH. If it cannot be launched, the catch below returns false.
            // With -re and -r 30 the pipe delivers about 30 frames a second: 30 × 1,228,800 =
            // 36,864,000 bytes per second.
            val cmd = arrayOf(
                "ffmpeg", "-loglevel", "quiet",
                "-re",                        // read at original rate (real-time pacing)
                "-i", ogvFile.absolutePath,
                "-map", "0:v:0",
                "-f", "rawvideo",
                "-pix_fmt", "rgba",
                "-s", "${STREAM_WIDTH}x${STREAM_HEIGHT}",
                "-r", "30",
                "pipe:1"
            )

            val proc = ProcessBuilder(*cmd).start()
            videoProcess = proc
            val movieRunning = AtomicBoolean(true)
            running = movieRunning

            // Prepare frame buffers on the current (GL) thread.
            val pixmap = Pixmap(STREAM_WIDTH, STREAM_HEIGHT, Pixmap.Format.RGBA8888)
            framePixmap = pixmap
            val tex = Texture(pixmap)
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            frameTexture = tex

            // Background thread reads raw RGBA bytes from ffmpeg stdout.
            readerThread = Thread({
                readFramesLoop(proc.inputStream, movieRunning)
            }, "OgvFrameReader-${ogvFile.name}").apply {
                // Daemon, so a reader still blocked on the pipe does not keep the JVM alive at
                // exit.
                isDaemon = true
                start()
            }

            true
        } catch (_: Throwable) {
            // Stops the audio already started and frees what was set up.
            stop()
            false
        }
    }

    override fun updateTexture(): Texture? {
        if (!running.get()) return null

        // If a new frame is available, upload it to the GPU on the GL thread.
        val data = latestFrameBytes
        val pm = framePixmap
        val tex = frameTexture

        // Only the newest complete frame is uploaded. Frames the reader publishes between two
        // calls overwrite each other and are never shown.
        if (frameDirty && data != null && pm != null && tex != null) {
            frameDirty = false
            val buf = pm.pixels
            buf.clear()
            // data is always a copy of a FRAME_BYTES buffer, so this fills the whole 640×480 RGBA
            // pixmap.
            buf.put(data, 0, FRAME_BYTES)
            buf.flip()
            tex.draw(pm, 0, 0)
        }

        // Returned even when no new frame arrived, so the caller keeps drawing the last uploaded
        // frame.
        return frameTexture
    }

    override val isPlaying: Boolean
        get() = running.get()

    override fun stop() {
        // Under the flag's lock, so once this returns the reader publishes no further frame.
        synchronized(running) { running.set(false) }
        // Killing ffmpeg closes its stdout. The reader's blocked read then returns -1 or throws,
        // which ends the thread. The thread is not joined.
        try { videoProcess?.destroyForcibly() } catch (_: Throwable) {}
        videoProcess = null
        readerThread = null
        latestFrameBytes = null
        frameDirty = false
        activeMovieName = null
        audioManager.stopBgm()
        try { frameTexture?.dispose() } catch (_: Throwable) {}
        frameTexture = null
        try { framePixmap?.dispose() } catch (_: Throwable) {}
        framePixmap = null
    }

    /** Read fixed-size RGBA frames from ffmpeg stdout and store the latest one while [running] holds. */
    private fun readFramesLoop(input: InputStream, running: AtomicBoolean) {
        val buf = ByteArray(FRAME_BYTES)
        try {
            while (running.get()) {
                var remaining = FRAME_BYTES
                var offset = 0
                // read may return fewer bytes than asked, so this loops until one full frame has
                // been collected.
                while (remaining > 0 && running.get()) {
                    val read = input.read(buf, offset, remaining)
                    if (read < 0) {
                        running.set(false)
                        return
                    }
                    remaining -= read
                    offset += read
                }
                // A frame cut short by running turning false is discarded rather than published.
                if (offset == FRAME_BYTES) {
                    // Copy so the GL thread can consume it while we read the next frame.
                    synchronized(running) {
                        if (running.get()) {
                            latestFrameBytes = buf.copyOf()
                            frameDirty = true
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any read error ends playback, the same as end of stream.
            running.set(false)
        }
    }

    private fun startAccompanyingAudio(ogvFile: File) {
        val baseName = ogvFile.nameWithoutExtension
        val audioFile = File(System.getProperty("java.io.tmpdir"), "lanlavia_movie_audio_${baseName}.ogg")

        // The extracted track is cached in the temp dir under the movie's base name. Files under 1
        // KiB count as failed extractions and are redone.
        if (!audioFile.exists() || audioFile.length() < 1024L) {
            try {
                val proc = ProcessBuilder(
                    "ffmpeg", "-loglevel", "error", "-y",
                    "-i", ogvFile.absolutePath,
                    "-vn", "-map", "0:a:0?", "-c:a", "copy",
                    audioFile.absolutePath
                ).start()
                // When the 5 seconds run out, the process is killed and its partial file deleted,
                // so the fallback below plays instead.
                if (!proc.waitFor(5, TimeUnit.SECONDS)) {
                    proc.destroyForcibly().waitFor()
                    audioFile.delete()
                }
            } catch (_: Throwable) {
                // Audio extraction failed — fall back to heuristic BGM matching.
            }
        }

        if (audioFile.exists() && audioFile.length() > 1024L) {
            audioManager.playExternalOggFile(audioFile, false)
        } else {
            // Heuristic fallback: map known OP/ED videos to the OP instrumental.
            val nameLower = ogvFile.name.lowercase()
            if (nameLower.contains("vr_op") || nameLower.contains("vr_ed")) {
                audioManager.playBgm("音楽\\op_inst.ogg")
            }
        }
    }

    override fun dispose() {
        stop()
    }

    companion object {
        const val STREAM_WIDTH = 640
        const val STREAM_HEIGHT = 480
        const val FRAME_BYTES = STREAM_WIDTH * STREAM_HEIGHT * 4 // RGBA
    }
}
