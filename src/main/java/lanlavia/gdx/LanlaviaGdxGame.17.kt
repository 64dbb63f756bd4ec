package lanlavia.gdx

import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import ktx.app.KtxApplicationAdapter
import lanlavia.config.SystemMessages
import lanlavia.save.SaveManager
import lanlavia.save.SaveSlotMetadata
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioVm

class LanlaviaGdxGame : KtxApplicationAdapter {

    // ENGINE STATES
    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO
    }

    private lateinit var sysMessages: SystemMessages

    private lateinit var saveManager: SaveManager

    private lateinit var campaign: CampaignConductor

    private lateinit var audioManager: QlieAudioManager

    private var mode = EngineMode.TITLE
    private var previousMode = EngineMode.TITLE
    private var isSaveScreenMode = false

    private lateinit var vm: ScenarioVm

    private var configTab = 0
    private var configPrevTab = 0
    private var configTabExitTimerSec = 0f                // 前タブの退場タイマー（秒）
    private var configTabEnterTimerSec = 0f               // 新タブの登場タイマー（秒）

    private lateinit var statusMessage: String

    // SAVE/LOAD SYSTEM STATES
    private var currentSavePage = 0 // 0 to 3
    private var saveScrollOffset = 0f // Vertical scroll offset (0.0 to 18.0 in UI rows space)

    /** Handles touch/click inputs inside SAVE_LOAD scrolling card grid viewer */
    private fun handleSaveLoadTouch(ui: Vector2, button: Int): Boolean {
        // Scroll arrows (Up/Down)
        if (Rectangle(16f, 550f, 72f, 48f).contains(ui.x, ui.y)) {
            // Scrolls four rows per press, clamped to the same 0 to 18 range the card test
            // assumes.
            saveScrollOffset = (saveScrollOffset - 4f).coerceIn(0f, 18f)
            return true // Scroll Up
        }
        if (Rectangle(16f, 190f, 72f, 48f).contains(ui.x, ui.y)) {
            saveScrollOffset = (saveScrollOffset + 4f).coerceIn(0f, 18f)
            return true // Scroll Down
        }

        // Cards selection hit testing
        val startSlot = saveScrollOffset.toInt().coerceIn(0, 18)
        for (visIdx in 0 until 6) {
            val idx = startSlot + visIdx
            // Keeps the index within the 25 cards of one page.
            if (idx >= 25) break
            val bounds = saveSlotCardBounds(visIdx, 0f)
            if (bounds.contains(ui.x, ui.y)) {
                // Slots are numbered from 1 across four pages of 25. Page 2, card 3 gives index 53
                // and slot 54.
                val globalIdx = currentSavePage * 25 + idx
                val slotNum = globalIdx + 1

                val metadataOpt = saveManager.loadSlot(slotNum)

                // Right-click on an occupied card asks to delete it. On an empty card it leaves
                // the screen, like a right-click elsewhere.
                if (button == com.badlogic.gdx.Input.Buttons.RIGHT) {
                    // Right-click to delete slot metadata with CONFIRM DIALOG
                    if (metadataOpt != null) {
                        showConfirmModal(
                            sysMessages.deleteText,
                            "スクリプト\\dialog\\english\\デ-タを消去します。よろしいですか？.png"
                        ) {
                            saveManager.deleteSlot(slotNum)
                            refreshSlotThumbnails()
                            statusMessage = "Deleted Slot #$slotNum"
                        }
                        return true
                    }
                    triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
                    mode = previousMode
                    return true
                }

                if (isSaveScreenMode) {
                    // Save the game state inside this slot, confirming first if the slot is occupied
                    fun performSave() {
                        val thumbBytes = captureThumbnailPngBytes()
                        val snap = vm.snapshot()
                        val d = vm.getInGameDate()
                        val r = vm.getRouteName()
                        saveManager.saveSlot(
                            slotNum,
                            snap,
                            inGameDate = d,
                            routeName = r,
                            routeFlags = campaign.routeFlags,
                            thumbnailPng = thumbBytes
                        )
                        refreshSlotThumbnails() // Refresh thumbnails
                        statusMessage = "Saved to Slot #$slotNum"
                    }

                    // Only an occupied slot asks before overwriting. An empty slot saves at once.
                    if (metadataOpt != null) {
                        showConfirmModal(
                            sysMessages.overSaveText,
                            "スクリプト\\dialog\\english\\上書きします。よろしいですか？.png",
                            ::performSave
                        )
                    } else {
                        performSave()
                    }
                    return true
                } else {
                    // Load and restore slot state
                    metadataOpt ?: return true // slot is empty
                    restoreFromSaveSlot(metadataOpt)
                    return true
                }
            }
        }

        // Right-click cancel/exit
        if (button == com.badlogic.gdx.Input.Buttons.RIGHT) {
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = previousMode
            return true
        }

        // Page tabs switching buttons (1-4)
        for (p in 0 until 4) {
            // Page tabs sit 84 units apart, so page 3 starts at x = 392.
            val px = 140f + p * 84f
            val py = 20f
            if (Rectangle(px, py, 74f, 36f).contains(ui.x, ui.y)) {
                switchSavePage(p) // switch page
                return true
            }
        }

        // Back Buttons: TITLE MENU & PREVIOUS SCREEN
        if (Rectangle(764f, 16f, 100f, 40f).contains(ui.x, ui.y)) {
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = EngineMode.TITLE
            return true
        }
        if (Rectangle(874f, 16f, 100f, 40f).contains(ui.x, ui.y)) {
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = previousMode
            return true
        }
        // Returns false so the caller can handle a touch that hit nothing here.
        return false
    }

    /** 設定タブを切り替え、タブ切替タイマーをリセットしてクリック音を鳴らす */
    private fun switchConfigTab(newTab: Int) {
        // Re-selecting the current tab does not restart the animation or play the click.
        if (newTab == configTab) return
        configPrevTab = configTab
        configTab = newTab
        // Both timers restart together, so the old tab's exit and the new tab's entry play from
        // the start.
        configTabExitTimerSec = 0f
        configTabEnterTimerSec = 0f
        audioManager.playSe("misc\\Click01.wav")
    }

}
