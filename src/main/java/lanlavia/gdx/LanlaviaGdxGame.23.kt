package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import ktx.app.KtxApplicationAdapter
import lanlavia.config.GameDatConfig
import lanlavia.config.SystemMessages
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.save.SaveManager
import lanlavia.save.SaveSlotMetadata
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioVm

class LanlaviaGdxGame(private val vfs: QlieVirtualFileSystem) : KtxApplicationAdapter {

    private lateinit var gameDat: GameDatConfig
    private lateinit var sysMessages: SystemMessages
    private lateinit var saveManager: SaveManager
    private lateinit var campaign: CampaignConductor

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer

    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager

    private lateinit var videoPlayer: lanlavia.video.VideoPlayerPlatform

    private var fontGenerator: FreeTypeFontGenerator? = null
    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont

    private var mode: EngineMode = EngineMode.TITLE
    private lateinit var vm: ScenarioVm

    private var transitionShader: ShaderProgram? = null
    private var mosaicShader: ShaderProgram? = null

    private var solidBlackTex: Texture? = null
    private var solidWhiteTex: Texture? = null

    private var prevSceneFbo: com.badlogic.gdx.graphics.glutils.FrameBuffer? = null

    private var statusMessage: String = ""

    /** スロットサムネイル Texture のキャッシュ。 */
    private val slotThumbnailTextures = HashMap<Int, Texture>()

    companion object {}

    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO,
    }

    /**
     * 現在の画面バックバッファをサムネイルサイズの PNG バイト列にキャプチャする。
     * 失敗した場合は null を返す。
     */
    private fun captureThumbnailPngBytes(): ByteArray? = runCatching {
        // バックバッファ全体を Pixmap として読み出す
        val fullPixmap = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
        val thumbW = gameDat.thumWidth
        val thumbH = gameDat.thumHeight
        val thumb = Pixmap(thumbW, thumbH, Pixmap.Format.RGBA8888)
        // YDown 変換: createFromFrameBuffer は OpenGL の YUp 座標でピクセルが読み出されるため、
        // 縦反転した位置から読み取り直す（src_y = height - 1 - dst_y * height / thumbH）。
        for (y in 0 until thumbH) {
            // Nearest-neighbour sampling with integer division and a vertical flip. For a 720-row
            // buffer and thumbH 90, y=0 reads row 719 and y=89 reads row 720-1-712 = 7.
            val srcY = fullPixmap.height - 1 - (y * fullPixmap.height / thumbH)
            for (x in 0 until thumbW) {
                // Integer division picks one source pixel per thumbnail pixel with no averaging.
                // For width 1280 and thumbW 160, x=1 reads column 8.
                val srcX = x * fullPixmap.width / thumbW
                thumb.drawPixel(x, y, fullPixmap.getPixel(srcX, srcY))
            }
        }
        // PNG バイト列化: 一時ファイル経由（GDX の PixmapIO.writePNG は FileHandle 必須）
        val tmpFile = java.io.File.createTempFile("lanlavia_thumb", ".png")
        com.badlogic.gdx.graphics.PixmapIO.writePNG(com.badlogic.gdx.files.FileHandle(tmpFile), thumb)
        val bytes = tmpFile.readBytes()
        tmpFile.delete()
        thumb.dispose()
        fullPixmap.dispose()
        bytes
    }.getOrNull()

    /**
     * VM の現在状態をスロット 0（クイックセーブ）に保存する。
     * RouteFlags は CampaignConductor から取得して含める。
     */
    private fun quickSave() {
        // Any failure in capture yields null, and the slot is still saved without a thumbnail. It
        // captures whatever the back buffer currently holds.
        val thumb = captureThumbnailPngBytes()
        val snap = vm.snapshot()
        val meta = saveManager.saveSlot(
            slot = 0,
            snapshot = snap,
            inGameDate = vm.inGameDate,
            routeName = vm.routeName,
            routeFlags = campaign.routeFlags,
            thumbnailPngBytes = thumb,
        )
        // Only the part after the last backslash of the script path is shown. A path with no
        // backslash is shown whole.
        statusMessage = "QuickSaved [${meta.inGameDate}] ${meta.scriptPath.substringAfterLast('\\')} #${meta.instructionPointer}"
    }

    /**
     * スロット 0 が空でない場合、確認モーダルを表示し、確認後にスロット 0 の状態を復元する。
     */
    private fun quickLoad() {
        // The slot is read before the modal opens, so confirming restores this metadata, not a
        // later re-read.
        val slot = saveManager.loadSlot(0)
        if (slot == null) {
            statusMessage = "No QuickSave found"
            return
        }
        showConfirmModal(
            prompt = sysMessages.quickLoadText,
            englishPngPath = "スクリプト\\dialog\\english\\クイックロ-ドします。よろしいですか？.png",
            onConfirm = { restoreFromSaveSlot(slot) },
        )
    }

    /**
     * [slot] のシナリオ・スプライト・背景・BGM 状態を復元してゲームプレイモードに遷移する。
     *
     * スクリプトを読み直し、VM は [ScenarioVm.loadSnapshot] で状態を復元する。
     * ルートフラグは [CampaignConductor.routeFlags] に反映する。
     */
    private fun restoreFromSaveSlot(slot: SaveSlotMetadata) {
        // Voice and SE from the current scene are stopped before the saved state replaces it.
        audioManager.stopAllVoiceAndSe()
        val script = lanlavia.script.ScenarioParser
            .parse(slot.scriptPath, vfs.readTextShiftJis(slot.scriptPath))
        // putAll merges: flags absent from the slot keep their current values rather than being
        // cleared.
        campaign.routeFlags.putAll(slot.routeFlags)
        vm.loadSnapshot(
            script = script,
            instructionPointer = (slot.instructionPointer - 1).coerceAtLeast(0),
            backgroundSymbol = slot.backgroundSymbol,
            backgroundVfsPath = slot.backgroundVfsPath,
            sprites = slot.parseSprites(),
            bgmSymbol = slot.bgmSymbol,
            bgmVfsPath = slot.bgmVfsPath,
            inGameDate = slot.inGameDate,
            routeName = slot.routeName,
        )
        // The mode must be GAMEPLAY before advanceStep runs from the restored pointer.
        mode = EngineMode.GAMEPLAY
        advanceStep()
    }

    override fun resize(width: Int, height: Int) = recreateViewport(width, height)

    override fun dispose() {
        // Each release is wrapped on its own so one failure does not skip the rest. This includes
        // an uninitialized lateinit property, which throws on access.
        runCatching { videoPlayer.dispose() }
        runCatching { audioManager.dispose() }
        runCatching { textureLoader.dispose() }
        runCatching { transitionShader?.dispose() }
        runCatching { mosaicShader?.dispose() }
        runCatching { solidBlackTex?.dispose() }
        runCatching { solidWhiteTex?.dispose() }
        runCatching { prevSceneFbo?.dispose() }
        slotThumbnailTextures.values.forEach { runCatching { it.dispose() } }
        runCatching { dialogueFont.dispose() }
        runCatching { speakerFont.dispose() }
        runCatching { hudFont.dispose() }
        runCatching { fontGenerator?.dispose() }
        runCatching { batch.dispose() }
        runCatching { shapes.dispose() }
        // The VFS is closed last, after every resource above has been released.
        runCatching { vfs.close() }
    }

}
