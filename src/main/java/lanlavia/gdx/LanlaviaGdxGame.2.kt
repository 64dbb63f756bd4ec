package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import lanlavia.config.AlbumCgGroup
import lanlavia.config.AvgSystemSettings
import lanlavia.config.GameDatConfig
import lanlavia.config.SystemDatParser
import lanlavia.config.SystemMessages
import lanlavia.config.VoiceActorChannel
import lanlavia.crypto.QlieBufferCipher
import lanlavia.pack.QliePackEntry
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.save.AspectRatioMode
import lanlavia.save.SaveManager
import lanlavia.script.AssetAliasResolver
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioParser
import lanlavia.script.ScenarioVm
import lanlavia.video.OgvVideoPlayer
import lanlavia.video.VideoPlayerPlatform

/**
 * ゲーム本体のアプリケーションアダプタ。エンジンの起動、カメラのパン制御、
 * 桜・雨の天候エフェクト描画などを担う。
 */
class LanlaviaGdxGame(
    private val vfs: QlieVirtualFileSystem,
    private val initialScriptQuery: String?,
    private val customVideoPlayer: VideoPlayerPlatform? = null
) : KtxApplicationAdapter {

    private lateinit var gameDat: GameDatConfig
    private lateinit var sysMessages: SystemMessages
    private lateinit var voiceChannels: List<VoiceActorChannel>
    private lateinit var albumLists: Map<String, List<AlbumCgGroup>>
    private lateinit var avgSettings: AvgSystemSettings
    private lateinit var saveManager: SaveManager
    private lateinit var campaign: CampaignConductor
    private lateinit var aliasResolver: AssetAliasResolver

    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: com.badlogic.gdx.utils.viewport.Viewport
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: com.badlogic.gdx.utils.viewport.Viewport
    private var panOffsetX = 0f

    fun updateCameraPan() {
        if (saveManager.aspectRatioMode != AspectRatioMode.FILL_WIDE_PAN) {
            // Every mode other than FILL_WIDE_PAN drops any stored offset, so the camera stays
            // centred.
            panOffsetX = 0f; panOffsetY = 0f
        } else {
            // Pan range is half of how far the 1024x768 world exceeds the viewport on each axis,
            // for example a worldWidth of 768 gives maxPanX = 128. A viewport at least as large as
            // the world clamps this to 0, so no pan.
            val maxPanX = ((1024f - viewport.worldWidth) / 2f).coerceAtLeast(0f)
            val maxPanY = ((768f - viewport.worldHeight) / 2f).coerceAtLeast(0f)
            panOffsetX = panOffsetX.coerceIn(-maxPanX, maxPanX)
            panOffsetY = panOffsetY.coerceIn(-maxPanY, maxPanY)
        }
        // 512,384 is the centre of the 1024x768 world, and the clamped offset moves the camera
        // away from it.
        camera.position.set(512f + panOffsetX, 384f + panOffsetY, 0f)
        camera.update()
    }

    fun resetPan() { panOffsetX = 0f; panOffsetY = 0f; updateCameraPan() }
    private var panOffsetY = 0f
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager
    private lateinit var videoPlayer: VideoPlayerPlatform
    private val scenarioEntries: List<QliePackEntry>
    private var currentScenarioIndex = 0
    private lateinit var vm: ScenarioVm

    private var uiAnimTimeSec = 0f

    // シェーダーエフェクト
    private var transitionShader: ShaderProgram? = null
    private var mosaicShader: ShaderProgram? = null
    private var solidBlackTex: Texture? = null
    private var solidWhiteTex: Texture? = null
    private var prevSceneFbo: FrameBuffer? = null

    // --- 天候エフェクト ---
    private var currentWeatherEffect: String? = null
    private val sakuraParticles = ArrayList<SakuraParticle>()

    // 起動処理の各段階を計測してトレースに出力する
    private fun <T> bootStep(label: String, block: () -> T): T {
        val t0 = EngineTrace.nowNanos()
        // If the block throws, no timing line is logged and the exception propagates.
        val result = block()
        EngineTrace.log("BOOT $label=${EngineTrace.msSince(t0)}ms")
        return result
    }

    override fun create() {
        EngineTrace.log(
            "BOOT create() entered ${EngineTrace.msSinceProcessStart()}ms after process start " +
                "(before this: JVM start + VFS mount) tracing=${EngineTrace.enabled} " +
                "slowFrameMs=${EngineTrace.slowFrameThresholdMs()} " +
                "(disable with -Dwalkure.trace=off)"
        )
        gameDat = bootStep("parseGameDat") { SystemDatParser.parseGameDat(vfs) }
        sysMessages = bootStep("parseSystemMessages") { SystemDatParser.parseSystemMessages(vfs) }
        voiceChannels = bootStep("parseVoiceChannels") { SystemDatParser.parseVoiceChannels(vfs) }
        albumLists = bootStep("parseAlbumLists") { SystemDatParser.parseAlbumLists(vfs) }
        avgSettings = bootStep("parseAvgSettings") { SystemDatParser.parseAvgSettings(vfs) }
        saveManager = bootStep("SaveManager+loadSystemData") {
            SaveManager(vfs.gameDir).apply {
                // The key seed is set before loadSystemData, so it is already in place when that
                // call runs.
                codeKeySeed = QlieBufferCipher.parseCodeKey(gameDat.codeKey)
                loadSystemData()
            }
        }
        campaign = bootStep("CampaignConductor") { CampaignConductor(vfs) }
        val aliasT0 = EngineTrace.nowNanos()
        aliasResolver = AssetAliasResolver(vfs)
        EngineTrace.log("BOOT AssetAliasResolver init=${EngineTrace.msSince(aliasT0)}ms (fade alias tables loaded here)")
        camera = OrthographicCamera().apply { setToOrtho(false, 1024f, 768f) }
        uiCamera = OrthographicCamera().apply { setToOrtho(false, 1024f, 768f) }
        uiViewport = com.badlogic.gdx.utils.viewport.FitViewport(1024f, 768f, uiCamera)
        recreateViewport(Gdx.graphics.width, Gdx.graphics.height)
        batch = SpriteBatch()
        shapes = ShapeRenderer()

        textureLoader = QlieGdxTextureLoader(vfs)
        transitionShader = TransitionShaders.createRuleWipeShader()
        mosaicShader = TransitionShaders.createMosaicTransitionShader()
        solidBlackTex = createSolidTexture(Color(0.02f, 0.02f, 0.04f, 1f))
        solidWhiteTex = createSolidTexture(Color.WHITE)
        // If creating the FrameBuffer throws, prevSceneFbo stays null instead of aborting startup.
        prevSceneFbo = runCatching { FrameBuffer(Pixmap.Format.RGBA8888, 1024, 768, false) }.getOrNull()
        audioManager = QlieAudioManager(vfs).apply {
            bgmVolume = saveManager.bgmVolume
            voiceVolume = saveManager.voiceVolume
            seVolume = saveManager.seVolume
        }
        videoPlayer = customVideoPlayer ?: OgvVideoPlayer(vfs, audioManager)

        bootStep("initFonts") { initFonts() }
        bootStep("initParticles") { initParticles() }
        bootStep("initDateCalendarAlias") { initDateCalendarAlias() }
        bootStep("initTitleButtons") { initTitleButtons() }
        bootStep("initGameplayHudButtons") { initGameplayHudButtons() }
        bootStep("initInput") { initInput() }

        val defaultEntry = bootStep("scenarioEntries(${scenarioEntries.size})") {
            // The first entry whose path contains the query, ignoring case, wins. If nothing
            // matches it falls back to the first entry, and first() throws when scenarioEntries is
            // empty.
            scenarioEntries.firstOrNull { it.path.contains(initialScriptQuery ?: "kyo_001_00.s", ignoreCase = true) }
                ?: scenarioEntries.first()
        }
        // indexOf gives -1 only for an absent entry, and that case is clamped to 0.
        currentScenarioIndex = scenarioEntries.indexOf(defaultEntry).coerceAtLeast(0)

        val initialScript = ScenarioParser.parse(defaultEntry.path, vfs.readTextShiftJis(defaultEntry.path))
        vm = ScenarioVm(initialScript, aliasResolver, avgSettings) { targetId -> campaign.evaluateBranch(targetId) }

        // 起動引数でシナリオが指定された場合は、ロゴやタイトル画面を経由せず即座にゲーム本編へ突入する。
        if (initialScriptQuery != null) {
            enterGameplayWithScript(defaultEntry.path)
            // The return skips the logo video and the title screen.
            return
        }

        // ロゴ動画を再生し、終了後にタイトル画面へ移行する。
        playVideo("スクリプト\\logo\\ricotta_logo.ogv") { enterTitleScreen() }
    }

    private fun initParticles() {
        sakuraParticles.clear()
        // The fixed seed gives the same petal layout on every run.
        val rnd = kotlin.random.Random(42)
        for (i in 0 until 28) {
            sakuraParticles.add(
                SakuraParticle(
                    x = rnd.nextFloat() * 1024f,
                    y = rnd.nextFloat() * 768f,
                    vx = -35f - rnd.nextFloat() * 45f,
                    vy = -40f - rnd.nextFloat() * 55f,
                    size = 24f + rnd.nextFloat() * 22f,
                    phase = rnd.nextFloat() * 6.28f,
                    variant = i % 3
                )
            )
        }
    }

    private fun updateAndDrawWeatherParticles(dt: Float, overrideSakura: Boolean = false) {
        val drawEffect = if (overrideSakura) "sakura" else currentWeatherEffect
        // A null effect draws nothing. Strings other than "sakura" and "rain" also draw nothing.
        if (drawEffect == null) return

        if (drawEffect == "sakura") {
            val sakura0 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 0)
            val sakura1 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 1)
            val sakura2 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 2)

            for (p in sakuraParticles) {
                // Phase advances 2.2 rad/s and gives a sideways sway of ±22 px/s on top of vx.
                p.phase += dt * 2.2f
                val driftX = kotlin.math.sin(p.phase) * 22f

                p.x += (p.vx + driftX) * dt
                p.y += p.vy * dt

                // 画面外へ出たらループ再生成
                if (p.y < -40f) {
                    // Respawns 20 px above the top edge.
                    p.y = 768f + 20f

                    // Shifting x by 409.6 before wrapping keeps a respawned petal from falling in
                    // the same column again.
                    p.x = (p.x + 1024f * 0.4f) % 1024f
                }
                // vx is always negative, so petals only drift left. Adding 1084 brings them back
                // in just past the right edge.
                if (p.x < -40f) p.x += 1024f + 60f

                // The variant i % 3 selects layer 0, 1 or 2 of the same image.
                val tex = when (p.variant) {
                    0 -> sakura0
                    1 -> sakura1
                    else -> sakura2
                }
                if (tex != null) {
                    batch.setColor(1f, 1f, 1f, 0.88f)
                    batch.draw(tex, p.x, p.y, p.size, p.size)
                }
            }
            // The batch keeps its tint after a draw, so it is reset to opaque white for later
            // draws.
            batch.setColor(1f, 1f, 1f, 1f)
        } else if (drawEffect == "rain") {
            // 雨テクスチャを時間に応じてスクロールさせて描画する
            val rainTex = textureLoader.loadAbmpLayerTexture("モーション\\雨.b", 0)
            if (rainTex != null) {
                batch.setColor(0.85f, 0.9f, 1.0f, 0.55f)
                val numRain = 36
                for (i in 0 until numRain) {
                    val seed = i * 97f
                    // Kotlin's % keeps the sign of the dividend, so negative results are moved
                    // back into 0 until 1024.
                    var rx = (seed - uiAnimTimeSec * 220f) % 1024f
                    if (rx < 0) rx += 1024f
                    // ry wraps over 768 + 300 = 1068 and is then shifted down by 200, giving -200
                    // until 868. This lets 240-pixel streaks enter from above and leave below.
                    // With i = 1 at time 0, rx = 97 and ry = 131 - 200 = -69.
                    var ry = (i * 131f - uiAnimTimeSec * 980f) % (768f + 300f)
                    if (ry < 0) ry += (768f + 300f)
                    ry -= 200f

                    batch.draw(rainTex, rx, ry, 4f, 240f)
                }
                batch.setColor(1f, 1f, 1f, 1f)
            }
        }
    }

    companion object

}
