package lanlavia.gdx

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Rectangle
import ktx.app.KtxApplicationAdapter
import lanlavia.config.SystemMessages
import lanlavia.pack.QliePackEntry
import lanlavia.save.SaveManager
import lanlavia.video.VideoPlayerPlatform

// This file shows part of the LanlaviaGdxGame class. This part builds the debug, window and
// modal buttons and holds the UI overlay timing and the placeholder-strip helpers.
// Members used here that are declared in other parts of the class:
//   fun setAspectRatioMode(newMode: AspectRatioMode)
//   fun resetPan()
//   private fun openConfigScreen(prev: EngineMode)
//   private fun enterGameplayWithScript(path: String, keepState: Boolean = <default>)
//   private fun openSaveLoadScreen(saveMode: Boolean)
//   private fun quickSave()
//   private fun quickLoad()
//   private class UiButton
class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var sysMessages: SystemMessages
    private lateinit var saveManager: SaveManager

    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager
    private lateinit var videoPlayer: VideoPlayerPlatform
    private lateinit var mode: EngineMode

    private val scenarioEntries = mutableListOf<QliePackEntry>()
    private var currentScenarioIndex = 0
    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false
    private var uiOverlayAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var uiOverlayTimerSec = 0f
    private var uiOverlayDurationSec = 0f

    private var activeModalPrompt: String? = null
    private var activeModalEnglishTexPath: String? = null
    private var activeModalOnConfirm: (() -> Unit)? = null
    private var isAutoMode = false
    private var isSkipMode = false
    private var hideMessageWindow = false

    private var autoTimerSec = 0f
    private var skipTimerSec = 0f
    private var showBacklog = false
    private var backlogScrollOffset = 0

    private val debugHudButtons = ArrayList<UiButton>()
    private val windowSystemButtons = ArrayList<UiButton>()
    private val windowRadialButtons = ArrayList<UiButton>()

    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO
    }

    private fun initGameplayHudButtons() {
        // All three lists are cleared first, so calling this again rebuilds the buttons instead of
        // duplicating them.
        debugHudButtons.clear()
        windowSystemButtons.clear()
        windowRadialButtons.clear()

        debugHudButtons.add(
            UiButton({ "< Prev Scene" }, Rectangle(638f, 734f, 96f, 26f)) {
                if (scenarioEntries.isNotEmpty()) {
                    // Adding the size before the modulo keeps the result non-negative, since
                    // Kotlin's % takes the sign of the dividend; with 5 entries, index 0 wraps to
                    // 4.
                    currentScenarioIndex = (currentScenarioIndex - 1 + scenarioEntries.size) % scenarioEntries.size
                    enterGameplayWithScript(scenarioEntries[currentScenarioIndex].path)
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "Next Scene >" }, Rectangle(738f, 734f, 96f, 26f)) {
                if (scenarioEntries.isNotEmpty()) {
                    // With 5 entries, index 4 wraps back to 0.
                    currentScenarioIndex = (currentScenarioIndex + 1) % scenarioEntries.size
                    enterGameplayWithScript(scenarioEntries[currentScenarioIndex].path)
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "[${saveManager.aspectRatioMode.shortName}]" }, Rectangle(838f, 734f, 96f, 26f)) {
                setAspectRatioMode(saveManager.aspectRatioMode.next())
            }
        )
        debugHudButtons.add(
            UiButton({ "Title" }, Rectangle(938f, 734f, 76f, 26f)) {
                showConfirmModal(sysMessages.appCloseReset, "スクリプト\\dialog\\english\\タイトルに戻ります。よろしいですか？.png") {
                    enterTitleScreen()
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "Center" }, Rectangle(838f, 704f, 96f, 24f)) {
                resetPan()
            }
        )

        // System Buttons
        listOf(
            Triple("SAVE", "ライブラリ\\avgシステム\\window\\windowbutton_save.b", 314f) to { openSaveLoadScreen(true) },
            Triple("LOAD", "ライブラリ\\avgシステム\\window\\windowbutton_load.b", 394f) to { openSaveLoadScreen(false) },
            Triple("CONFIG", "ライブラリ\\avgシステム\\window\\windowbutton_config.b", 474f) to { openConfigScreen(EngineMode.GAMEPLAY) },
            Triple("Q.SAVE", "ライブラリ\\avgシステム\\window\\windowbutton_qsave.b", 554f) to { quickSave() },
            Triple("Q.LOAD", "ライブラリ\\avgシステム\\window\\windowbutton_qload.b", 634f) to { quickLoad() }
        ).forEach { (data, action) ->
            val (label, path, bx) = data
            // Each button is 72 wide and its x steps by 80, leaving an 8-pixel gap between
            // buttons.
            windowSystemButtons.add(
                UiButton({ label }, Rectangle(bx, 4f, 72f, 26f), path, onClick = action)
            )
        }

        // Radial Buttons
        windowRadialButtons.add(
            UiButton(
                { "\u00D7" },
                Rectangle(968f, 146f, 44f, 26f),
                "ライブラリ\\avgシステム\\window\\windowbutton_close.b"
            ) { hideMessageWindow = true }
        )
        windowRadialButtons.add(
            UiButton(
                { "SKIP" },
                Rectangle(926f, 122f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_skip.b",
                isActiveProvider = { isSkipMode }
            ) {
                isSkipMode = !isSkipMode
                // The timer restarts on every toggle, so skipping begins with a fresh interval.
                skipTimerSec = 0f
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "AUTO" },
                Rectangle(916f, 90f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_auto.b",
                isActiveProvider = { isAutoMode }
            ) {
                isAutoMode = !isAutoMode
                // The timer restarts on every toggle, so the first auto advance waits a full
                // interval.
                autoTimerSec = 0f
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "LOG" },
                Rectangle(922f, 58f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_backlog.b",
                isActiveProvider = { showBacklog }
            ) {
                showBacklog = !showBacklog
                // Each toggle resets the scroll offset to 0.
                backlogScrollOffset = 0
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "VOICE" },
                Rectangle(958f, 30f, 56f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_voice.b"
            ) {
                audioManager.replayLastVoice()
            }
        )
    }

    /**
     * Only one modal is held at a time; a second call replaces the pending prompt and its
     * callback.
     */
    private fun showConfirmModal(prompt: String, englishPngPath: String? = null, onConfirm: () -> Unit) {
        activeModalPrompt = prompt
        activeModalEnglishTexPath = englishPngPath
        activeModalOnConfirm = onConfirm
    }

    private fun enterTitleScreen() {
        videoPlayer.stop()
        audioManager.stopAllVoiceAndSe()
        mode = EngineMode.TITLE
        titleIntroTimerSec = 0f
        titleIntroSkipped = false
        // Auto, skip and backlog states are reset so they do not carry over into the next gameplay
        // session.
        isAutoMode = false
        isSkipMode = false
        showBacklog = false
        // Clearing the modal here ensures its confirm callback cannot run again after returning to
        // the title.
        activeModalPrompt = null
        activeModalEnglishTexPath = null
        activeModalOnConfirm = null
        audioManager.playBgm("音楽\\op_inst.ogg")
    }

    private fun createSolidTexture(color: Color): Texture {
        return Pixmap(1, 1, Pixmap.Format.RGBA8888).run {
            setColor(color)
            fill()
            // The texture gets its own copy of the pixels, so the pixmap can be disposed here; the
            // caller owns the returned texture and must dispose it.
            Texture(this).also {
                it.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
                dispose()
            }
        }
    }

    private fun triggerUiOverlay(vfsPath: String) {
        // If the animation fails to load, any overlay already showing is left unchanged.
        val node = textureLoader.loadAbmpRuntime(vfsPath) ?: return
        uiOverlayAbmp = node
        uiOverlayTimerSec = 0f
        // Non-positive durations fall back to 350 ms
        val durMs = node.document?.durationMs?.takeIf { it > 0 } ?: 350
        // Example: the 350 ms fallback gives 0.35 s; 1000 ms is clamped down to 0.7 s, and 100 ms
        // is raised to 0.18 s.
        uiOverlayDurationSec = (durMs / 1000f).coerceIn(0.18f, 0.7f)
    }

    private fun isScreenPlaceholderImage(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        imageIndex: Int
    ): Boolean {
        // An index outside the slot list counts as not a placeholder.
        val slot = node.slots.getOrNull(imageIndex) ?: return false
        // The layer name is preferred over the filename, and blank values are skipped; a slot with
        // neither is not a placeholder.
        val layerName = listOfNotNull(slot.layer.name, slot.layer.filename)
            .firstOrNull { !it.isBlank() }
            ?: return false
        // Taken together, these checks accept only names of three or more digits, such as "001"; a
        // name like "1.5" fails because it contains a dot.
        val isNumericPlaceholder = layerName.all { it.isDigit() || it == '.' } && !layerName.contains('.') && layerName.length >= 3
        return layerName.startsWith("Dammy", ignoreCase = true) || 
               layerName.startsWith("Dummy", ignoreCase = true) || 
               layerName.equals("Capture", ignoreCase = true) ||
               isNumericPlaceholder
    }

    private fun resolveUnreferencedStrip(node: QlieGdxTextureLoader.AbmpRuntimeNode?): Texture? {
        val n = node ?: return null
        val doc = n.document ?: return null
        // These are the image indices that some keyframe in any track or layer shows.
        val referencedIndices = HashSet<Int>()
        for (track in doc.tracks) {
            for (layer in track.layers) {
                for (kf in layer.keyframes) referencedIndices.add(kf.imageIndex)
            }
        }
        // Largest texture among slots no keyframe refers to, skipping child nodes and placeholders
        val candidate = n.slots.withIndex().filter { (index, slot) ->
            !referencedIndices.contains(index) && slot.texture != null && slot.childNode == null && !isScreenPlaceholderImage(n, index)
        }.mapNotNull { it.value.texture }
            .maxByOrNull { it.width.toLong() * it.height }
        // Null when no slot qualifies. Area is computed as Long so large textures cannot overflow
        // Int, and on equal areas the earliest slot wins.
        return candidate
    }

}
