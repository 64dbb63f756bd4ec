package lanlavia.gdx

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter

/*
 * This file is an excerpt of LanlaviaGdxGame. It holds the code that draws the
 * config screen each frame: the sliding tab frames, the tab buttons and the
 * reset and back buttons.
 *
 * Members used here but declared elsewhere in the class:
 *   private fun renderDialogChoiceButton(abmpPath: String, x: Float, y: Float, hovered: Boolean, fallbackLabel: String)
 *   private fun drawConfigTabContents(tab: Int, offsetX: Float, alpha: Float, sliderThumbTex: Texture?, onOffTex0: Texture?, onOffTex2: Texture?)
 */
class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    private var mouseUi = Vector2()

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var hudFont: BitmapFont

    private var uiAnimTimeSec = 0f
    private var configTab = 0
    private var configPrevTab = 0
    private var configTabExitTimerSec = 0f
    private var configTabEnterTimerSec = 0f

    private fun renderConfigScreen(dt: Float) {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        // Both timers are clamped at their durations so they stop growing once the slide finishes.
        // The coerceIn below guards against a negative dt.
        configTabExitTimerSec = minOf(configTabExitTimerSec + dt, 0.25f)
        configTabEnterTimerSec = minOf(configTabEnterTimerSec + dt, 0.30f)
        val exitT = (configTabExitTimerSec / 0.25f).coerceIn(0f, 1f)
        val enterT = (configTabEnterTimerSec / 0.30f).coerceIn(0f, 1f)
        // Cubic ease-out for the incoming tab. For example, enterT 0.5 gives 0.875, so
        // enterOffsetX is 125.
        val enterEase = 1f - (1f - enterT) * (1f - enterT) * (1f - enterT)
        // Quadratic ease-in for the outgoing tab. For example, exitT 0.5 gives 0.25, so
        // exitOffsetX is -250.
        val exitEase = exitT * exitT
        val exitOffsetX = -1000f * exitEase
        val enterOffsetX = 1000f * (1f - enterEase)

        val backFrame =
            textureLoader.loadTexture("スクリプト\\config\\back_frame.png")
                ?: textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        val frameBasic =
            textureLoader.loadTexture("スクリプト\\config\\basic\\frame_basic.png")
                ?: textureLoader.loadTexture("スクリプト\\config\\frame_basic.png")
        val frameVoice =
            textureLoader.loadTexture("スクリプト\\config\\voice\\frame_voice.png")
                ?: textureLoader.loadTexture("スクリプト\\config\\frame_voice.png")
        val frameText =
            textureLoader.loadTexture("スクリプト\\config\\text\\frame_text.png")
        val iconConfig =
            textureLoader.loadAbmpRuntime("スクリプト\\config\\icon_config.b")

        val sliderThumbTex =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\scroll_bar01.b", 0)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\scroll_bar01.b", 0)
        val onOffTex0 =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\button_onoff.b", 0)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\button_onoff.b", 0)
        val onOffTex2 =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\button_onoff.b", 2)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\button_onoff.b", 2)

        batch.begin()
        if (backFrame != null) {
            batch.draw(backFrame, 0f, 0f, 1024f, 768f)
        }
        // The previous tab is drawn only while its exit slide runs and it differs from the current
        // tab. The same condition gates its contents below.
        if (exitT < 1f && configPrevTab != configTab) {
            val prevTabFrame = when (configPrevTab) {
                // Missing voice or text frames fall back to the basic frame.
                1 -> frameVoice ?: frameBasic
                2 -> frameText ?: frameBasic
                else -> frameBasic
            }
            if (prevTabFrame != null) {
                batch.setColor(1f, 1f, 1f, 1f - exitEase)
                batch.draw(prevTabFrame, exitOffsetX, 0f, 1024f, 768f)
            }
        }
        val currentTabFrame = when (configTab) {
            1 -> frameVoice ?: frameBasic
            2 -> frameText ?: frameBasic
            else -> frameBasic
        }
        if (currentTabFrame != null) {
            batch.setColor(1f, 1f, 1f, enterEase)
            batch.draw(currentTabFrame, enterOffsetX, 0f, 1024f, 768f)
        }
        // Reset the tint so the enter alpha does not fade the icon and later draws.
        batch.setColor(1f, 1f, 1f, 1f)
        if (iconConfig != null) {
            // A missing document defaults to 1200 ms, and the floor of 400 keeps the modulo away
            // from zero. For example, 2.5 s with 1200 ms gives 100 ms.
            val durationMs = (iconConfig.document?.durationMs ?: 1200).coerceAtLeast(400)
            drawAbmpNode(iconConfig, (uiAnimTimeSec * 1000f) % durationMs)
        }
        batch.end()

        val tabNames = listOf("System", "Voice", "Text", "Display")
        for (i in 0 until 4) {
            // Tabs sit at x 110, 246, 382 and 518, each 128 wide with 8 px gaps.
            val tx = 110f + i * 136f
            val ty = 704f
            val w = 128f
            val h = 32f
            val hovered = Rectangle(tx, ty, w, h).contains(mouseUi.x, mouseUi.y)
            val active = configTab == i
            val pageBtnTex =
                textureLoader.loadAbmpLayerTexture(
                    "スクリプト\\config\\button_page.b",
                    if (active) 2 else if (hovered) 1 else 0,
                )
            batch.begin()
            if (pageBtnTex != null) {
                batch.draw(pageBtnTex, tx, ty, w, h)
            }
            hudFont.draw(batch, tabNames[i], tx, ty + 22f, w, Align.center, false)
            batch.end()
        }

        if (exitT < 1f && configPrevTab != configTab) {
            drawConfigTabContents(
                configPrevTab,
                exitOffsetX,
                1f - exitEase,
                sliderThumbTex,
                onOffTex0,
                onOffTex2,
            )
        }
        // The current tab's contents are drawn after the previous tab's, so they land on top.
        drawConfigTabContents(configTab, enterOffsetX, enterEase, sliderThumbTex, onOffTex0, onOffTex2)

        // These hit rectangles must match the button positions passed below.
        val resetHovered = Rectangle(764f, 696f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        val backHovered = Rectangle(874f, 696f, 100f, 40f).contains(mouseUi.x, mouseUi.y)

        batch.begin()
        renderDialogChoiceButton("スクリプト\\config\\button_reset.b", 764f, 696f, resetHovered, "Reset")
        renderDialogChoiceButton("スクリプト\\config\\button_cancel.b", 874f, 696f, backHovered, "Back")
        batch.end()
    }
}
