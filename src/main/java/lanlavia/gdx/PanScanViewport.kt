package lanlavia.gdx

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.utils.viewport.Viewport

/**
 * Viewport that fills the whole screen while keeping one axis of the target world.
 * - Wider screens keep the full target width and show less height
 * - Narrower screens keep the full target height and show less width
 */
internal class PanScanViewport(
    private val targetWorldWidth: Float,
    private val targetWorldHeight: Float,
    camera: OrthographicCamera,
) : Viewport() {
    init {
        this.camera = camera
    }

    override fun update(screenWidth: Int, screenHeight: Int, centerCamera: Boolean) {
        setScreenBounds(0, 0, screenWidth, screenHeight)

        // A minimised window can report 0×0. Clamping to 1 avoids dividing by zero here.
        val sw = screenWidth.toFloat().coerceAtLeast(1f)
        val sh = screenHeight.toFloat().coerceAtLeast(1f)
        val screenAspect = sw / sh
        val targetAspect = targetWorldWidth / targetWorldHeight

        if (screenAspect >= targetAspect) {
            // Wider than the target aspect: lock horizontal scale and crop vertically.
            setWorldWidth(targetWorldWidth)
            // 2560×1080 with a 1280×720 target gives 1280 × 540.
            setWorldHeight(targetWorldWidth / screenAspect)
        } else {
            // Narrower than the target aspect: lock vertical scale and shrink horizontally.
            setWorldHeight(targetWorldHeight)
            // 1920×1200 with a 1280×720 target gives 1152 × 720. World and screen share an aspect,
            // so scaling is uniform with no bars.
            setWorldWidth(targetWorldHeight * screenAspect)
        }

        apply(centerCamera)
    }
}
