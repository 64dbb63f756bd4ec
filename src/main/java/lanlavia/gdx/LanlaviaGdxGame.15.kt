package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import ktx.app.KtxApplicationAdapter

class LanlaviaGdxGame : KtxApplicationAdapter {
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private var mouseUi = Vector2()
    private lateinit var audioManager: QlieAudioManager
    private lateinit var hudFont: BitmapFont
    // Eye-catch banner overlay, shown briefly
    private var eyeCatchBannerTex: Texture? = null
    private var eyeCatchTimer = 0f // 秒。0 = 非表示
    // Day transition eye-catch (abmp animation + day number overlay)
    private var dayEyeCatchActive = false
    private var dayEyeCatchTimer = 0f
    private var dayEyeCatchAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var dayEyeCatchTotalSec = 0f
    private var dayMonthTex: Texture? = null
    private var dayDigit1Tex: Texture? = null
    private var dayDigit2Tex: Texture? = null
    private var dayWeekdayTex: Texture? = null
    private var dayBlurBgTex: Texture? = null
    private var dayMiniBgTex: Texture? = null
    private var statusMessage = ""
    private var currentSavePage = 0
    private var saveScrollOffset = 0f
    private var savePageExitTimerSec = 0f
    private var savePageEnterTimerSec = 0f
    private var clockNeedleTargetDeg = 0f
    private val debugHudButtons = ArrayList<UiButton>()

    /** Draws the day transition eye-catch and the fading eye-catch banner. */
    private fun renderEyeCatchOverlays() {
        // Day transition eye-catch overlay (drawn below the eye-catch banner)
        if (dayEyeCatchActive && dayEyeCatchTimer > 0f) {
            val elapsed = dayEyeCatchTotalSec - dayEyeCatchTimer
            dayEyeCatchAbmp?.let { a ->
                val doc = a.document
                if (doc != null) {
                    // The timer counts down in seconds, while the animation is in milliseconds.
                    // The clamp holds the last frame once the duration is reached.
                    val t = (elapsed * 1000f).coerceIn(0f, doc.durationMs)
                    drawAbmpNode(a, t, textureResolver = { ev ->
                        // Map the layer's image index to the loaded day textures
                        when (ev.imageIndex) {
                            0 -> dayMiniBgTex
                            1 -> dayBlurBgTex
                            2 -> dayMonthTex
                            3 -> dayDigit1Tex
                            4 -> dayDigit2Tex
                            5 -> dayWeekdayTex
                            else -> null
                        }
                    })
                }
            }
        }
        if (eyeCatchTimer > 0f) {
            // Opacity stays full until the final second, then fades with the timer.
            val alpha = eyeCatchTimer.coerceAtMost(1f)
            eyeCatchBannerTex?.let { tex ->
                batch.setColor(1f, 1f, 1f, alpha)
                // Centre the banner on screen
                val bx = (1024f - tex.width) / 2f
                val by = (768f - tex.height) / 2f
                batch.draw(tex, bx, by)
                // Resetting the colour keeps later batch draws from inheriting the fade.
                batch.setColor(1f, 1f, 1f, 1f)
            }
        }
    }

    /** Persistent action buttons shown across the top of the screen in debug mode. */
    private fun renderDebugSceneBar() {
        // Blending lets the translucent bar and button fills show the scene underneath.
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.04f, 0.06f, 0.12f, 0.68f)
        shapes.rect(0f, 732f, 1024f, 36f)
        for (btn in debugHudButtons) {
            val hov = btn.bounds.contains(mouseUi.x, mouseUi.y)
            if (hov) shapes.setColor(0.24f, 0.32f, 0.52f, 0.92f)
            else shapes.setColor(0.12f, 0.16f, 0.28f, 0.85f)
            shapes.rect(btn.bounds.x, btn.bounds.y, btn.bounds.width, btn.bounds.height)
        }
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
        // The batch begins only after the shape renderer has ended, because the two cannot be
        // active together.
        batch.begin()
        hudFont.draw(batch, statusMessage, 12f, 756f)
        for (btn in debugHudButtons) {
            // Halign 1 centres each label within its button, inset by 2 px on each side.
            hudFont.draw(batch, btn.label(), btn.bounds.x + 2f, btn.bounds.y + btn.bounds.height - 6f, btn.bounds.width - 4f, 1, false)
        }
        batch.end()
    }

    // ── Save page management ──────────────────────────────────────────────────

    /** Switch active save page; resets scroll and refreshes thumbnails. */
    private fun switchSavePage(newPage: Int) {
        // Only pages 0–3 exist. The check after the clamp skips the click and the thumbnail
        // refresh when the page would not change.
        val clamped = newPage.coerceIn(0, 3)
        if (clamped == currentSavePage) return
        currentSavePage = clamped; saveScrollOffset = 0f
        savePageExitTimerSec = 0f; savePageEnterTimerSec = 0f
        // Pages are 72° apart starting at 36°, so page 3 points to 252°.
        clockNeedleTargetDeg = 36f + clamped * 72f
        refreshSlotThumbnails()
        audioManager.playSe("misc\\Click01.wav")
    }

    // ── Save screen layout helpers ─────────────────────────────────────────────

    /** Returns the card bounds for visible-index [visIdx] (0 = topmost), applying scroll + fan arc. */
    private fun saveSlotCardBounds(visIdx: Int, pageSlideX: Float): Rectangle {
        // Whole cards scrolled past are taken from the offset, and the remaining fraction shifts
        // every card up smoothly. For an offset of 2.4, frac is 0.4 and visible index 1 sits at
        // position 0.6.
        val baseIdx  = saveScrollOffset.toInt().coerceIn(0, 18)
        val frac     = (saveScrollOffset - baseIdx).coerceIn(0f, 1f)
        val visPos   = visIdx - frac

        // Signed normalized position; the card's right edge bows out by amp × n²
        val centerNorm = (visPos / 5f - 0.5f) * 2f
        val amp        = 72f

        val cardW = 666f; val cardH = 88f
        val slotCenterX = 786f + amp * (centerNorm * centerNorm)
        // The clamp stops a slide-out offset from pushing cards further left than -820.
        val slotLeftX   = (slotCenterX - cardW + pageSlideX).coerceAtLeast(-820f)
        // Rows step 86 px while cards are 88 px tall, so neighbours overlap by 2 px.
        val slotTopY    = 592f - visPos * 86f
        return Rectangle(slotLeftX, slotTopY, cardW, cardH)
    }
}
