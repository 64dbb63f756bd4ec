package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import lanlavia.config.VoiceActorChannel
import lanlavia.save.SaveManager

class LanlaviaGdxGame : KtxApplicationAdapter {

    private companion object {
        private const val VIRTUAL_W = 1024f
        private const val VIRTUAL_H = 768f
    }

    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO
    }

    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: Viewport
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    private val mouseUi: Vector2 = Vector2()
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var dialogueFont: BitmapFont
    private lateinit var hudFont: BitmapFont
    private lateinit var saveManager: SaveManager
    private lateinit var voiceChannels: List<VoiceActorChannel>
    private var mode: EngineMode = EngineMode.TITLE
    private var uiAnimTimeSec: Float = 0f

    private var ruleMaskTex: Texture? = null
    private var transitionDurationSec: Float = 0f
    private var transitionProgressSec: Float = 0f
    private var isTransitionActive: Boolean = false
    private var activeTransitionMode: Int = 0
    private var activeTransitionAbmp: lanlavia.gdx.QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var traceSlowFramesLogged: Int = 0

    private var uiOverlayAbmp: lanlavia.gdx.QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var uiOverlayTimerSec: Float = 0f
    private var uiOverlayDurationSec: Float = 0f

    private var bgFadeAlpha: Float = 0f
    private var activeModalPrompt: String? = null
    private var activeModalEnglishTexPath: String? = null

    private var activeSpriteTextures: List<RenderedSprite> = emptyList()

    // Picks the first channel whose speaker names occur in the speaker; falls back to the last channel.
    private fun isSpeakerVoiceMuted(speaker: String?): Boolean {
        // A null or blank speaker is never muted, and no channel lookup happens.
        if (speaker.isNullOrBlank()) return false
        val ch = voiceChannels.firstOrNull { channel ->
            channel.speakerNames.any { speaker.contains(it, ignoreCase = true) }
        } ?: voiceChannels.lastOrNull()
        // With no channels at all this returns false. Otherwise it is muted only when the matched
        // channel's index is in the saved muted set.
        return ch != null && saveManager.mutedVoiceActors.contains(ch.index)
    }

    override fun render() {
        val frameT0 = EngineTrace.nowNanos()
        val dt = Gdx.graphics.deltaTime
        uiAnimTimeSec += dt
        ScreenUtils.clear(0.04f, 0.05f, 0.09f, 1f, true)
        // The world viewport and projections are set again every frame because the overlay and
        // modal steps below leave the UI camera active.
        viewport.apply()
        batch.projectionMatrix = camera.combined
        shapes.projectionMatrix = camera.combined

        when (mode) {
            EngineMode.TITLE -> renderTitleScreen(dt)
            EngineMode.GAMEPLAY -> renderGameplayScreen(dt)
            EngineMode.SAVE_LOAD -> renderSaveLoadScreen(dt)
            EngineMode.CONFIG -> renderConfigScreen(dt)
            EngineMode.ALBUM_MUSIC -> renderAlbumMusicScreen()
            EngineMode.VIDEO -> renderVideoScreen()
        }

        // The overlay draws after the mode screen, in UI space. The timer advances before the
        // check, so on the frame it reaches the duration the overlay is cleared without drawing.
        uiOverlayAbmp?.let { overlay ->
            uiOverlayTimerSec += dt
            if (uiOverlayTimerSec < uiOverlayDurationSec) {
                uiViewport.apply()
                batch.projectionMatrix = uiCamera.combined
                shapes.projectionMatrix = uiCamera.combined
                batch.begin()
                val timeMs = (uiOverlayTimerSec * 1000f).coerceAtLeast(0f)
                drawAbmpNode(overlay, timeMs)
                batch.end()
            } else {
                uiOverlayAbmp = null
            }
        }

        // Drawn last so the dim layer and dialog cover both the mode screen and any overlay.
        if (activeModalPrompt != null) {
            renderModalOverlay()
        }

        traceSlowFrame(frameT0)
    }

    private fun traceSlowFrame(frameT0: Long) {
        if (!EngineTrace.enabled) return
        val ms = EngineTrace.msSince(frameT0)
        if (ms < EngineTrace.slowFrameThresholdMs()) return
        // Caps slow-frame logging at 500 lines per run so a persistently slow scene cannot flood
        // the trace.
        if (traceSlowFramesLogged >= 500) return
        traceSlowFramesLogged += 1
        // The floor keeps a zero duration from dividing by zero. For example, 0.5s of a 2s
        // transition logs 25%.
        val pct = ((transitionProgressSec / transitionDurationSec.coerceAtLeast(0.0001f)) * 100f).toInt()
        EngineTrace.log(
            "SLOW-FRAME ${ms}ms mode=$mode transitionActive=$isTransitionActive " +
                "prog=$pct% dur=${transitionDurationSec}s modeId=$activeTransitionMode " +
                "mask=${ruleMaskTex != null} abmp=${activeTransitionAbmp != null} " +
                "bgFadeAlpha=$bgFadeAlpha sprites=${activeSpriteTextures.size}"
        )
    }

    private fun renderModalOverlay() {
        val prompt = activeModalPrompt ?: return

        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        // Blending must be on for the 0.72 alpha dim to show the screen beneath. It is switched
        // off again straight after.
        com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND)
        com.badlogic.gdx.Gdx.gl.glBlendFunc(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.02f, 0.03f, 0.06f, 0.72f)
        shapes.rect(0f, 0f, VIRTUAL_W, VIRTUAL_H)
        shapes.end()
        com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_BLEND)

        val dialogWinTex = textureLoader.loadAbmpLayerTexture("スクリプト\\dialog\\messagewindow.b", 0)
        // A missing custom prompt texture falls back to the default English prompt image. If that
        // is also missing, the prompt string is drawn with the font.
        val engPromptTex = activeModalEnglishTexPath?.let { textureLoader.loadTexture(it) }
            ?: textureLoader.loadTexture("スクリプト\\dialog\\english\\実行します。よろしいですか？.png")

        // Hit rectangles are in UI virtual coordinates, the same space as mouseUi. The buttons
        // themselves are drawn 25 units right of each rectangle's x.
        val yesRect = Rectangle(362f, 308f, 130f, 70f)
        val noRect = Rectangle(532f, 308f, 130f, 70f)
        val yesHover = yesRect.contains(mouseUi.x, mouseUi.y)
        val noHover = noRect.contains(mouseUi.x, mouseUi.y)

        batch.begin()
        if (dialogWinTex != null) {
            // Places the window from y=300 to y=468 (768 - 468 = 300, plus a height of 168).
            batch.draw(dialogWinTex, 0f, VIRTUAL_H - 468f, VIRTUAL_W, 168f)
        }
        if (engPromptTex != null) {
            // Centers the texture horizontally. For example, a 400-wide texture gives x = (1024 -
            // 400) / 2 = 312.
            val textX = (VIRTUAL_W - engPromptTex.width) / 2f
            batch.draw(engPromptTex, textX, 400f)
        } else {
            dialogueFont.draw(batch, prompt, 64f, VIRTUAL_H - 336f, VIRTUAL_W - 128f, Align.center, true)
        }
        renderDialogChoiceButton("スクリプト\\dialog\\button_yes.b", yesRect.x + 25f, yesRect.y, yesHover, "YES")
        renderDialogChoiceButton("スクリプト\\dialog\\button_no.b", noRect.x + 25f, noRect.y, noHover, "NO")
        batch.end()
    }

    private fun renderDialogChoiceButton(
        abmpPath: String,
        x: Float,
        y: Float,
        hovered: Boolean,
        fallbackLabel: String
    ) {
        // Layer indices: 0 is the normal base and 1 the hovered base, 3 is the strip, 4 is the
        // normal text and 5 the hovered text. A missing layer skips that element.
        val baseTex = textureLoader.loadAbmpLayerTexture(abmpPath, if (hovered) 1 else 0)
        val stripTex = textureLoader.loadAbmpLayerTexture(abmpPath, 3)
        val textTex = textureLoader.loadAbmpLayerTexture(abmpPath, if (hovered) 5 else 4)

        if (baseTex != null) {
            batch.draw(baseTex, x + 8f, y + 6f, 64f, 64f)
        }
        if (stripTex != null) {
            drawVerticalStripFrame(
                stripTex,
                x,
                y,
                80f,
                80f,
                uiAnimTimeSec,
                if (hovered) 28f else 14f,
                hovered
            )
        }
        if (textTex != null) {
            batch.draw(textTex, x, y - 4f, 80f, 26f)
        } else {
            hudFont.draw(batch, fallbackLabel, x, y + 14f, 80f, Align.center, false)
        }
    }

}
