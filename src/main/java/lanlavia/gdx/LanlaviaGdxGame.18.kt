package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Align
import ktx.app.KtxApplicationAdapter
import lanlavia.config.VoiceActorChannel
import lanlavia.save.SaveManager

// The game class holds a routine that paints the contents of one
// settings tab: sliders and labels for sound, a channel grid for voices, text rows for
// the message window, and engine details for the display tab.
class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont

    private lateinit var saveManager: SaveManager
    private lateinit var voiceChannels: List<VoiceActorChannel>

    private var panOffsetX = 0f
    private var panOffsetY = 0f

    private fun drawConfigTabContents(
        tab: Int, 
        offsetX: Float, 
        alpha: Float,
        sliderThumbTex: Texture?,
        onOffTex0: Texture?,
        onOffTex2: Texture?
    ) {
        // Below this alpha the tab is treated as fully faded out, and nothing is drawn or begun.
        if (alpha <= 0.01f) return
        
        when (tab) {
            0 -> { // Audios
                // The auto-speed slider is inverted, so a shorter delay fills more. For example,
                // 2.25s gives (4 - 2.25) / 3.5 = 0.5, and anything outside 0.5–4.0s is clamped to
                // the track ends.
                val items = listOf(
                    saveManager.bgmVolume,
                    saveManager.voiceVolume,
                    saveManager.seVolume,
                    ((4f - saveManager.autoSpeedSec) / 3.5f).coerceIn(0f, 1f) // Slider representation (4.0s to 0.5s -> 0.0 to 1.0)
                )
                val labels = listOf(
                    "BGM Volume (${(saveManager.bgmVolume * 100).toInt()}%)",
                    "Voice Volume (${(saveManager.voiceVolume * 100).toInt()}%)",
                    "SFX Volume (${(saveManager.seVolume * 100).toInt()}%)",
                    "Auto Speed (%.1fs delay)".format(saveManager.autoSpeedSec)
                )

                // 1. Draw Sliders using ShapeRenderer
                Gdx.gl.glEnable(GL20.GL_BLEND)
                // Without this blend, the alpha in setColor would not fade the tracks and boxes
                // during tab transitions.
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                items.forEachIndexed { i, pct ->
                    val bx = 340f + offsetX
                    // This 54px row spacing must match the label loop below, or the labels and
                    // thumbs drift off their tracks.
                    val by = 598f - i * 54f

                    // Draw Slider Track (Dark Track)
                    shapes.setColor(0.14f, 0.18f, 0.28f, alpha)
                    shapes.rect(bx, by, 320f, 14f)

                    // Draw Slider Track Value Fill (Gold Progress)
                    shapes.setColor(0.84f, 0.70f, 0.42f, alpha)
                    shapes.rect(bx, by, 320f * pct, 14f)
                }

                // Draw Checkboxes and Combobox background for Display settings
                // Bounds:
                // 1. Skip Unread toggle: x=200, y=368, w=240, h=32
                // 2. Fullscreen toggle: x=456, y=368, w=240, h=32
                // 3. Honorifics combobox: x=712, y=368, w=240, h=32
                // 4. Aspect Ratio combobox: x=200, y=322, w=360, h=32
                // 5. Pan Reset button: x=580, y=322, w=372, h=32
                shapes.setColor(0.20f, 0.28f, 0.46f, 0.95f * alpha)
                shapes.rect(200f + offsetX, 368f, 240f, 32f)
                shapes.rect(456f + offsetX, 368f, 240f, 32f)
                shapes.rect(712f + offsetX, 368f, 240f, 32f)
                shapes.rect(200f + offsetX, 322f, 360f, 32f)
                shapes.rect(580f + offsetX, 322f, 372f, 32f)
                // The ShapeRenderer pass must end before batch.begin(), because the two renderers
                // cannot be active at the same time.
                shapes.end()
                // Blending is turned off again once the shapes are drawn, because the SpriteBatch
                // manages its own blend state.
                Gdx.gl.glDisable(GL20.GL_BLEND)

                // 2. Draw slider labels & thumbs using SpriteBatch
                batch.begin()
                speakerFont.color = Color(0.99f, 0.88f, 0.56f, alpha)
                speakerFont.draw(batch, "SOUND & SYSTEM SETTINGS", 116f + offsetX, 682f)

                labels.forEachIndexed { i, name ->
                    val by = 598f - i * 54f
                    hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                    hudFont.draw(batch, name, 120f + offsetX, by + 16f)

                    if (sliderThumbTex != null) {
                        batch.setColor(1f, 1f, 1f, alpha)
                        // Subtracting 10 (half the 20px thumb width) centres the thumb on the fill
                        // edge. At 0.5 the thumb spans 490–510 with no offset.
                        val thumbX = 340f + offsetX + 320f * items[i] - 10f
                        batch.draw(sliderThumbTex, thumbX, by - 4f, 20f, 22f)
                    }
                }

                // Draw labels for Display settings
                val skipText = if (saveManager.skipAllUnread) "Skip: ALL TEXT" else "Skip: READ ONLY"
                // Fullscreen state is read live from the backend rather than from saved settings.
                val fsText = if (com.badlogic.gdx.Gdx.graphics.isFullscreen) "Display: FULLSCREEN" else "Display: WINDOWED"
                val honText = "Honorifics: ${saveManager.honorificsMode}"
                val aspectText = "Aspect Ratio: ${saveManager.aspectRatioMode.displayName}"
                // Only an exact (0, 0) offset counts as centred.
                val panResetText = if (panOffsetX == 0f && panOffsetY == 0f) "Pan: Center (0, 0) [Drag to Move]" else "Pan: (${panOffsetX.toInt()}, ${panOffsetY.toInt()}) [Reset to Center]"

                hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                // Each label is drawn 22px above its box bottom and uses the box width for
                // centring, so the text sits inside the matching rect.
                hudFont.draw(batch, skipText, 200f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, fsText, 456f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, honText, 712f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, aspectText, 200f + offsetX, 344f, 360f, Align.center, false)
                hudFont.draw(batch, panResetText, 580f + offsetX, 344f, 372f, Align.center, false)

                // The fonts and batch are shared, so their tints are reset here to keep the fade
                // alpha from leaking into later drawing.
                hudFont.color = Color.WHITE
                speakerFont.color = Color.WHITE
                batch.setColor(1f, 1f, 1f, 1f)
                batch.end()
            }
            1 -> { // Voices
                batch.begin()
                speakerFont.color = Color(0.99f, 0.88f, 0.56f, alpha)
                speakerFont.draw(batch, "CHARACTER VOICE CHANNELS (voicedata.dat)", 116f + offsetX, 682f)

                hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                // Channels laid out in a three-column grid
                voiceChannels.forEachIndexed { i, ch ->
                    val col = i % 3
                    val row = i / 3
                    // Channels fill the grid row by row. Index 4 gives column 1 and row 1, which
                    // is x = 390 and y = 536 before offsetX.
                    val cx = 110f + col * 280f + offsetX
                    val cy = 588f - row * 52f
                    
                    // Mute state is keyed by the channel's own index, not by its position in this
                    // list.
                    val isMuted = saveManager.mutedVoiceActors.contains(ch.index)
                    // If onOffTex2 is missing, active channels reuse onOffTex0. If both are null,
                    // only the text tag is drawn.
                    val tex = if (isMuted) onOffTex0 else (onOffTex2 ?: onOffTex0)
                    if (tex != null) {
                        batch.setColor(1f, 1f, 1f, alpha)
                        batch.draw(tex, cx, cy, 32f, 32f)
                    }
                    val stateTag = if (isMuted) "[MUTED]" else "[ACTIVE]"
                    hudFont.draw(batch, "$stateTag ${ch.displayLabel}", cx + 40f, cy + 22f)
                }

                hudFont.color = Color.WHITE
                speakerFont.color = Color.WHITE
                batch.setColor(1f, 1f, 1f, 1f)
                batch.end()
            }
            2 -> { // Texts
                batch.begin()
                speakerFont.color = Color(0.99f, 0.88f, 0.56f, alpha)
                speakerFont.draw(batch, "TEXT & MESSAGE WINDOW SETTINGS", 116f + offsetX, 682f)

                hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                hudFont.draw(batch, "Auto-Advance Wait: %.1fs (adjust on System tab)".format(saveManager.autoSpeedSec), 120f + offsetX, 588f)
                hudFont.draw(batch, "Unread Skip Mode: ${if (saveManager.skipAllUnread) "All Text" else "Read Only"}", 120f + offsetX, 548f)
                hudFont.draw(batch, "Honorifics Mode: ${saveManager.honorificsMode}", 120f + offsetX, 508f)
                hudFont.draw(batch, "Click dialogue toggles on System tab to customize.", 120f + offsetX, 468f)
                
                hudFont.color = Color.WHITE
                speakerFont.color = Color.WHITE
                batch.end()
            }
            else -> { // Display & Engine Info
                batch.begin()
                speakerFont.color = Color(0.99f, 0.88f, 0.56f, alpha)
                speakerFont.draw(batch, "GAME DISPLAY & ENGINE INFO", 116f + offsetX, 682f)

                hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                hudFont.draw(batch, "Aspect Ratio: ${saveManager.aspectRatioMode.displayName}", 120f + offsetX, 588f)
                hudFont.draw(batch, "Renderer: OpenGL Shader Rules & Mosaic Transitions (フェード)", 120f + offsetX, 548f)
                hudFont.draw(batch, "Audio: 35-Channel Decrypted Ogg Vorbis Stream", 120f + offsetX, 508f)
                hudFont.draw(batch, "Save Format: Native Cross-Play SystemData.dat + SaveData*.svd", 120f + offsetX, 468f)

                hudFont.color = Color.WHITE
                speakerFont.color = Color.WHITE
                batch.end()
            }
        }
    }

}
