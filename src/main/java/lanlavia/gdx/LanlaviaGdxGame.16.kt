package lanlavia.gdx

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter
import lanlavia.save.SaveManager
import kotlin.math.exp

/**
 * Draws the save and load screen: the page background, the clock, the slot cards with their
 * thumbnails and details, the page tabs and the bottom buttons.
 */
class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport

    private lateinit var mouseUi: Vector2

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont
    private lateinit var textureLoader: QlieGdxTextureLoader
    
    private lateinit var saveManager: SaveManager

    // --- Screen Mode States ---
    private var isSaveScreenMode = false
    private var currentSavePage = 0
    private var saveScrollOffset = 0f
    private var savePageExitTimerSec = 0f
    private var savePageEnterTimerSec = 0f

    // --- Clock Cursor Rotation ---
    private var clockNeedleAngleDeg = 0f
    private var clockNeedleTargetDeg = 0f

    // --- Cache ---
    private val slotThumbnailTextures = HashMap<Int, Texture>()

    private fun renderSaveLoadScreen(dt: Float) {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        // Both timers stop at 0.25 s, the length of the page transition, so they stay bounded.
        savePageExitTimerSec = (savePageExitTimerSec + dt).coerceAtMost(0.25f)
        savePageEnterTimerSec = (savePageEnterTimerSec + dt).coerceAtMost(0.25f)

        // Smoothly rotate the watch clock needle towards target
        val damp = 1f - exp(-15f * dt)
        // Exponential smoothing that does not depend on frame rate: at dt = 1/60 the needle covers
        // about 22% of the remaining angle each frame.
        clockNeedleAngleDeg += (clockNeedleTargetDeg - clockNeedleAngleDeg) * damp

        val enterT = (savePageEnterTimerSec / 0.25f).coerceIn(0f, 1f)
        // Cubic ease-out, fast at first and slow at the end: at enterT = 0.5, easeOut = 0.875, so
        // pageSlideX = 125.
        val easeOut = 1f - (1f - enterT) * (1f - enterT) * (1f - enterT)
        // Cards start 1000 units to the right and come to rest at 0 once the enter timer reaches
        // 0.25 s.
        val pageSlideX = if (savePageEnterTimerSec < 0.25f) (1f - easeOut) * 1000f else 0f

        val folder = if (isSaveScreenMode) "savepage" else "loadpage"
        val pageBg = textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        val clockTex = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\clock.b", 0)
        val clockCursorTex = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\clock.b", 1)
        val underFrame = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\underframe.b", 0)

        val pageSlots = saveManager.listPageSlots(currentSavePage, 25)
        // Keeps the first visible card index within 0..18 whatever the scroll offset holds.
        val startSlot = saveScrollOffset.toInt().coerceIn(0, 18)

        batch.begin()

        // 1. Draw Background
        if (pageBg != null) {
            batch.draw(pageBg, 0f, 0f, 1024f, 768f)
        }

        // 2. Draw Right Clock Overlay
        if (clockTex != null) {
            // The clock is capped at 240 wide and stays flush with the right edge of the 1024-wide
            // screen.
            val cw = clockTex.width.toFloat().coerceAtMost(240f)
            batch.draw(clockTex, 1024f - cw, 0f, cw, 768f)
        }

        if (clockCursorTex != null) {
            val nw = clockCursorTex.width.toFloat()
            val nh = clockCursorTex.height.toFloat()
            val pivotX = nw / 2f
            val pivotY = nh / 2f
            val cx = 920f
            val cy = 384f
            // libGDX rotates counter-clockwise, so the angle is negated to turn the needle
            // clockwise about its centre, which sits at (920, 384).
            batch.draw(
                clockCursorTex,
                cx - pivotX, cy - pivotY,
                pivotX, pivotY,
                nw, nh,
                1f, 1f,
                -clockNeedleAngleDeg,
                0, 0, clockCursorTex.width, clockCursorTex.height,
                false, false
            )
        }

        // 3. Draw Bottom Bar Frame (underframe.b)
        if (underFrame != null) {
            batch.draw(underFrame, 0f, 0f, 1024f, 80f)
        }

        // 4. Header Screen Title
        val title = if (isSaveScreenMode) "SAVE DATA — Page ${currentSavePage + 1} (Slots ${startSlot + 1}..${minOf(25, startSlot + 6)})" 
                    else "LOAD DATA — Page ${currentSavePage + 1} (Slots ${startSlot + 1}..${minOf(25, startSlot + 6)})"
        speakerFont.draw(batch, title, 140f, 742f)

        // 5. Card Loop (6 cards)
        for (visIdx in 0 until 6) {
            val idx = startSlot + visIdx
            if (idx >= 25) break
            // One-based slot number across pages: page index 1, idx 3 gives 25 + 3 + 1 = 29.
            val slotNum = currentSavePage * 25 + idx + 1
            // A missing or short page list yields null, which draws the card as empty.
            val meta = pageSlots.getOrNull(idx)

            val r = saveSlotCardBounds(visIdx, pageSlideX)
            val sx = r.x
            val sy = r.y
            val cardHovered = r.contains(mouseUi.x, mouseUi.y)

            // Draw Card Background (enlarged if hovered)
            val btnIdx = if (cardHovered) 1 else 0
            val btnBg = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\button_data.b", btnIdx)
            
            // Cards fade in with the page but never drop below 20% opacity. The tint is reset
            // after the loop.
            batch.setColor(1f, 1f, 1f, enterT.coerceAtLeast(0.2f))
            if (btnBg != null) {
                if (cardHovered) {
                    // The hovered card grows by 8 on each side and 3 above and below, so it stays
                    // centred on the normal card.
                    batch.draw(btnBg, sx - 8f, sy - 3f, r.width + 16f, r.height + 6f)
                } else {
                    batch.draw(btnBg, sx, sy, r.width, r.height)
                }
            }

            // Draw Thumbnail
            val thumbTex = slotThumbnailTextures[slotNum]
            if (thumbTex != null) {
                batch.draw(thumbTex, sx + 14f, sy + 7f, 103f, 74f)
            } else {
                // If layer 8 is missing, nodata.png is used instead.
                val noDataTh = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\button_data.b", 8) 
                    ?: textureLoader.loadTexture("スクリプト\\saveload\\nodata.png")
                if (noDataTh != null) batch.draw(noDataTh, sx + 14f, sy + 7f, 103f, 74f)
            }

            if (meta != null) {
                // Draw route icon badge
                val routeIcon = textureLoader.loadTexture("スクリプト\\saveload\\$folder\\no_${meta.routeName}.png")
                    ?: textureLoader.loadTexture("スクリプト\\saveload\\$folder\\no_通常.png")
                // The icon for the route name is tried first, and no_通常.png is the fallback.
                if (routeIcon != null) {
                    batch.draw(routeIcon, sx + 128f, sy + 8f, 70f, 70f)
                }

                // Draw text info
                speakerFont.draw(batch, String.format("#%03d", slotNum), sx + 210f, sy + 74f)
                hudFont.draw(batch, "[${meta.inGameDate}]  ${meta.realTimestamp}", sx + 278f, sy + 70f)
                // The preview wraps at 440 wide. The value 8 is Align.left.
                dialogueFont.draw(batch, meta.dialoguePreview, sx + 210f, sy + 44f, 440f, 8, false)
            } else {
                // Draw empty slot badge
                val emptyIcon = textureLoader.loadTexture("スクリプト\\saveload\\$folder\\no_none.png")
                if (emptyIcon != null) {
                    batch.draw(emptyIcon, sx + 128f, sy + 8f, 70f, 70f)
                }
                speakerFont.draw(batch, String.format("#%03d", slotNum), sx + 210f, sy + 74f)
                hudFont.draw(batch, "--/--  ----/--/-- --:--", sx + 278f, sy + 70f)
                hudFont.draw(batch, "－－－ (No Save Data)", sx + 210f, sy + 44f)
            }
        }
        // Clears the fade tint so later draws are fully opaque.
        batch.setColor(1f, 1f, 1f, 1f)

        // 6. Draw Up/Down Scroll Buttons
        hudFont.draw(batch, "▲ Up", 20f, 580f, 64f, com.badlogic.gdx.utils.Align.center, false)
        hudFont.draw(batch, "${startSlot + 1}/25", 20f, 400f, 64f, com.badlogic.gdx.utils.Align.center, false)
        hudFont.draw(batch, "▼ Dn", 20f, 220f, 64f, com.badlogic.gdx.utils.Align.center, false)

        // 7. Draw Page Selectors (4 pages)
        for (p in 0 until 4) {
            val px = 140f + p * 84f
            val py = 20f
            val pr = Rectangle(px, py, 74f, 36f)
            val pHover = pr.contains(mouseUi.x, mouseUi.y)
            val pActive = (currentSavePage == p)
            // The active page wins over hover. Tab images are numbered 1 to 3, so page index 1
            // when active loads page02_03.png.
            val stateIdx = if (pActive) 3 else if (pHover) 2 else 1
            val pagePng = String.format("スクリプト\\saveload\\page%02d_%02d.png", p + 1, stateIdx)
            val pageTex = textureLoader.loadTexture(pagePng)
            if (pageTex != null) {
                batch.draw(pageTex, px, py, 74f, 32f)
            } else {
                hudFont.draw(batch, "Page ${p + 1}", px, py + 22f, 74f, com.badlogic.gdx.utils.Align.center, false)
            }
        }

        // 8. Return to Title & Back Buttons on the right corner
        val titleBtnHover = Rectangle(764f, 16f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        val backBtnHover = Rectangle(874f, 16f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        renderDialogChoiceButton("スクリプト\\config\\button_title.b", 764f, 16f, titleBtnHover, "Title")
        renderDialogChoiceButton("スクリプト\\config\\button_cancel.b", 874f, 16f, backBtnHover, "Back")

        batch.end()
    }
}
