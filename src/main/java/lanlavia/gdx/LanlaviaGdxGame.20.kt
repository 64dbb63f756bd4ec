package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import ktx.app.KtxApplicationAdapter
import lanlavia.config.SystemMessages
import lanlavia.config.VoiceActorChannel
import lanlavia.pack.HonorificsMode
import lanlavia.save.SaveManager

class LanlaviaGdxGame : KtxApplicationAdapter {
    private lateinit var sysMessages: SystemMessages
    private lateinit var voiceChannels: List<VoiceActorChannel>
    private lateinit var saveManager: SaveManager
    private lateinit var audioManager: QlieAudioManager


    // Engine State Models
    private lateinit var previousMode: EngineMode
    private lateinit var mode: EngineMode

    private var configTab = 0

    /**
     * Returns true when the touch was consumed. A right click acts like Close: it saves and
     * restores the previous mode.
     */
    private fun handleConfigTouch(ui: Vector2, button: Int): Boolean {
        if (button == Input.Buttons.RIGHT) {
            saveManager.saveSystemData()
            triggerUiOverlay("スクリプト\\config\\fadeout01.b")
            mode = previousMode
            return true
        }

        // Tab switching
        for (t in 0..3) {
            // Tabs sit at x = 110, 246, 382 and 518, each 128 wide with 8-unit gaps.
            val tx = 110f + t * 136f
            val ty = 704f
            if (Rectangle(tx, ty, 128f, 32f).contains(ui.x, ui.y)) {
                switchConfigTab(t)
                return true
            }
        }

        // Reset button
        if (Rectangle(764f, 696f, 100f, 40f).contains(ui.x, ui.y)) {
            showConfirmModal(sysMessages.configResetText, "スクリプト\\dialog\\english\\初期設定に戻します。よろしいですか？.png") {
                saveManager.resetConfigToDefaults()
                // Runs only after confirmation; it pushes the restored volumes into playback so
                // they apply at once.
                audioManager.bgmVolume = saveManager.bgmVolume
                audioManager.voiceVolume = saveManager.voiceVolume
                audioManager.seVolume = saveManager.seVolume
            }
            return true
        }

        // Close button
        if (Rectangle(874f, 696f, 100f, 40f).contains(ui.x, ui.y)) {
            saveManager.saveSystemData()
            triggerUiOverlay("スクリプト\\config\\fadeout01.b")
            mode = previousMode
            return true
        }

        if (configTab == 0) {
            // Sliders
            for (i in 0..3) {
                val bx = 340f
                // Slider rows sit at y = 598, 544, 490 and 436.
                val by = 598f - i * 54f
                if (Rectangle(bx - 10f, by - 10f, 340f, 34f).contains(ui.x, ui.y)) {
                    // Maps the touch onto the 320-unit track starting at bx. The hit box reaches
                    // 10 units left and 20 right of the track, so the ratio is clamped to 0..1.
                    // Example: ui.x = 500 gives (500 - 340) / 320 = 0.5.
                    val ratio = ((ui.x - bx) / 320f).coerceIn(0f, 1f)
                    when (i) {
                        0 -> { saveManager.bgmVolume = ratio; audioManager.bgmVolume = ratio }
                        1 -> { saveManager.voiceVolume = ratio; audioManager.voiceVolume = ratio }
                        2 -> { saveManager.seVolume = ratio; audioManager.seVolume = ratio }
                        // The auto speed is inverted: a full slider gives the shortest delay.
                        // Ratio 0 gives 4.0 s, 0.5 gives 2.25 s and 1 gives 0.5 s.
                        3 -> saveManager.autoSpeedSec = (4.0f - ratio * 3.5f).coerceIn(0.4f, 4.0f)
                    }
                    saveManager.saveSystemData()
                    return true
                }
            }

            // Toggles
            // 1. Skip All Unread
            if (Rectangle(200f, 368f, 240f, 32f).contains(ui.x, ui.y)) {
                saveManager.skipAllUnread = !saveManager.skipAllUnread
                saveManager.saveSystemData()
                return true
            }
            // 2. Fullscreen
            if (Rectangle(456f, 368f, 240f, 32f).contains(ui.x, ui.y)) {
                if (Gdx.graphics.isFullscreen) {
                    Gdx.graphics.setWindowedMode(1024, 768)
                    saveManager.fullscreen = false
                } else {
                    Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode)
                    saveManager.fullscreen = true
                }
                saveManager.saveSystemData()
                return true
            }
            // 3. Honorifics toggle
            if (Rectangle(712f, 368f, 240f, 32f).contains(ui.x, ui.y)) {
                saveManager.honorificsMode = if (saveManager.honorificsMode == HonorificsMode.HON) HonorificsMode.NOHON else HonorificsMode.HON
                saveManager.saveSystemData()
                return true
            }

            // Aspect Ratio Cycle (row at y=322)
            if (Rectangle(200f, 322f, 360f, 32f).contains(ui.x, ui.y)) {
                setAspectRatioMode(saveManager.aspectRatioMode.next())
                audioManager.playSe("misc\\Click01.wav")
                return true
            }

            // Background Pan Reset (row at y=322)
            if (Rectangle(580f, 322f, 372f, 32f).contains(ui.x, ui.y)) {
                resetPan()
                audioManager.playSe("misc\\Click01.wav")
                return true
            }
        } else if (configTab == 1) {
            // Voice Cast Toggles (3-column grid)
            voiceChannels.forEachIndexed { i, ch ->
                val col = i % 3
                // Three channels per row, left to right, then downward. Example: channel 4 is col
                // 1, row 1, giving a box at (390, 536).
                val row = i / 3
                val cx = 110f + col * 280f
                val cy = 588f - row * 52f
                if (Rectangle(cx, cy, 260f, 36f).contains(ui.x, ui.y)) {
                    // remove() returns false when the index was absent, so this toggles
                    // membership: a muted actor is unmuted, otherwise muted.
                    if (!saveManager.mutedVoiceActors.remove(ch.index)) {
                        saveManager.mutedVoiceActors.add(ch.index)
                    }
                    saveManager.saveSystemData()
                    return true
                }
            }
        }

        return false
    }

}
