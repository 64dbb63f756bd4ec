package lanlavia.gdx

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import ktx.app.KtxApplicationAdapter
import ktx.graphics.use
import lanlavia.config.AlbumCgGroup
import lanlavia.pack.QliePackEntry
import lanlavia.save.SaveManager
import lanlavia.script.AssetAliasResolver
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioVm
import lanlavia.video.VideoPlayerPlatform

/**
 * Native libGDX rendering runtime conducting the complete VM loops.
 */
class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var saveManager: SaveManager
    private lateinit var campaign: CampaignConductor
    private lateinit var aliasResolver: AssetAliasResolver
    private lateinit var batch: SpriteBatch
    private lateinit var audioManager: QlieAudioManager
    private lateinit var videoPlayer: VideoPlayerPlatform
    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont
    private val glyphLayout: GlyphLayout
    private var mode: EngineMode
    private lateinit var vm: ScenarioVm
    private var backlogScrollOffset: Int = 0

    private var previousMode: EngineMode
    
    private lateinit var albumLists: Map<String, List<AlbumCgGroup>>
    private val bgmTracks: List<QliePackEntry>
    private var currentAlbumTab: String
    private var currentAlbumPage: Int = 0
    private var fullScreenCgPath: String? = null

    /**
     * Returns true when the click was consumed. The checks run in priority order: an open
     * full-screen CG closes on any click before the tabs or grid can react.
     */
    private fun handleAlbumTouch(ui: Vector2, button: Int): Boolean {
        if (fullScreenCgPath != null) {
            fullScreenCgPath = null
            return true
        }
        // A right click anywhere leaves the album, even over a tab.
        if (button == Input.Buttons.RIGHT) {
            mode = previousMode
            return true
        }
        val tabs = listOf("Celia", "Mio", "Noel", "Lisa", "Etc", "Music Room", "Memory")
        tabs.forEachIndexed { i, label ->
            val tx = 36f + i * 116f
            if (Rectangle(tx, 686f, 110f, 34f).contains(ui.x, ui.y)) {
                currentAlbumTab = label
                currentAlbumPage = 0
                audioManager.playSe("misc\\Click01.wav")
                return true
            }
        }
        if (Rectangle(884f, 686f, 100f, 34f).contains(ui.x, ui.y)) {
            mode = previousMode
            return true
        }
        if (currentAlbumTab == "Music Room") {
            // Only the first 36 tracks get hit boxes: 3 columns by 12 rows. Row 11 sits at y = 624
            // - 11 * 48 = 96.
            val bgmPage = bgmTracks.take(36)
            bgmPage.forEachIndexed { idx, entry ->
                val col = idx % 3
                val row = idx / 3
                val cx = 48f + col * 310f
                val cy = 624f - row * 48f
                if (Rectangle(cx, cy, 296f, 38f).contains(ui.x, ui.y)) {
                    if (saveManager.isBgmUnlocked(entry.path)) {
                        audioManager.playBgm(entry.path)
                    } else {
                        audioManager.playSe("misc\\Cancel01.WAV")
                    }
                    return true
                }
            }
        } else {
            if (currentAlbumTab == "Memory") {
                val heroes = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
                heroes.forEachIndexed { idx, heroine ->
                    val col = idx % 3
                    val row = idx / 3
                    val cx = 80f + col * 290f
                    val cy = 568f - row * 110f
                    if (Rectangle(cx, cy, 260f, 80f).contains(ui.x, ui.y)) {
                        // Cleared routes are matched ignoring case, but heroineRoutes is looked up
                        // by the lowercase name. Both are needed to replay a route.
                        val unlocked = saveManager.clearedRoutes.any { it.equals(heroine, true) }
                        val routeStages = campaign.heroineRoutes[heroine.lowercase()]
                        val targetStage = routeStages?.firstOrNull()
                        if (unlocked && targetStage != null) {
                            audioManager.playSe("misc\\Click01.wav")
                            transitionToCampaignStage(targetStage)
                        } else {
                            audioManager.playSe("misc\\Cancel01.WAV")
                        }
                        return true
                    }
                }
            } else {
                val groups = albumLists[currentAlbumTab] ?: emptyList()
                // Pages hold 12 groups in a 4 by 3 grid. Page 2 starts at group 24, and its bottom
                // row sits at y = 498 - 2 * 190 = 118.
                val startIdx = currentAlbumPage * 12
                val visibleGroups = groups.drop(startIdx).take(12)
                visibleGroups.forEachIndexed { idx, group ->
                    val col = idx % 4
                    val row = idx / 4
                    val cx = 52f + col * 234f
                    val cy = 498f - row * 190f
                    if (Rectangle(cx, cy, 214f, 160f).contains(ui.x, ui.y)) {
                        // Opens the first unlocked variant. The thumbnail is the fallback only if
                        // it is unlocked itself; otherwise the click is refused.
                        val selectedVariant = group.cgVariants.firstOrNull { saveManager.isCgUnlocked(it) } ?: group.thumbnailPath.takeIf { saveManager.isCgUnlocked(it) }
                        if (selectedVariant != null) {
                            fullScreenCgPath = aliasResolver.resolveBackgroundPath(selectedVariant)
                        } else {
                            audioManager.playSe("misc\\Cancel01.WAV")
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    private var onVideoFinished: (() -> Unit)? = null

    private fun renderVideoScreen() {
        if (videoPlayer.isExternalOverlay) {
            ScreenUtils.clear(0f, 0f, 0f, 1f, true)
            return
        }
        if (!videoPlayer.isPlaying()) {
            videoPlayer.stop()
            // The callback is cleared before it runs, so it fires once. A callback that starts
            // another video can also set a new onVideoFinished without it being wiped.
            val callback = onVideoFinished
            onVideoFinished = null
            callback?.invoke()
            return
        }
        val videoTex = videoPlayer.updateTexture()
        batch.use {
            if (videoTex != null) {
                batch.draw(videoTex, 0f, 96f, 1024f, 576f)
            }
            val movieName = videoPlayer.activeMovieName ?: "Movie"
            hudFont.draw(batch, "Playing $movieName — Click / Space / Esc to Skip", 0f, 36f, 1024f, Align.center, false)
        }
    }

    private fun renderBacklogText() {
        speakerFont.draw(batch, "Dialogue Backlog (Up/Down/Wheel to scroll, L or Esc to close)", 64f, 704f)
        val historyList = vm.backlog
        val linesPerPage = 7
        // The offset counts entries back from the newest. With 20 entries and offset 3, endIdx is
        // 17 and startIdx is 10, so entries #11 to #17 show.
        val endIdx = (historyList.size - backlogScrollOffset).coerceIn(0, historyList.size)
        val startIdx = (endIdx - linesPerPage).coerceAtLeast(0)
        
        var curY = 664f
        for (idx in startIdx until endIdx) {
            val entry = historyList[idx]
            val label = buildString {
                append("#${idx + 1} ")
                if (!entry.speaker.isNullOrBlank()) {
                    append("【${entry.speaker}】 ")
                }
                if (!entry.voiceId.isNullOrBlank()) {
                    append("[Voice: ${entry.voiceId}]")
                }
            }
            hudFont.draw(batch, label, 68f, curY)
            curY -= 22f

            // Draw wrapped dialogue text
            glyphLayout.setText(dialogueFont, entry.text, Color.WHITE, 884f, Align.left, true)
            dialogueFont.draw(batch, glyphLayout, 68f, curY)
            // Each entry moves down by its wrapped height, so long lines push later ones lower.
            // Nothing clips them.
            curY -= glyphLayout.height + 24f
        }
    }

    private fun findClickedChoice(mx: Float, my: Float, count: Int): Int {
        val boxW = 660f
        val boxH = 42f
        // Boxes are centred: startX = (1024 - 660) / 2 = 182. Each box sits 60 below the last, 42
        // tall with an 18 gap.
        val startX = (1024f - boxW) / 2f
        val startY = 480f

        for (i in 0 until count) {
            val boxY = startY - i * (boxH + 18f)
            if (mx in startX..(startX + boxW) && my in boxY..(boxY + boxH)) {
                return i
            }
        }
        // -1 means the click hit no choice box.
        return -1
    }
}
