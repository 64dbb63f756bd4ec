package lanlavia.gdx

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import kotlin.math.abs
import kotlin.math.sin

class LanlaviaGdxGame : KtxApplicationAdapter {

    // Active-action state
    private var activeActionCharKey: String? = null
    private var activeActionName: String? = null
    private var actionTimerSec: Float = 0f

    private lateinit var batch: SpriteBatch

    /**
     * Draws the sprite layer and the optional overlay into [batch] at [alpha],
     * offset by the screen shake and by the motion of the acting sprite.
     */
    private fun drawSpriteLayer(sprites: List<RenderedSprite>, overlay: Texture?,
                                alpha: Float, shakeX: Float, shakeY: Float) {
        if (alpha <= 0f) return
        if (sprites.isEmpty() && overlay == null) return
        if (EngineTrace.enabled && alpha < 1f) {
            // take(4) trims the float for the log, e.g. 0.123456 becomes "0.12".
            EngineTrace.log("RENDER spriteLayer alpha=${alpha.toString().take(4)} " +
                    "chars=[${sprites.joinToString(",") { it.charKey }}]")
        }
        batch.setColor(1f, 1f, 1f, alpha)
        sprites.forEach { sprite ->
            if (sprite.centerX > 1024f) return@forEach
            val tex = sprite.texture
            val isActing = actionTimerSec > 0f && sprite.charKey == activeActionCharKey
            val actName  = activeActionName
            // Actions containing "揺" sway sideways; all other actions hop upwards
            val actOffsetX = if (isActing && actName?.contains("揺") == true) {
                sin(actionTimerSec * 45f) * 10f
            } else 0f
            // The hop uses the absolute sine, so the sprite only rises, between 0 and 18 px above
            // its base.
            val actOffsetY = when {
                !isActing -> 0f
                actName?.contains("揺") == true -> 0f
                else -> abs(sin(actionTimerSec * 14f)) * 18f
            }
            val drawX = sprite.centerX - tex.width / 2f + shakeX + actOffsetX
            val drawY = shakeY + actOffsetY
            batch.draw(tex, drawX, drawY)
        }
        if (overlay != null) {
            // Overlays of at least 1000×720 are stretched to the full 1024×768 screen. Smaller
            // ones keep their size, centred and raised 36 px.
            if (overlay.width >= 1000 && overlay.height >= 720) {
                batch.draw(overlay, shakeX, shakeY, 1024f, 768f)
            } else {
                val ox = (1024f - overlay.width) / 2f + shakeX
                val oy = (768f - overlay.height) / 2f + 36f + shakeY
                batch.draw(overlay, ox, oy)
            }
        }
        // Restores the opaque tint so later draws are not faded by this layer's alpha.
        batch.setColor(1f, 1f, 1f, 1f)
    }

}
