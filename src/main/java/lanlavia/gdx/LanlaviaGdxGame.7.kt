package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Buttons
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Rectangle
import ktx.app.KtxApplicationAdapter
import lanlavia.save.SaveManager
import lanlavia.script.ScenarioVm
import lanlavia.video.VideoPlayerPlatform

// This file shows part of the class LanlaviaGdxGame: its texture refresh, video playback,
// and the tests that decide whether a tap or pointer position lands on the UI.
// Members used here but declared in other parts of the class:
//   private fun activeTitleButtons(): List<UiButton>
//   private fun advanceStep()
//   override fun dispose()
//   private class UiButton
class LanlaviaGdxGame : KtxApplicationAdapter {
    companion object {}

    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO,
    }

    private lateinit var vm: ScenarioVm
    private lateinit var saveManager: SaveManager
    private var mode: EngineMode = EngineMode.TITLE

    private lateinit var audioManager: QlieAudioManager
    private lateinit var videoPlayer: VideoPlayerPlatform

    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false
    private var activeModalPrompt: String? = null
    private var isSkipMode = false
    private var hideMessageWindow = false
    private var showBacklog = false
    private var currentSavePage = 0

    private val slotThumbnailTextures = HashMap<Int, Texture>()

    /**
     * Old textures are disposed before the map is cleared. Each dispose runs in its own
     * runCatching, so one failure doesn't leave the rest allocated.
     */
    private fun refreshSlotThumbnails() {
        slotThumbnailTextures.values.forEach { runCatching { it.dispose() } }
        slotThumbnailTextures.clear()
        // Slots of the current page plus slot 0
        val slots = saveManager.listPageSlots(currentSavePage, 25) + listOfNotNull(saveManager.loadSlot(0))
        slots.filterNotNull().forEach { slot ->
            val file = slot.thumbnailFile ?: return@forEach
            if (file.exists()) {
                // A thumbnail that fails to load leaves no entry for that slot instead of aborting
                // the refresh.
                runCatching { slotThumbnailTextures[slot.slotNumber] = Texture(FileHandle(file)) }
            }
        }
    }

    private var onVideoFinished: (() -> Unit)? = null

    /**
     * onVideoFinished is cleared before onComplete runs. A movie that fails to start completes at
     * once, so the caller never waits on it.
     */
    private fun playVideo(movieFileName: String, onComplete: () -> Unit) {
        audioManager.stopAllVoiceAndSe()
        onVideoFinished = onComplete
        mode = EngineMode.VIDEO
        if (videoPlayer.isExternalOverlay) {
            // The overlay reports completion off the render thread
            val started = videoPlayer.startMovie(movieFileName) {
                // Posting runs the completion back on the render thread.
                Gdx.app.postRunnable {
                    onVideoFinished = null
                    onComplete()
                }
            }
            if (!started) {
                onVideoFinished = null
                onComplete()
            }
        } else if (!videoPlayer.startMovie(movieFileName, onComplete)) {
            onVideoFinished = null
            onComplete()
        }
    }

    private val debugHudButtons = ArrayList<UiButton>()
    private val windowSystemButtons = ArrayList<UiButton>()
    private val windowRadialButtons = ArrayList<UiButton>()

    private fun isTouchOverUi(ux: Float, uy: Float): Boolean {
        // A modal prompt counts every pointer position as UI, in any mode.
        if (activeModalPrompt != null) return true
        return when (mode) {
            EngineMode.TITLE -> {
                // For the first 16 seconds of the title intro the whole screen counts as UI,
                // unless the intro was skipped.
                if (!titleIntroSkipped && titleIntroTimerSec < 16f) return true
                if (Rectangle(780f, 20f, 150f, 36f).contains(ux, uy)) return true
                activeTitleButtons().any { it.bounds.contains(ux, uy) }
            }
            EngineMode.GAMEPLAY -> {
                if (showBacklog) return true
                // Debug HUD buttons are tested before the hidden-window check, so they stay live
                // while the message window is hidden.
                if (debugHudButtons.any { it.bounds.contains(ux, uy) }) return true

                if (hideMessageWindow) return false
                
                // Check choice buttons (if present)
                val choices = vm.pendingChoices()
                if (choices.isNotEmpty()) {
                    val boxW = 660f
                    val boxH = 42f
                    val startX = (1024f - boxW) / 2f
                    val startY = 480f
                    for (i in choices.indices) {
                        // Rows step down by 60 (42 high plus an 18 gap): 480, 420, 360 and so on.
                        // Each box spans x 182 to 842.
                        val by = startY - i * (boxH + 18f)
                        if (ux in startX..(startX + boxW) && uy in by..(by + boxH)) return true
                    }
                }

                if (windowSystemButtons.any { it.bounds.contains(ux, uy) }) return true
                if (windowRadialButtons.any { it.bounds.contains(ux, uy) }) return true
                // The band from 0 to 200 on y counts as UI.
                if (uy in 0f..200f) return true
                false
            }
            EngineMode.SAVE_LOAD,
            EngineMode.CONFIG,
            EngineMode.ALBUM_MUSIC,
            EngineMode.VIDEO -> true
        }
    }

    private fun handleGameplaySceneTap(button: Int): Boolean {
        return when (button) {
            Buttons.LEFT -> {
                // Order matters. One tap closes the backlog, the next unhides the window, and only
                // then does the script advance.
                when {
                    showBacklog -> {
                        showBacklog = false
                        true
                    }
                    hideMessageWindow -> {
                        hideMessageWindow = false
                        true
                    }
                    // A left tap also ends skip mode. While choices are pending the tap is
                    // reported as unhandled.
                    vm.pendingChoices().isEmpty() -> {
                        isSkipMode = false
                        advanceStep()
                        true
                    }
                    else -> false // Choices are pending
                }
            }
            Buttons.RIGHT -> {
                hideMessageWindow = !hideMessageWindow
                true
            }
            else -> false
        }
    }
}
