/*
 * Runs a libGDX visual-novel front end over a packed virtual file system. create() parses the game
 * data, builds cameras, renderers, audio and video, then plays a logo movie into the title screen,
 * or jumps straight into a script. The mode field picks which render and touch handler runs each
 * frame, and previousMode records where overlay screens return to. Gameplay flows from advanceStep
 * through the VM snapshot into syncStateWithVm, which loads textures, arms transitions and plays
 * audio, and renderGameplayScreen then draws them. Scene art uses a world camera that can pan,
 * while menus, the message window and modals use a fixed 1024x768 UI viewport.
 */
package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.Input.Buttons
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.badlogic.gdx.utils.viewport.Viewport
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import ktx.app.KtxApplicationAdapter
import ktx.graphics.use
import lanlavia.EngineTrace
import lanlavia.config.AlbumCgGroup
import lanlavia.config.AvgSystemSettings
import lanlavia.config.GameDatConfig
import lanlavia.config.SystemDatParser
import lanlavia.config.SystemMessages
import lanlavia.config.VoiceActorChannel
import lanlavia.crypto.QlieBufferCipher
import lanlavia.image.AbmotionParser
import lanlavia.pack.HonorificsMode
import lanlavia.pack.QliePackEntry
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.save.AspectRatioMode
import lanlavia.save.SaveManager
import lanlavia.save.SaveSlotMetadata
import lanlavia.script.AssetAliasResolver
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioNode
import lanlavia.script.ScenarioParser
import lanlavia.script.ScenarioVm
import lanlavia.video.OgvVideoPlayer
import lanlavia.video.VideoPlayerPlatform

/**
 * The game owns vfs for its whole life, because dispose() closes it. A non-null initialScriptQuery
 * makes create() skip the logo movie and title screen and open the first scenario whose path
 * contains that text. When customVideoPlayer is given, it replaces the default OgvVideoPlayer.
 * initialShowDebugHud only sets the starting value of showDebugHud.
 */
class LanlaviaGdxGame(
    private val vfs: QlieVirtualFileSystem,
    private val initialScriptQuery: String? = null,
    private val customVideoPlayer: VideoPlayerPlatform? = null,
    private val initialShowDebugHud: Boolean = false
) : KtxApplicationAdapter {

    companion object {
        /**
         * The 1024x768 design resolution. Both cameras, every layout rectangle, the scene-capture
         * framebuffer and the full-screen background draws use these units, so changing them moves
         * the whole layout.
         */
        const val VIRTUAL_WIDTH = 1024f
        const val VIRTUAL_HEIGHT = 768f
        /**
         * These values are compared with activeTransitionMode, which is copied from
         * TransitionSpec.mode. Mode 2 picks the two-half whiteout branch and mode 4 the mosaic
         * shader branch in renderGameplayScreen. Both also stop a rule mask from being loaded.
         */
        const val STAGE_TRANSITION_WHITEOUT = 2
        const val STAGE_TRANSITION_MOSAIC = 4
    }

    /**
     * Offset of the world camera from the screen centre (512, 384), in virtual units. In
     * FILL_WIDE_PAN, updateCameraPan clamps it to the part of the scene that overhangs the screen;
     * in every other aspect mode it forces it to zero. Writes from outside therefore take effect
     * only after that call.
     */
    var panOffsetX: Float = 0f
    var panOffsetY: Float = 0f
    /**
     * Armed in touchDown for presses that miss the UI. touchDragged pans only when this is set and
     * the pointer has already moved past the 6-pixel threshold.
     */
    private var isDraggingPan = false
    /**
     * Screen position of the previous drag event. Each touchDragged pans by the difference from it
     * and then overwrites it, so movement is applied step by step rather than measured from the
     * press point.
     */
    private var lastDragScreenX = 0f
    private var lastDragScreenY = 0f

    // Drag gesture tracking
    private var dragStartX = 0f
    /**
     * dragStart is the press point, kept only to test whether the pointer has moved more than 6
     * screen pixels. hasDragged turns true once it has and stays true until the next press.
     */
    private var dragStartY = 0f
    private var hasDragged = false
    /**
     * touchDown sets this to whether the press landed on the UI or the modal. When it is true,
     * touchUp will not treat the release as a scene tap, so one click is never handled twice.
     */
    private var touchDownOnUi = false

    /**
     * Configuration parsed once in create() from the packed data. Every method that reads these
     * fields runs after create(), which is what makes lateinit work here.
     */
    private lateinit var gameDat: GameDatConfig
    private lateinit var sysMessages: SystemMessages
    private lateinit var voiceChannels: List<VoiceActorChannel>
    private lateinit var albumLists: Map<String, List<AlbumCgGroup>>
    private lateinit var avgSettings: AvgSystemSettings

    // Logic Core Objects
    private lateinit var saveManager: SaveManager
    private lateinit var campaign: CampaignConductor
    private lateinit var aliasResolver: AssetAliasResolver
    /**
     * camera draws the scene and follows panOffsetX/Y under the aspect-mode viewport. uiCamera
     * stays fixed at the centre of a FitViewport, so menus and hit rectangles always use the same
     * 1024x768 frame.
     */
    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: Viewport
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    /**
     * Last pointer position in world units and UI units. The input handlers refresh both on move,
     * press and drag. mouseWorld gets a new vector each time, while unprojectUi fills mouseUi in
     * place; the renderers read mouseUi for hover states.
     */
    private var mouseWorld = Vector2()
    private var mouseUi = Vector2()
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager

    private lateinit var videoPlayer: VideoPlayerPlatform

    /**
     * Kept so dispose() can release it after the fonts. The fonts generate glyphs incrementally,
     * which needs the generator alive while they are in use. It stays null when no TTF was found
     * and the default BitmapFonts are used.
     */
    private var fontGenerator: FreeTypeFontGenerator? = null

    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont
    /**
     * Reused by renderBacklogText to measure each wrapped entry, so the next entry starts below
     * it.
     */
    private val glyphLayout = GlyphLayout()

    // ── Mode state machine ────────────────────────────────────────────────────
    enum class EngineMode { TITLE, GAMEPLAY, SAVE_LOAD, CONFIG, ALBUM_MUSIC, VIDEO }
    /**
     * Selects which render*Screen and handle*Touch pair runs. Changing it switches screens on the
     * next frame with no other cleanup.
     */
    private var mode = EngineMode.TITLE
    /**
     * The screen that SAVE_LOAD, CONFIG and ALBUM_MUSIC return to on Back, right-click or Escape.
     * Whatever code opens those screens sets it.
     */
    private var previousMode = EngineMode.TITLE
    /**
     * When true, the save/load screen saves on click and draws from the savepage asset folder.
     * When false, it loads and uses loadpage.
     */
    private var isSaveScreenMode: Boolean = false
    /**
     * Built once at construction, before create() runs. It holds every ".s" entry whose path
     * contains the scenario folder name, sorted by path, so the debug Prev/Next buttons walk a
     * stable alphabetical order. create() calls first() on it, so it must not be empty.
     */
    private val scenarioEntries = vfs.listEntries(".s")
        .filter { it.path.contains("シナリオ") && it.path.endsWith(".s", ignoreCase = true) }
        .sortedBy { it.path }
    /**
     * Index into scenarioEntries of the running script. enterGameplayWithScript keeps it in step,
     * and the debug Prev/Next buttons move it with wrap-around.
     */
    private var currentScenarioIndex = 0

    // ── Scenario VM ───────────────────────────────────────────────────────────
    private lateinit var vm: ScenarioVm
    /**
     * Seconds since start, summed from frame deltas and never reset. It drives the looping strip
     * animations, the rain scroll and the config icon loop.
     */
    private var uiAnimTimeSec = 0f

    // Touch/Interaction States
    // Timer for the title-screen intro sequence; a touch during the intro skips to its end.
    private var titleIntroTimerSec = 0f
    /**
     * Set by a click or a key. Every intro check treats the intro as over when this is true or the
     * timer has reached 16 s.
     */
    private var titleIntroSkipped = false

    // シェーダーエフェクト
    private var transitionShader: ShaderProgram? = null
    /**
     * These are nullable, and every draw path checks them before use, falling back to a plain
     * alpha fade when a shader or mask is missing.
     */
    private var mosaicShader: ShaderProgram? = null
    private var ruleMaskTex: Texture? = null
    private var solidBlackTex: Texture? = null

    // White texture for pixel-sized ABMP layers (kfType 1)
    private var solidWhiteTex: Texture? = null
    /**
     * Duration and elapsed time of the current background transition. Both start at 0.4, so
     * progress already equals 1 at launch. No transition is drawn until syncStateWithVm arms one
     * by setting progress back to 0.
     */
    private var transitionDurationSec = 0.4f
    private var transitionProgressSec = 0.4f
    private var isTransitionActive = false

    /**
     * Per-transition settings copied from the spec when it is armed. The mode picks the shader
     * branch, the feather goes to the rule-wipe shader, and the ABMP node and its linked texture
     * drive the banner animation drawn over the scene.
     */
    private var activeTransitionMode = 0
    private var activeTransitionFeather = 0.08f
    private var activeTransitionAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var activeTransitionLinkedTex: Texture? = null

    /**
     * The sprites and overlay of the outgoing scene. They fade out during a transition and are
     * drawn into the capture framebuffer, which pendingSceneCapture asks the next gameplay frame
     * to render once.
     */
    private var prevSpriteTextures: List<RenderedSprite> = emptyList()
    private var prevOverlayTex: Texture? = null
    private var pendingSceneCapture = false
    /**
     * The last spec seen from the VM. An incoming spec equal to it counts as a repeat and never
     * re-arms a transition.
     */
    private var lastAppliedTransitionSpec: ScenarioVm.TransitionSpec? = null

    // Trace-only counters (no functional effect).
    private var traceSyncCallCount = 0
    private var traceTransitionStartNanos = 0L
    private var traceTransitionFrames = 0
    private var traceSlowFramesLogged = 0

    /**
     * Fixed 1024x768 render target holding a snapshot of the outgoing scene. Transition banners
     * draw it into the slots that isScreenPlaceholderImage selects. It is null when creation
     * failed; capture is then skipped and those slots show their own images.
     */
    private var prevSceneFbo: FrameBuffer? = null

    /**
     * A short ABMP animation played over any screen for uiOverlayDurationSec; render() then drops
     * it.
     */
    private var uiOverlayAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var uiOverlayTimerSec = 0f
    private var uiOverlayDurationSec = 0f

    /**
     * configTab is the visible tab and configPrevTab the one sliding out. The timers start at 1,
     * so no slide is in progress.
     */
    private var configTab = 0
    private var configPrevTab = 0
    private var configTabExitTimerSec = 1f
    private var configTabEnterTimerSec = 1f

    // Visual tracked textures
    private var prevBackgroundTex: Texture? = null
    /**
     * currentBackgroundTex fades in over prevBackgroundTex. overlayBackgroundTex is drawn with the
     * sprite layer. currentFaceOffsetX shifts the portrait inside the face window.
     */
    private var currentBackgroundTex: Texture? = null
    private var overlayBackgroundTex: Texture? = null
    private var currentFaceTex: Texture? = null
    private var currentFaceOffsetX: Int = 0

    // --- 天候エフェクト ---
    private var currentWeatherEffect: String? = null
    /**
     * flashTimerSec counts a 0.32 s white flash down. bgFadeAlpha is the opacity of the current
     * background over the previous one, where 1 means the swap is finished; it rises by
     * bgFadeSpeed per second.
     */
    private var flashTimerSec = 0f
    private var bgFadeAlpha = 1f
    private var bgFadeSpeed = 2.50f
    /**
     * Set when a solid-colour background symbol is applied, and cleared when a real background
     * image replaces it. Its red channel chooses the white or the black panel for outgoing images
     * and for the whiteout midpoint.
     */
    private var solidBgColor: Color? = null
    /**
     * Public so the host can toggle it; F12 toggles it too.
     */
    var showDebugHud = initialShowDebugHud

    // Eye-catch banner overlay, shown briefly
    private var eyeCatchBannerTex: Texture? = null
    /**
     * Banner image and its countdown for "wfade" transitions whose ABMP could not be loaded.
     */
    private var eyeCatchTimer = 0f
    /**
     * Keys from the date alias list, in file order. The order matters because triggerDayEyeCatch
     * falls back to the first key that contains, or is contained in, the requested date.
     */
    private val dateAliasMap: LinkedHashMap<String, DateAliasEntry> = LinkedHashMap()

    // Day eye-catch banner
    private var dayEyeCatchActive = false
    /**
     * The day banner counts dayEyeCatchTimer down from dayEyeCatchTotalSec. renderEyeCatchOverlays
     * plays dayEyeCatchAbmp at the elapsed time and swaps the six textures below in by image
     * index.
     */
    private var dayEyeCatchTimer = 0f
    private var dayEyeCatchAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var dayEyeCatchTotalSec = 7.5f

    private var dayMonthTex: Texture? = null
    private var dayDigit1Tex: Texture? = null
    private var dayDigit2Tex: Texture? = null
    private var dayWeekdayTex: Texture? = null
    private var dayBlurBgTex: Texture? = null
    private var dayMiniBgTex: Texture? = null

    // Active-action state
    private var activeActionCharKey: String? = null
    /**
     * Character and action name from the last snapshot that triggered an action. drawSpriteLayer
     * moves that character's sprite while actionTimerSec is above zero.
     */
    private var activeActionName: String? = null
    private var actionTimerSec = 0f
    private var screenShakeTimerSec = 0f

    // Yes/No modal prompt state
    private var activeModalPrompt: String? = null
    /**
     * While activeModalPrompt is non-null, a yes/no dialog is shown and input goes to it first.
     * activeModalOnConfirm runs only on yes.
     */
    private var activeModalEnglishTexPath: String? = null
    private var activeModalOnConfirm: (() -> Unit)? = null
    /**
     * Sprites drawn for the current scene, rebuilt by every syncStateWithVm. The list is copied to
     * prevSpriteTextures when a new transition spec arrives.
     */
    private var activeSpriteTextures: List<RenderedSprite> = emptyList()
    private val sakuraParticles = ArrayList<SakuraParticle>()

    // Game States and Timers
    private var isAutoMode = false

    // True while skip mode is active. Cleared on a manual click.
    private var isSkipMode = false

    // True when the user toggled message-window hidden mode. Click to restore.
    private var hideMessageWindow = false
    /**
     * autoTimerSec and skipTimerSec count the time since the last automatic step.
     * backlogScrollOffset is how many entries before the newest the backlog view ends.
     */
    private var autoTimerSec = 0f
    private var skipTimerSec = 0f
    private var showBacklog = false
    private var backlogScrollOffset = 0
    /**
     * Shown in the debug HUD bar. Actions such as saves also report their results here.
     */
    private var statusMessage = "Ready"

    // ── Save/Load screen state ────────────────────────────────────────────────
    private var currentSavePage = 0
    /**
     * saveScrollOffset is the fractional index of the topmost visible card, from 0 to 18. The two
     * page timers run from 0 to 0.25 s and drive the slide-in of the cards.
     */
    private var saveScrollOffset = 0f
    private var savePageExitTimerSec = 1f
    private var savePageEnterTimerSec = 1f

    /**
     * The needle angle eases toward clockNeedleTargetDeg, which is 36 + page × 72; on page 2 that
     * is 180.
     */
    private var clockNeedleAngleDeg = 36f
    private var clockNeedleTargetDeg = 36f

    // --- Cache ---
    private val slotThumbnailTextures = HashMap<Int, Texture>()
    /**
     * Button assets and hover state, kept per ABMP path. The hover states are cleared on every
     * title page switch.
     */
    private val titleButtonAssetsCache = HashMap<String, QlieGdxTextureLoader.LoadedButtonAssets?>()
    private val titleButtonAnimStates = HashMap<String, TitleButtonAnimState>()
    /**
     * titlePageTransitionTimerSec counts from 0 to 0.25 s after a page switch. titlePrevPage is
     * the page whose buttons animate out during that time.
     */
    private var titlePageTransitionTimerSec = 1f
    private var titlePrevPage = 0
    /**
     * The album tab names match the keys of albumLists, plus the two special tabs "Music Room" and
     * "Memory".
     */
    private var currentAlbumTab = "Celia"
    private var currentAlbumPage = 0
    /**
     * When set, the album screen shows only this CG, and the next click clears it.
     */
    private var fullScreenCgPath: String? = null

    /**
     * All ".ogg" files under the music folder, sorted by normalized path. The music room lists the
     * first 36.
     */
    private val bgmTracks = vfs.listEntries("音楽\\")
        .filter { it.normalizedPath.endsWith(".ogg") }
        .sortedBy { it.normalizedPath }

    /**
     * Completion action of the current movie. The render-loop paths clear it before running it.
     */
    private var onVideoFinished: (() -> Unit)? = null

    /**
     * Rectangles are in UI units. debugHudButtons sit in the top bar, windowSystemButtons form the
     * bottom row of the message window, and windowRadialButtons cluster at its right edge.
     */
    private val debugHudButtons = arrayListOf<UiButton>()

    //Message-window ABMP buttons.
    private val windowSystemButtons = arrayListOf<UiButton>()
    private val windowRadialButtons = arrayListOf<UiButton>()

    // Title page system
    private var titlePage = 0 // 0: normal, 1: extra
    private val titleNormalButtons = arrayListOf<UiButton>()
    private val titleExtraButtons = arrayListOf<UiButton>()

    /**
     * Chooses the button list used for hit tests and drawing; page 1 is the extras page.
     */
    private fun activeTitleButtons(): List<UiButton> = if (titlePage == 1) titleExtraButtons else titleNormalButtons

    /**
     * Rebuilds the world viewport for the saved aspect mode and refits the UI viewport. The UI
     * viewport is always a FitViewport, so UI coordinates stay 1024x768 with letterboxing. The
     * method reads saveManager and the cameras, so it can only run after create() has built them.
     * It re-clamps the pan at the end because the new viewport changes how much of the world is
     * visible.
     */
    fun recreateViewport(width: Int = Gdx.graphics.width, height: Int = Gdx.graphics.height) {
        val mode = saveManager.aspectRatioMode
        viewport = when (mode) {
            AspectRatioMode.ORIGINAL_4_3 -> FitViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.FILL_WIDE_PAN -> PanScanViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.EXTEND_WIDE -> ExtendViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.STRETCH_FULL -> StretchViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
        }
        viewport.update(width, height, true)
        uiCamera.setToOrtho(false, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        uiCamera.position.set(VIRTUAL_WIDTH / 2f, VIRTUAL_HEIGHT / 2f, 0f)
        uiCamera.update()
        uiViewport.update(width, height, true)
        updateCameraPan()
    }

    /**
     * Saves the new mode at once, then rebuilds the viewport. The pan is reset in every case
     * except a switch from another mode into FILL_WIDE_PAN; non-pan modes keep the offset at zero
     * anyway.
     */
    fun setAspectRatioMode(newMode: AspectRatioMode) {
        val oldMode = saveManager.aspectRatioMode
        saveManager.aspectRatioMode = newMode
        saveManager.saveSystemData()
        if (oldMode == AspectRatioMode.FILL_WIDE_PAN || newMode != AspectRatioMode.FILL_WIDE_PAN) {
            resetPan()
        }
        recreateViewport(Gdx.graphics.width, Gdx.graphics.height)
    }

    /**
     * Converts screen pixels to UI units through the letterboxed FitViewport and writes the result
     * into out. The input handlers pass mouseUi, so no vector is allocated per event.
     */
    fun unprojectUi(screenX: Float, screenY: Float, out: Vector2 = Vector2()): Vector2 = uiViewport.unproject(out.set(screenX, screenY))

    /**
     * In FILL_WIDE_PAN the offset may reach half of the part of the 1024x768 scene that does not
     * fit on screen. If the viewport shows 768 units across, maxPanX is (1024 - 768) / 2 = 128, so
     * an offset of 200 clamps to 128 and the camera centre lands at x = 640. When the whole scene
     * fits, the limit is 0.
     */
    fun updateCameraPan() {
        if (saveManager.aspectRatioMode != AspectRatioMode.FILL_WIDE_PAN) {
            panOffsetX = 0f; panOffsetY = 0f
        } else {
            val maxPanX = ((VIRTUAL_WIDTH - viewport.worldWidth) / 2f).coerceAtLeast(0f)
            val maxPanY = ((VIRTUAL_HEIGHT - viewport.worldHeight) / 2f).coerceAtLeast(0f)
            panOffsetX = panOffsetX.coerceIn(-maxPanX, maxPanX)
            panOffsetY = panOffsetY.coerceIn(-maxPanY, maxPanY)
        }
        // 512 and 384 are half the virtual size, so a zero offset centres the camera on the scene.
        camera.position.set(512f + panOffsetX, 384f + panOffsetY, 0f)
        camera.update()
    }

    fun resetPan() { panOffsetX = 0f; panOffsetY = 0f; updateCameraPan() }

    // 起動処理の各段階を計測してトレースに出力する
    private fun <T> bootStep(label: String, block: () -> T): T {
        // Runs block, logs its elapsed time under label, and returns the block's value so it can
        // wrap assignments. If block throws, nothing is logged and the exception leaves create().
        val t0 = EngineTrace.nowNanos()
        val result = block()
        EngineTrace.log("BOOT $label=${EngineTrace.msSince(t0)}ms")
        return result
    }

    /**
     * The order here matters. The parsed game data supplies the save key, saveManager must exist
     * before recreateViewport reads the aspect mode, and audioManager must exist before the
     * default video player that takes it. The button and input setup must finish before the first
     * frame. If the logo movie cannot start, playVideo runs its completion at once, so the title
     * still appears.
     */
    override fun create() {
        EngineTrace.log(
            "BOOT create() entered ${EngineTrace.msSinceProcessStart()}ms after process start " +
                "(before this: JVM start + VFS mount) tracing=${EngineTrace.enabled} " +
                "slowFrameMs=${EngineTrace.slowFrameThresholdMs()} " +
                "(disable with -Dlanlavia.trace=off)"
        )
        gameDat = bootStep("parseGameDat") { SystemDatParser.parseGameDat(vfs) }
        sysMessages = bootStep("parseSystemMessages") { SystemDatParser.parseSystemMessages(vfs) }
        voiceChannels = bootStep("parseVoiceChannels") { SystemDatParser.parseVoiceChannels(vfs) }
        albumLists = bootStep("parseAlbumLists") { SystemDatParser.parseAlbumLists(vfs) }
        avgSettings = bootStep("parseAvgSettings") { SystemDatParser.parseAvgSettings(vfs) }
        saveManager = bootStep("SaveManager+loadSystemData") {
            SaveManager(vfs.gameDir).apply {
                // The code key is parsed and set before loadSystemData() runs, so loading already
                // has it.
                codeKeySeed = QlieBufferCipher.parseCodeKey(gameDat.codeKey)
                loadSystemData()
            }
        }
        campaign = bootStep("CampaignConductor") { CampaignConductor(vfs) }
        val aliasT0 = EngineTrace.nowNanos()
        aliasResolver = AssetAliasResolver(vfs)
        EngineTrace.log("BOOT AssetAliasResolver init=${EngineTrace.msSince(aliasT0)}ms (fade alias tables loaded here)")
        // Both cameras start as 1024x768 orthographic views with y pointing up; recreateViewport
        // then fits them to the window.
        camera = OrthographicCamera().apply { setToOrtho(false, VIRTUAL_WIDTH, VIRTUAL_HEIGHT) }
        uiCamera = OrthographicCamera().apply { setToOrtho(false, VIRTUAL_WIDTH, VIRTUAL_HEIGHT) }
        uiViewport = FitViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, uiCamera)
        recreateViewport(Gdx.graphics.width, Gdx.graphics.height)
        batch = SpriteBatch()
        shapes = ShapeRenderer()

        textureLoader = QlieGdxTextureLoader(vfs)
        transitionShader = TransitionShaders.createRuleWipeShader()
        mosaicShader = TransitionShaders.createMosaicTransitionShader()
        // Near-black rather than pure black. It is used for "off" backgrounds, whiteout midpoints
        // and locked album tiles.
        solidBlackTex = createSolidTexture(Color(0.02f, 0.02f, 0.04f, 1f))
        solidWhiteTex = createSolidTexture(Color.WHITE)
        // Sized to the virtual resolution rather than the window, so the capture matches the
        // 1024x768 drawing units. runCatching leaves it null where a framebuffer cannot be
        // created.
        prevSceneFbo = runCatching { FrameBuffer(Pixmap.Format.RGBA8888, 1024, 768, false) }.getOrNull()
        // The volumes come from the saved system data, so playback starts at the user's levels.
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

        // Picks the first scenario whose path contains initialScriptQuery, ignoring case. Without
        // a query it looks for the fixed opening script. If nothing matches, it falls back to the
        // first sorted entry.
        val defaultEntry = bootStep("scenarioEntries(${scenarioEntries.size})") {
            scenarioEntries.firstOrNull { it.path.contains(initialScriptQuery ?: "kyo_001_00.s", ignoreCase = true) }
                ?: scenarioEntries.first()
        }
        currentScenarioIndex = scenarioEntries.indexOf(defaultEntry).coerceAtLeast(0)

        // The VM is built here even when the title screen comes first, so gameplay code never sees
        // it uninitialized. The branch lambda hands branch decisions to campaign.
        val initialScript = ScenarioParser.parse(defaultEntry.path, vfs.readTextShiftJis(defaultEntry.path))
        vm = ScenarioVm(initialScript, aliasResolver, avgSettings) { targetId -> campaign.evaluateBranch(targetId) }

        // 起動引数でシナリオが指定された場合は、ロゴやタイトル画面を経由せず即座にゲーム本編へ突入する。
        if (initialScriptQuery != null) {
            enterGameplayWithScript(defaultEntry.path)
            return
        }

        // ロゴ動画を再生し、終了後にタイトル画面へ移行する。
        playVideo("スクリプト\\logo\\ricotta_logo.ogv") { enterTitleScreen() }
    }

    /**
     * Uses a fixed seed, so the 28 petals start in the same places on every run. Each one drifts
     * left at 35 to 80 and falls at 40 to 95 units per second, and is 24 to 46 units across.
     * variant cycles 0, 1, 2 to pick one of three petal images.
     */
    private fun initParticles() {
        sakuraParticles.clear()
        val rnd = kotlin.random.Random(42)
        for (i in 0 until 28) {
            sakuraParticles.add(
                SakuraParticle(
                    x = rnd.nextFloat() * VIRTUAL_WIDTH,
                    y = rnd.nextFloat() * VIRTUAL_HEIGHT,
                    vx = -35f - rnd.nextFloat() * 45f,
                    vy = -40f - rnd.nextFloat() * 55f,
                    size = 24f + rnd.nextFloat() * 22f,
                    phase = rnd.nextFloat() * 6.28f,
                    variant = i % 3
                )
            )
        }
    }

    /**
     * Must be called inside an open batch. Sakura moves the shared particles on every call, so
     * calling it twice in one frame would move them twice. The title screen forces sakura whatever
     * the scene's weather is.
     */
    private fun updateAndDrawWeatherParticles(dt: Float, overrideSakura: Boolean = false) {
        val drawEffect = if (overrideSakura) "sakura" else currentWeatherEffect
        if (drawEffect == null) return

        if (drawEffect == "sakura") {
            val sakura0 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 0)
            val sakura1 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 1)
            val sakura2 = textureLoader.loadAbmpLayerTexture("画像\\桜.b", 2)

            for (p in sakuraParticles) {
                // The phase advances 2.2 radians per second and adds a sideways sway of up to 22
                // units per second on top of vx.
                p.phase += dt * 2.2f
                val driftX = sin(p.phase) * 22f

                p.x += (p.vx + driftX) * dt
                p.y += p.vy * dt

                // 画面外へ出たらループ再生成
                if (p.y < -40f) {
                    // A petal that falls below y = -40 reappears above the top at 788 and moves
                    // 0.4 of the width to the right, wrapping around. For example, x = 800 becomes
                    // (800 + 409.6) % 1024 = 185.6, so the petal does not fall down the same
                    // column again.
                    p.y = VIRTUAL_HEIGHT + 20f

                    p.x = (p.x + VIRTUAL_WIDTH * 0.4f) % VIRTUAL_WIDTH
                }
                // A petal leaving by the left edge wraps to the right side, 60 units past the
                // width, so it enters from off screen.
                if (p.x < -40f) p.x += VIRTUAL_WIDTH + 60f

                val tex = when (p.variant) {
                    0 -> sakura0
                    1 -> sakura1
                    else -> sakura2
                }
                if (tex != null) {
                    // Petals are drawn slightly translucent. The colour is reset after the loop so
                    // later draws in the same batch are not tinted.
                    batch.setColor(1f, 1f, 1f, 0.88f)
                    batch.draw(tex, p.x, p.y, p.size, p.size)
                }
            }
            batch.setColor(1f, 1f, 1f, 1f)
        } else if (drawEffect == "rain") {
            // 雨テクスチャを時間に応じてスクロールさせて描画する
            val rainTex = textureLoader.loadAbmpLayerTexture("モーション\\雨.b", 0)
            // Rain keeps no state. Each of the 36 streaks gets its position from its index and the
            // running time, scrolling left at 220 and down at 980 units per second. Kotlin's %
            // keeps the sign of the dividend, hence the corrections for negative results.
            if (rainTex != null) {
                batch.setColor(0.85f, 0.9f, 1.0f, 0.55f)
                val numRain = 36
                for (i in 0 until numRain) {
                    val seed = i * 97f
                    var rx = (seed - uiAnimTimeSec * 220f) % VIRTUAL_WIDTH
                    if (rx < 0) rx += VIRTUAL_WIDTH
                    // The vertical wrap spans 1068 units and is then lowered by 200, so streaks
                    // run from y = -200 to 868 and both enter and leave off screen. At time 0,
                    // streak 1 sits at x = 97, y = 131 - 200 = -69.
                    var ry = (i * 131f - uiAnimTimeSec * 980f) % (VIRTUAL_HEIGHT + 300f)
                    if (ry < 0) ry += (VIRTUAL_HEIGHT + 300f)
                    ry -= 200f

                    batch.draw(rainTex, rx, ry, 4f, 240f)
                }
                batch.setColor(1f, 1f, 1f, 1f)
            }
        }
    }

    /** Draws one animation frame from a vertical-strip texture or a grid-based texture. */
    private fun drawVerticalStripFrame(tex: Texture, x: Float, y: Float, drawW: Float, drawH: Float, animTime: Float, fps: Float = 24f, isPlaying: Boolean = true, frameWOverride: Int? = null, frameHOverride: Int? = null, cropInsetPx: Int = 0) {
        // Without a usable override, a frame is the full texture width and, by default, square. An
        // 80x800 strip therefore gives 1 column and 10 rows, so 10 frames. Overrides outside 1 to
        // the texture size are ignored.
        val frameW = (frameWOverride?.takeIf { it in 1..tex.width } ?: tex.width).coerceAtLeast(1)
        val frameH = (frameHOverride?.takeIf { it in 1..tex.height } ?: frameW).coerceAtLeast(1)
        
        val cols = (tex.width / frameW).coerceAtLeast(1)
        val rows = (tex.height / frameH).coerceAtLeast(1)
        val frameCount = (cols * rows).coerceAtLeast(1)
        
        // A stopped strip shows frame 0. Playing at 24 fps, 0.5 s gives frame 12 % 10 = 2 in the
        // example strip, which is column 0, row 2.
        val frameIdx = if (!isPlaying) 0 else (animTime * fps).toInt().coerceAtLeast(0) % frameCount
        val col = frameIdx % cols
        val row = frameIdx / cols
        
        // The inset is capped at a third of the smaller frame side, so the source region always
        // keeps at least a third of the frame. libGDX measures srcY from the top of the texture,
        // so row 0 is the top frame.
        val inset = cropInsetPx.coerceIn(0, min(frameW, frameH) / 3)
        val srcX = col * frameW + inset
        val srcY = row * frameH + inset
        val srcW = (frameW - inset * 2).coerceAtLeast(1)
        val srcH = (frameH - inset * 2).coerceAtLeast(1)
        
        // Compute fitted scale preserving aspect ratio (never enlarging frame)
        val scale = min(drawW / srcW.toFloat(), min(drawH / srcH.toFloat(), 1.0f))
        // For example, a 60x60 source in a 54x54 box gets scale 0.9 and fills the box. A 20x20
        // source stays 20x20 and is centred 17 units in from each side.
        val renW = srcW * scale
        val renH = srcH * scale
        val renX = x + (drawW - renW) / 2f
        val renY = y + (drawH - renH) / 2f
        
        batch.draw(tex, renX, renY, renW, renH, srcX, srcY, srcW, srcH, false, false)
    }
/**
 * Looks for the custom TTF in the game directory, then in its GameData folder, then in the
 * internal assets, and uses the first one found. Without one, the stock BitmapFont is used, scaled
 * up 1.4 for dialogue and 1.6 for speaker names. The generated fonts are 22, 24 and 15 pixels with
 * outlines, and the first two also have drop shadows.
 */
private fun initFonts() {
        val fontFile = when {
            File(vfs.gameDir, "LanlaviaCustomV4.ttf").exists() -> FileHandle(File(vfs.gameDir, "LanlaviaCustomV4.ttf"))
            File(vfs.gameDir, "GameData/LanlaviaCustomV4.ttf").exists() -> FileHandle(File(vfs.gameDir, "GameData/LanlaviaCustomV4.ttf"))
            Gdx.files?.internal("LanlaviaCustomV4.ttf")?.exists() == true -> Gdx.files.internal("LanlaviaCustomV4.ttf")
            else -> null
        }

        if (fontFile != null) {
            val generator = FreeTypeFontGenerator(fontFile)
            fontGenerator = generator

            dialogueFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 22
                    color = Color(0.96f, 0.97f, 1.0f, 1.0f)
                    borderWidth = 1.6f
                    borderColor = Color(0.06f, 0.07f, 0.14f, 0.92f)
                    shadowOffsetX = 1
                    shadowOffsetY = 1
                    shadowColor = Color(0.0f, 0.0f, 0.0f, 0.75f)
                    incremental = true
                }
            )

            speakerFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 24
                    color = Color(0.99f, 0.88f, 0.56f, 1.0f)
                    borderWidth = 1.8f
                    borderColor = Color(0.10f, 0.07f, 0.04f, 0.95f)
                    shadowOffsetX = 1
                    shadowOffsetY = 1
                    shadowColor = Color(0.0f, 0.0f, 0.0f, 0.80f)
                    incremental = true
                }
            )

            hudFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 15
                    color = Color(0.92f, 0.94f, 0.99f, 1.0f)
                    borderWidth = 1.1f
                    borderColor = Color(0.04f, 0.05f, 0.12f, 0.92f)
                    incremental = true
                }
            )
        } else {
            dialogueFont = BitmapFont().apply { data.setScale(1.4f) }
            speakerFont = BitmapFont().apply { data.setScale(1.6f) }
            hudFont = BitmapFont()
        }
    }

    /**
     * Picks the icon tint for a title button from words in its asset path. The first match in the
     * listed order wins, so "button_start.b" is gold, and a path with none of the words stays
     * white. drawTitleButtonAnimated only reads the returned colour's channels.
     */
    private fun getButtonTileColor(path: String?): Color {
        val lower = path?.lowercase(Locale.ROOT) ?: ""
        return when {
            lower.contains("start") -> Color(0.90f, 0.71f, 0.30f, 1.0f)
            lower.contains("load") -> Color(0.39f, 0.63f, 0.76f, 1.0f)
            lower.contains("config") -> Color(0.42f, 0.51f, 0.78f, 1.0f)
            lower.contains("special") -> Color(0.38f, 0.72f, 0.32f, 1.0f)
            lower.contains("quit") -> Color(0.81f, 0.36f, 0.43f, 1.0f)
            lower.contains("memory") -> Color(0.83f, 0.47f, 0.30f, 1.0f)
            lower.contains("album") -> Color(0.32f, 0.68f, 0.65f, 1.0f)
            lower.contains("music") -> Color(0.61f, 0.69f, 0.43f, 1.0f)
            lower.contains("cancel") -> Color(0.77f, 0.34f, 0.53f, 1.0f)
            else -> Color.WHITE
        }
    }

    /**
     * Does nothing when the page is already shown. Otherwise it remembers the old page for the
     * outgoing animation, restarts the 0.25 s page transition, and drops the hover timers so no
     * button on the new page starts highlighted.
     */
    private fun switchTitlePage(newPage: Int) {
        if (titlePage == newPage) return
        titlePrevPage = titlePage
        titlePage = newPage
        titlePageTransitionTimerSec = 0f
        // Clean button states on page change
        titleButtonAnimStates.clear()
    }

    /**
     * The previous tab is set to the current one and its exit timer is already finished, so only
     * the current tab slides in from the right, with the fade-in ABMP playing over it.
     */
    private fun openConfigScreen(prev: EngineMode) {
        previousMode = prev
        mode = EngineMode.CONFIG
        configPrevTab = configTab
        configTabExitTimerSec = 1.0f
        configTabEnterTimerSec = 0f
        triggerUiOverlay("スクリプト\\config\\fadein01.b")
    }

    /**
     * Builds both title pages: five 80-unit buttons 100 units apart on page 0 and four on page 1,
     * all at y = 26 in UI units. A click reaches onClick only after handleTitleTouch has ruled out
     * the intro skip, the right-click back and the link button.
     */
    private fun initTitleButtons() {
        titleNormalButtons.clear()
        titleExtraButtons.clear()

        val defaultY = 26f
        val sSize = 80f

        // Page 0: Main Menu
        titleNormalButtons.add(
            UiButton(
                { "START" },
                Rectangle(310f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_start.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                // START always begins the fixed common opening script, whatever initialScriptQuery
                // was.
                enterGameplayWithScript("シナリオ\\共通\\kyo_001_00.s")
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "LOAD" },
                Rectangle(410f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_load.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                openSaveLoadScreen(false)
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "CONFIG" },
                Rectangle(510f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_config.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                openConfigScreen(EngineMode.TITLE)
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "EXTRA" },
                Rectangle(610f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_special.b"
            ) {
                // Extras open only when saveManager reports them unlocked. Otherwise a cancel
                // sound plays and the reason goes to the status line.
                if (saveManager.isSpecialUnlocked) {
                    audioManager.playSe("misc\\Click01.wav")
                    switchTitlePage(1)
                } else {
                    audioManager.playSe("misc\\Cancel01.WAV")
                    statusMessage = "Extras locked — view CGs, play BGM, or clear a route to unlock"
                }
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "QUIT" },
                Rectangle(710f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_quit.b"
            ) {
                // Quitting goes through the yes/no modal; Gdx.app.exit() runs only on confirm.
                showConfirmModal(sysMessages.appCloseText, "スクリプト\\dialog\\english\\ゲ-ムを終了します。よろしいですか？.png") {
                    Gdx.app.exit()
                }
            }
        )

        // Page 1: Extra Tools Menu
        titleExtraButtons.add(
            UiButton(
                { "MEMORY" },
                Rectangle(350f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_memory.b"
            ) {
                // The three extras buttons differ only in their starting tab. Each sets
                // previousMode to TITLE so that Back returns here.
                audioManager.playSe("misc\\Click01.wav")
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Memory"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "ALBUM" },
                Rectangle(450f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_album.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Celia"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "MUSIC" },
                Rectangle(550f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_music.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Music Room"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "CANCEL" },
                Rectangle(650f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_cancel.b"
            ) {
                audioManager.playSe("misc\\Cancel01.WAV")
                switchTitlePage(0) // Back to Main Menu
            }
        )
    }

    /**
     * Reads the date alias list into dateAliasMap, one entry per
     * "key=month:digit1:digit2:weekday[,xOffset]" line. For the line "k=A:B::D,-8", the entry gets
     * the image paths for A, B and D, no second digit because that segment is empty, and offset
     * -8. Blank lines, lines starting with "#" and lines without "=" are skipped. A repeated key
     * overwrites the earlier value but keeps the first key's position.
     */
    private fun initDateCalendarAlias() {
        dateAliasMap.clear()
        val entryPair = vfs.resolveEntry("ライブラリ\\AVGシステム\\リスト\\日付Alias.txt") ?: return
        // A missing file or a read error leaves the map empty, so every lookup falls through to
        // fallbackDateAliasEntry.
        val text = runCatching { vfs.readTextShiftJis(entryPair.second.path) }.getOrNull() ?: return
        // Line format: key=month:digit1:digit2:weekday[,xOffset]
        for (line in text.lines()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#") || !t.contains("=")) continue
            val key = t.substringBefore('=').trim()
            val values = t.substringAfter('=').trim().split(',')
            // A missing or non-numeric offset becomes 0. Missing month, first-digit or weekday
            // segments take the built-in defaults.
            val off = values.getOrNull(1)?.trim()?.toFloatOrNull() ?: 0f
            val dateSegs = values[0].split(':')
            val m = dateSegs.getOrNull(0)?.trim()?.ifEmpty { "日付_4月" } ?: "日付_4月"
            val d1 = dateSegs.getOrNull(1)?.trim()?.ifEmpty { "日付_1" } ?: "日付_1"
            val d2 = dateSegs.getOrNull(2)?.trim()?.ifEmpty { null }
            val wd = dateSegs.getOrNull(3)?.trim()?.ifEmpty { "日付_月" } ?: "日付_月"
            dateAliasMap[key] = DateAliasEntry("画像\\$m.png", "画像\\$d1.png", d2?.let { "画像\\$it.png" }, "画像\\$wd.png", off)
        }
    }

    /**
     * Finds the date images in three steps: by exact key, then by the first key in file order that
     * contains the date or is contained in it, then by parsing the date itself. Under the second
     * rule, an empty key matches the first entry. The background pair is chosen from four by a
     * Random seeded with the raw key's hash, so the same date always gets the same background.
     */
    private fun triggerDayEyeCatch(dateKey: String) {
        val cleanKey = dateKey.trim().trim('"')
        val aliasEntry = dateAliasMap[cleanKey] ?: dateAliasMap.entries.firstOrNull { (k, _) -> k.contains(cleanKey) || cleanKey.contains(k) }?.value ?: fallbackDateAliasEntry(cleanKey)
        dayMonthTex = textureLoader.loadTexture(aliasEntry.monthFile)
        dayDigit1Tex = textureLoader.loadTexture(aliasEntry.digit1File)
        dayDigit2Tex = aliasEntry.digit2File?.let { textureLoader.loadTexture(it) }
        dayWeekdayTex = textureLoader.loadTexture(aliasEntry.weekdayFile)
        dayEyeCatchAbmp = textureLoader.loadAbmpRuntime("モーション\\日付アイキャッチ.b")
        val bgIdx = java.util.Random(dateKey.hashCode().toLong()).nextInt(4)
        dayBlurBgTex = textureLoader.loadTexture("画像\\日付背景b_$bgIdx.png")
        dayMiniBgTex = textureLoader.loadTexture("画像\\日付背景m_$bgIdx.png")
        // The banner runs for 7.5 s. renderGameplayScreen counts it down, and Enter, Space or a
        // click cut it to its last half second.
        dayEyeCatchActive = true
        dayEyeCatchTimer = dayEyeCatchTotalSec
        audioManager.playSe("音楽\\ec1.ogg")
    }

    /**
     * Builds image names from a "month/day" or "month-day" key. "5/23" gives month 5 with digits 2
     * and 3, "5/7" gives a single digit 7 and no second digit, and anything unparseable gives
     * month 4, day 16. The weekday image and the -12 offset are fixed.
     */
    private fun fallbackDateAliasEntry(dateKey: String): DateAliasEntry {
        val parts = dateKey.split('/', '-').filter { it.isNotBlank() }
        val m = parts.firstOrNull()?.toIntOrNull() ?: 4
        val d = parts.getOrNull(1)?.toIntOrNull() ?: 16
        return DateAliasEntry("画像\\日付_${m}月.png", if (d < 10) "画像\\日付_${d}.png" else "画像\\日付_${d / 10}.png", if (d >= 10) "画像\\日付_${d % 10}.png" else null, "画像\\日付_金.png", -12f)
    }

    /**
     * Creates the three gameplay button groups. Labels are lambdas evaluated at draw time, and the
     * isActiveToggle lambdas read the live mode flags, so the buttons show the current state
     * without being rebuilt.
     */
    private fun initGameplayHudButtons() {
        debugHudButtons.clear()
        windowSystemButtons.clear()
        windowRadialButtons.clear()

        debugHudButtons.add(
            UiButton({ "< Prev Scene" }, Rectangle(638f, 734f, 96f, 26f)) {
                if (scenarioEntries.isNotEmpty()) {
                    // Wraps backwards: from index 0 of 10 entries it goes to 9. Both directions
                    // start the script fresh, without keeping the visual state.
                    currentScenarioIndex = (currentScenarioIndex - 1 + scenarioEntries.size) % scenarioEntries.size
                    enterGameplayWithScript(scenarioEntries[currentScenarioIndex].path)
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "Next Scene >" }, Rectangle(738f, 734f, 96f, 26f)) {
                if (scenarioEntries.isNotEmpty()) {
                    currentScenarioIndex = (currentScenarioIndex + 1) % scenarioEntries.size
                    enterGameplayWithScript(scenarioEntries[currentScenarioIndex].path)
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "[${saveManager.aspectRatioMode.shortName}]" }, Rectangle(838f, 734f, 96f, 26f)) {
                setAspectRatioMode(saveManager.aspectRatioMode.next())
            }
        )
        debugHudButtons.add(
            UiButton({ "Title" }, Rectangle(938f, 734f, 76f, 26f)) {
                showConfirmModal(sysMessages.appCloseReset, "スクリプト\\dialog\\english\\タイトルに戻ります。よろしいですか？.png") {
                    enterTitleScreen()
                }
            }
        )
        debugHudButtons.add(
            UiButton({ "Center" }, Rectangle(838f, 704f, 96f, 24f)) {
                resetPan()
            }
        )

        // System Buttons
        listOf(
            Triple("SAVE", "ライブラリ\\avgシステム\\window\\windowbutton_save.b", 314f) to { openSaveLoadScreen(true) },
            Triple("LOAD", "ライブラリ\\avgシステム\\window\\windowbutton_load.b", 394f) to { openSaveLoadScreen(false) },
            Triple("CONFIG", "ライブラリ\\avgシステム\\window\\windowbutton_config.b", 474f) to { openConfigScreen(EngineMode.GAMEPLAY) },
            Triple("Q.SAVE", "ライブラリ\\avgシステム\\window\\windowbutton_qsave.b", 554f) to { quickSave() },
            Triple("Q.LOAD", "ライブラリ\\avgシステム\\window\\windowbutton_qload.b", 634f) to { quickLoad() }
        ).forEach { (data, action) ->
            val (label, path, bx) = data
            // Five buttons 80 units apart along the bottom edge at y = 4, each paired with its
            // action by destructuring.
            windowSystemButtons.add(
                UiButton({ label }, Rectangle(bx, 4f, 72f, 26f), path, onClick = action)
            )
        }

        // Radial Buttons
        windowRadialButtons.add(
            UiButton(
                { "\u00D7" },
                Rectangle(968f, 146f, 44f, 26f),
                "ライブラリ\\avgシステム\\window\\windowbutton_close.b"
            ) { hideMessageWindow = true }
        )
        windowRadialButtons.add(
            UiButton(
                { "SKIP" },
                Rectangle(926f, 122f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_skip.b",
                isActiveToggle = { isSkipMode }
            ) {
                // Toggling resets the step timer, so the first skip step comes 0.05 s later.
                isSkipMode = !isSkipMode
                skipTimerSec = 0f
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "AUTO" },
                Rectangle(916f, 90f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_auto.b",
                isActiveToggle = { isAutoMode }
            ) {
                isAutoMode = !isAutoMode
                autoTimerSec = 0f
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "LOG" },
                Rectangle(922f, 58f, 58f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_backlog.b",
                isActiveToggle = { showBacklog }
            ) {
                showBacklog = !showBacklog
                backlogScrollOffset = 0
            }
        )
        windowRadialButtons.add(
            UiButton(
                { "VOICE" },
                Rectangle(958f, 30f, 56f, 24f),
                "ライブラリ\\avgシステム\\window\\windowbutton_voice.b"
            ) {
                // Replays the last voice; this button has no toggle state.
                audioManager.replayLastVoice()
            }
        )
    }

    /**
     * Only one prompt exists at a time, so a second call replaces the first and its callback. When
     * an English image path is given, it is drawn instead of the prompt text.
     */
    private fun showConfirmModal(prompt: String, englishPngPath: String? = null, onConfirm: () -> Unit) {
        activeModalPrompt = prompt
        activeModalEnglishTexPath = englishPngPath
        activeModalOnConfirm = onConfirm
    }

    /**
     * Resets everything a return to the title needs. It stops the movie and all voice and sound
     * effects, restarts the 16 s intro, and turns off auto, skip and the backlog. It also drops
     * any pending modal so its callback can no longer run, then starts the title BGM.
     */
    private fun enterTitleScreen() {
        videoPlayer.stop()
        audioManager.stopAllVoiceAndSe()
        mode = EngineMode.TITLE
        titleIntroTimerSec = 0f
        titleIntroSkipped = false
        isAutoMode = false
        isSkipMode = false
        showBacklog = false
        activeModalPrompt = null
        activeModalEnglishTexPath = null
        activeModalOnConfirm = null
        audioManager.playBgm("音楽\\op_inst.ogg")
    }

    /**
     * A single opaque pixel, stretched over the screen when drawn. Nearest filtering keeps the
     * colour flat when scaled, and the Pixmap is freed once the texture holds its pixels.
     */
    private fun createSolidTexture(color: Color): Texture {
        return Pixmap(1, 1, Pixmap.Format.RGBA8888).run {
            setColor(color)
            fill()
            Texture(this).also {
                it.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
                dispose()
            }
        }
    }

    /**
     * Plays a short ABMP over the current screen, with its duration clamped to 0.18 to 0.7 s. A
     * 1000 ms animation plays 0.7 s, a 100 ms one plays 0.18 s, and a non-positive duration uses
     * 350 ms. A path that does not load leaves any current overlay running.
     */
    private fun triggerUiOverlay(vfsPath: String) {
        val node = textureLoader.loadAbmpRuntime(vfsPath) ?: return
        uiOverlayAbmp = node
        uiOverlayTimerSec = 0f
        // Non-positive durations fall back to 350 ms
        val durMs = node.document?.durationMs?.takeIf { it > 0 } ?: 350
        uiOverlayDurationSec = (durMs / 1000f).coerceIn(0.18f, 0.7f)
    }

    /**
     * Tells whether a slot of the node is meant to show the captured screen, judged by its layer
     * name, or by its filename when the name is blank. It counts names starting "Dammy" or
     * "Dummy", the name "Capture", and all-digit names of at least three characters. "001"
     * qualifies; "12" and "1.5" do not.
     */
    private fun isScreenPlaceholderImage(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        imageIndex: Int
    ): Boolean {
        val slot = node.slots.getOrNull(imageIndex) ?: return false
        val layerName = listOfNotNull(slot.layer.name, slot.layer.filename)
            .firstOrNull { !it.isBlank() }
            ?: return false
        val isNumericPlaceholder = layerName.all { it.isDigit() || it == '.' } && !layerName.contains('.') && layerName.length >= 3
        return layerName.startsWith("Dammy", ignoreCase = true) || 
               layerName.startsWith("Dummy", ignoreCase = true) || 
               layerName.equals("Capture", ignoreCase = true) ||
               isNumericPlaceholder
    }

    /**
     * Finds the texture that "*Link" layers show during a transition. A slot counts as referenced
     * if any keyframe in any track names its index, at any time.
     */
    private fun resolveUnreferencedStrip(node: QlieGdxTextureLoader.AbmpRuntimeNode?): Texture? {
        val n = node ?: return null
        val doc = n.document ?: return null
        val referencedIndices = HashSet<Int>()
        for (track in doc.tracks) {
            for (layer in track.layers) {
                for (kf in layer.keyframes) referencedIndices.add(kf.imageIndex)
            }
        }
        // Largest texture among slots no keyframe refers to, skipping child nodes and placeholders.
        // Null when no slot qualifies. Area is computed as Long so large textures cannot overflow
        // Int, and on equal areas the earliest slot wins.
        return n.slots.withIndex().filter { (index, slot) ->
            !referencedIndices.contains(index) && slot.texture != null && slot.childNode == null && !isScreenPlaceholderImage(n, index)
        }.mapNotNull { it.value.texture }
            .maxByOrNull { it.width.toLong() * it.height }
    }

    /**
     * Draws one ABMP node at timeMs and recurses into nested child nodes. Motion-data y values run
     * down from a top-left origin, so they are subtracted from originY, which defaults to the top
     * of the screen. The track is chosen by index, then by name, then the document's default; with
     * none, nothing is drawn. It must run inside an open batch and leaves the batch colour white.
     */
    private fun drawAbmpNode(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        timeMs: Float,
        trackName: String? = null,
        trackIndex: Int? = null,
        originX: Float = 0f,
        originY: Float = VIRTUAL_HEIGHT,
        parentScaleX: Float = 1f,
        parentScaleY: Float = 1f,
        alphaMul: Float = 1f,
        skipLayerPredicate: ((AbmotionParser.EvaluatedLayerState) -> Boolean)? = null,
        textureOverride: ((AbmotionParser.EvaluatedLayerState) -> Texture?)? = null,
        textureFlipY: Boolean = false,
        linkedTexture: Texture? = null,
    ) {
        val doc = node.document
        if (doc == null) {
            // No motion document: draw the first available slot texture as a fallback
            val fallbackSlot = node.slots.firstNotNullOfOrNull { it.texture }
            if (fallbackSlot != null) {
                batch.setColor(1f, 1f, 1f, alphaMul.coerceIn(0f, 1f))
                batch.draw(fallbackSlot, originX, originY - fallbackSlot.height, fallbackSlot.width.toFloat(), fallbackSlot.height.toFloat())
                batch.setColor(1f, 1f, 1f, 1f)
            }
            return
        }
        
        val track = trackIndex?.let { doc.tracks.getOrNull(it) }
            ?: trackName?.let { doc.findTrack(it) }
            ?: doc.defaultTrack() ?: return
        val evaluated = AbmotionParser.evaluateTrack(track, timeMs)

        for (ev in evaluated) {
            // The predicate lets callers draw only some layers, as the title screen's two passes
            // do.
            if (skipLayerPredicate?.invoke(ev) == true) continue

            val slot = node.slots.getOrNull(ev.imageIndex) ?: continue
            val globalAlpha = (ev.alpha * alphaMul).coerceIn(0f, 1f)
            // Layers at almost zero opacity are skipped, along with every nested child under them.
            if (globalAlpha <= 0.005f) continue

            // kfType==1: pixel-sized layer, drawn with solidWhiteTex and pixel-based scale
            val isPixelBased = ev.kfType == 1

            // Scale is in % where 100 = native pixel size; cumulative via parentScale
            val finalScaleX = ev.scaleXPercent / 100f * parentScaleX
            // For example, a layer at 50% inside a parent scaled 2.0 ends up at scale 1.0.
            val finalScaleY = ev.scaleYPercent / 100f * parentScaleY

            // --- Nested ABMP child ---
            if (!isPixelBased && slot.childNode != null) {
                // A kfType 20 layer expands into many copies of its child node; nothing else is
                // drawn for that layer.
                if (ev.kfType == 20) {
                    // Particle-field layer: many instances of the child node.
                    drawParticleField(slot.childNode, ev, timeMs, originX, originY, parentScaleX, parentScaleY, globalAlpha)
                    continue
                }
                val childDoc = slot.childNode.document
                // A child with no size of its own is treated as 1024x768.
                val childW = childDoc?.width?.takeIf { it > 0 } ?: 1024
                val childH = childDoc?.height?.takeIf { it > 0 } ?: 768
                
                // Child top-left origin, placed so the layer pivot lands on the layer position
                val childOriginX = originX + ev.x * parentScaleX - childW * ev.pivotX * finalScaleX
                // For a child 200 wide with pivotX 0.5, at layer x = 100 and scale 1, the child's
                // left edge lands at originX + 100 - 100, so its centre sits on the layer
                // position. The y term is added here because y grows upward in this coordinate
                // space.
                val childOriginY = originY - ev.y * parentScaleY + childH * ev.pivotY * finalScaleY
                
                // The child clock runs for at least 1000 ms, so the modulo below always divides by
                // a positive span.
                val dur = (childDoc?.durationMs ?: 0).coerceAtLeast(1000)
                val isParticle = ev.layerName.equals("Particle", true) || slot.layer.name.contains("hana", true)
                // Particle layers loop the child timeline on the wall clock; others follow the parent's childTimeMs.
                val childTime = if (isParticle) timeMs % dur else ev.childTimeMs.coerceAtLeast(0f)
                if (EngineTrace.nestedTraceEnabled) {
                    val img = slot.childNode.container.images
                    EngineTrace.log("EYECATCH-NESTED layer=\"${slot.layer.name}\" childTime=${childTime.toString().take(6)}ms images=[${img.mapIndexed { i, im -> "$i=${im.name}(${im.filename.take(8)}) nested=${im.nestedAbmp != null}" }.joinToString(" | ")}]")
                }

                drawAbmpNode(
                    node = slot.childNode,
                    timeMs = childTime,
                    trackName = null, // recursive default track
                    originX = childOriginX,
                    originY = childOriginY,
                    parentScaleX = finalScaleX,
                    parentScaleY = finalScaleY,
                    alphaMul = globalAlpha,
                    linkedTexture = linkedTexture
                )
                continue
            }

            // Pixel-sized layers always use the white texture, ahead of any override. Otherwise
            // the texture is chosen in this order: an override, then the linked strip for layers
            // whose names start with "*Link", then the slot's own image.
            val layerTex: Texture? = (if (isPixelBased) solidWhiteTex else null)
                ?: textureOverride?.invoke(ev) ?: (if (linkedTexture != null && slot.layer.name.startsWith("*Link")) linkedTexture else null) ?: slot.texture

            if (layerTex == null) continue

            val texW = layerTex.width.toFloat()
            val texH = layerTex.height.toFloat()
            // For pixel-sized layers, the percent values are read as target sizes in units. A
            // value of 300 on the 1x1 white texture gives a box 300 units wide, multiplied by the
            // parent scale.
            val effectiveScaleX = if (!isPixelBased) finalScaleX else {
                if (texW > 0f) (ev.scaleXPercent * parentScaleX) / texW else finalScaleX
            }
            val effectiveScaleY = if (!isPixelBased) finalScaleY else {
                if (texH > 0f) (ev.scaleYPercent * parentScaleY) / texH else finalScaleY
            }

            // Rotation origin at the layer pivot; pivot Y is flipped for libGDX's bottom-up Y axis
            val ox = texW * ev.pivotX
            val oy = texH * (1f - ev.pivotY)

            // The draw origin is placed so that the pivot point lands on the layer position.
            val drawX = originX + ev.x * parentScaleX - ox
            val drawY = originY - ev.y * parentScaleY - oy
            
            // blendMode 1 draws this layer additively; normal alpha blending is restored right
            // after.
            if (ev.blendMode == 1) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            batch.setColor(ev.tintR, ev.tintG, ev.tintB, globalAlpha)
            // The angle is negated because the motion data's y axis points down while libGDX's
            // points up, which reverses the direction of rotation. textureFlipY lets callers draw
            // framebuffer textures, which are stored upside down.
            batch.draw(
                layerTex, drawX, drawY, ox, oy, texW, texH, effectiveScaleX, effectiveScaleY, -ev.angleDeg,
                0, 0, layerTex.width, layerTex.height, false, textureFlipY,
            )
            if (ev.blendMode == 1) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }
        batch.setColor(1f, 1f, 1f, 1f)
    }

    /**
     * Draws a kfType 20 particle field: one instance of the child node per placement from
     * [AbmotionParser.particleFieldLayout], each with its own position, track and timeline offset.
     */
    private fun drawParticleField(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        ev: AbmotionParser.EvaluatedLayerState,
        wallTimeMs: Float,
        originX: Float,
        originY: Float,
        parentScaleX: Float,
        parentScaleY: Float,
        alphaMul: Float,
    ) {
        // Every copy shares the parent's scale but gets its own track index and a time offset.
        // Each copy's clock wraps at the child's duration, which is at least 1000 ms. The seed key
        // joins the layer name and the image index, so two field layers get different keys.
        val childDoc = node.document
        val trackCount = childDoc?.tracks?.size ?: 0
        val childDur = (childDoc?.durationMs ?: 0).coerceAtLeast(1000)
        val particles = AbmotionParser.particleFieldLayout(
            ev, seedKey = ev.layerName + "#" + ev.imageIndex,
            trackCount = trackCount, childDurMs = childDur,
        )
        for (p in particles) {
            // Each copy is placed at its offset, measured in the parent's units and scaled by the
            // parent's scale.
            drawAbmpNode(
                node = node,
                timeMs = (wallTimeMs + p.timeOffsetMs) % childDur,
                trackName = null,
                trackIndex = p.trackIndex,
                originX = originX + p.x * parentScaleX,
                originY = originY - p.y * parentScaleY,
                parentScaleX = parentScaleX,
                parentScaleY = parentScaleY,
                alphaMul = alphaMul,
            )
        }
    }

    /**
     * Starts a scenario file; an unresolvable path returns without changing anything. With
     * preserveVisualState, the running VM continues into the new script and only the voice stops,
     * so backgrounds, sprites, BGM and effects carry over. Without it, a new VM is built and the
     * visual state is cleared. Either way the method ends by stepping to the first stop.
     */
    private fun enterGameplayWithScript(vfsPath: String, preserveVisualState: Boolean = false) {
        val entry = vfs.resolveEntry(vfsPath) ?: return
        val resolved = entry.second
        val path = resolved.path
        
        if (!preserveVisualState) {
            audioManager.stopAllVoiceAndSe()
        } else {
            audioManager.stopVoice()
        }
        // A script that is not among scenarioEntries sets the index to 0.
        currentScenarioIndex = scenarioEntries.indexOfFirst { it.normalizedPath == resolved.normalizedPath }.coerceAtLeast(0)

        val script = ScenarioParser.parse(path, vfs.readTextShiftJis(path))

        // The isInitialized check means a preserving call made before any VM exists builds a fresh
        // one instead.
        if (preserveVisualState && ::vm.isInitialized) {
            vm.continueWithScript(script)
        } else {
            vm = ScenarioVm(
                currentScript = script,
                aliasResolver = aliasResolver,
                avgSettings = avgSettings,
                branchEvaluator = { brId -> campaign.evaluateBranch(brId) },
            )
            prevBackgroundTex = null
            currentBackgroundTex = null
            overlayBackgroundTex = null
            currentFaceTex = null
            currentWeatherEffect = null
            activeSpriteTextures = listOf()
        }

        mode = EngineMode.GAMEPLAY
        showBacklog = false
        advanceStep()
    }

    /**
     * previousMode records the screen we came from before mode changes. The needle snaps straight
     * to the page's angle, and the exit animation is marked finished. The enter timer starts at 0,
     * so the cards slide in from 1000 units to the right.
     */
    private fun openSaveLoadScreen(saveMode: Boolean) {
        isSaveScreenMode = saveMode
        previousMode = mode
        mode = EngineMode.SAVE_LOAD
        saveScrollOffset = 0f
        savePageExitTimerSec = 1.0f
        savePageEnterTimerSec = 0f
        clockNeedleTargetDeg = 36f + currentSavePage * 72f
        clockNeedleAngleDeg = clockNeedleTargetDeg
        refreshSlotThumbnails()
        triggerUiOverlay("スクリプト\\saveload\\fadein01.b")
    }

    /**
     * Frees the GPU textures of the old thumbnails before clearing the map. It then loads one
     * thumbnail per occupied slot on the current page, plus slot 0. A missing file is skipped, and
     * a failed load leaves that slot without a thumbnail.
     */
    private fun refreshSlotThumbnails() {
        slotThumbnailTextures.values.forEach { runCatching { it.dispose() } }
        slotThumbnailTextures.clear()
        // Slots of the current page plus slot 0
        val slots = saveManager.listPageSlots(currentSavePage, 25) + listOfNotNull(saveManager.loadSlot(0))
        slots.filterNotNull().forEach { slot ->
            val file = slot.thumbnailFile ?: return@forEach
            if (file.exists()) {
                runCatching { slotThumbnailTextures[slot.slotNumber] = Texture(FileHandle(file)) }
            }
        }
    }

    /**
     * Switches to VIDEO mode and remembers onComplete. If the player cannot start the file, the
     * callback runs at once and onVideoFinished is cleared, so a missing movie never leaves the
     * engine stuck in VIDEO mode. Otherwise completion comes from the player's callback, from
     * renderVideoScreen noticing that playback stopped, or from a skip by click or key.
     */
    private fun playVideo(movieFileName: String, onComplete: () -> Unit) {
        audioManager.stopAllVoiceAndSe()
        onVideoFinished = onComplete
        mode = EngineMode.VIDEO
        if (videoPlayer.isExternalOverlay) {
            // The overlay reports completion off the render thread
            val started = videoPlayer.startMovie(movieFileName) {
                Gdx.app.postRunnable {
                    onVideoFinished = null
                    onComplete()
                }
            }
            if (!started) {
                onVideoFinished = null
                onComplete()
            }
        } else if (!videoPlayer.startMovie(movieFileName, onComplete)) {
            onVideoFinished = null
            onComplete()
        }
    }

    /**
     * Decides whether a press goes to the mode's UI handler or to the scene for panning and
     * tapping. A modal, the title intro, and every mode other than TITLE and GAMEPLAY claim the
     * whole screen. In gameplay, the backlog, the debug buttons, the choice boxes, the window
     * buttons and the bottom 200-unit band count as UI.
     */
    private fun isTouchOverUi(ux: Float, uy: Float): Boolean {
        if (activeModalPrompt != null) return true
        return when (mode) {
            EngineMode.TITLE -> {
                if (!titleIntroSkipped && titleIntroTimerSec < 16f) return true
                if (Rectangle(780f, 20f, 150f, 36f).contains(ux, uy)) return true
                activeTitleButtons().any { it.bounds.contains(ux, uy) }
            }
            EngineMode.GAMEPLAY -> {
                if (showBacklog) return true
                if (debugHudButtons.any { it.bounds.contains(ux, uy) }) return true

                // With the message window hidden, everything except the debug buttons counts as
                // scene, so any tap reaches handleGameplaySceneTap and restores the window.
                if (hideMessageWindow) return false
                
                // Check choice buttons (if present)
                val choices = vm.pendingChoices()
                // These boxes use the same geometry as findClickedChoice and the choice drawing in
                // renderGameplayScreen, so the three must change together.
                if (choices.isNotEmpty()) {
                    val boxW = 660f
                    val boxH = 42f
                    val startX = (VIRTUAL_WIDTH - boxW) / 2f
                    val startY = 480f
                    for (i in choices.indices) {
                        val by = startY - i * (boxH + 18f)
                        if (ux in startX..(startX + boxW) && uy in by..(by + boxH)) return true
                    }
                }

                if (windowSystemButtons.any { it.bounds.contains(ux, uy) }) return true
                if (windowRadialButtons.any { it.bounds.contains(ux, uy) }) return true
                if (uy in 0f..200f) return true
                false
            }
            EngineMode.SAVE_LOAD,
            EngineMode.CONFIG,
            EngineMode.ALBUM_MUSIC,
            EngineMode.VIDEO -> true
        }
    }

    /**
     * Handles a release that did not drag and did not start on the UI. A left click closes the
     * backlog, restores a hidden window, or, when no choice is waiting, ends skip mode and steps.
     * A right click toggles the message window. The return value says whether the release was
     * used.
     */
    private fun handleGameplaySceneTap(button: Int): Boolean {
        return when (button) {
            Buttons.LEFT -> {
                when {
                    showBacklog -> {
                        showBacklog = false
                        true
                    }
                    hideMessageWindow -> {
                        hideMessageWindow = false
                        true
                    }
                    vm.pendingChoices().isEmpty() -> {
                        isSkipMode = false
                        advanceStep()
                        true
                    }
                    else -> false // Choices are pending
                }
            }
            Buttons.RIGHT -> {
                hideMessageWindow = !hideMessageWindow
                true
            }
            else -> false
        }
    }

    // -----------------------------------------------------------------------
    // Input handlers
    // -----------------------------------------------------------------------
    private fun initInput() {
        // Installs the single input processor. libGDX delivers these events on the render thread,
        // between frames, so they share fields with render() without any locking.
        Gdx.input.inputProcessor = object : InputAdapter() {
            // Keeps the hover positions current without consuming the event.
            override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)
                return false
            }

            // Records the press for drag detection, then routes it. A visible modal takes every
            // press, and a press on the UI goes to the current mode's handler. Any other press may
            // start a pan.
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                dragStartX = screenX.toFloat()
                dragStartY = screenY.toFloat()
                lastDragScreenX = screenX.toFloat()
                lastDragScreenY = screenY.toFloat()
                hasDragged = false

                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)

                // 1. Modal prompt clicks
                if (activeModalPrompt != null) {
                    val yesRect = Rectangle(362f, 308f, 130f, 70f)
                    val noRect = Rectangle(532f, 308f, 130f, 70f)
                    if (yesRect.contains(mouseUi.x, mouseUi.y)) {
                        // The callback is taken and the modal cleared before the callback runs, so
                        // a callback that opens another modal does not have it wiped afterwards.
                        val cb = activeModalOnConfirm
                        activeModalPrompt = null
                        activeModalEnglishTexPath = null
                        activeModalOnConfirm = null
                        cb?.invoke()
                    } else if (noRect.contains(mouseUi.x, mouseUi.y) || button == Input.Buttons.RIGHT) {
                        activeModalPrompt = null
                        activeModalEnglishTexPath = null
                        activeModalOnConfirm = null
                    }
                    touchDownOnUi = true
                    return true
                }

                // Check if clicking on Sidebuttons / UI overlay
                val overUi = isTouchOverUi(mouseUi.x, mouseUi.y)
                // A click the UI takes here is not also a scene tap on release.
                touchDownOnUi = overUi

                if (overUi) {
                    isDraggingPan = false

                    // Route UI interactions based on mode
                    val handled = when (mode) {
                        EngineMode.TITLE -> handleTitleTouch(mouseUi, button)
                        EngineMode.GAMEPLAY -> handleGameplayTouch(mouseUi, button)
                        EngineMode.SAVE_LOAD -> handleSaveLoadTouch(mouseUi, button)
                        EngineMode.CONFIG -> handleConfigTouch(mouseUi, button)
                        EngineMode.ALBUM_MUSIC -> handleAlbumTouch(mouseUi, button)
                        // Any press during a movie skips it.
                        EngineMode.VIDEO -> {
                            videoPlayer.stop()
                            onVideoFinished?.invoke()
                            true
                        }
                    }
                    return handled
                } else {
                    // 2. Drag allowance checking
                    // Right-click or Middle-click enables scene pan; left-click only in wide pan mode
                    isDraggingPan = button == Input.Buttons.RIGHT || button == Input.Buttons.MIDDLE ||
                            saveManager.aspectRatioMode == AspectRatioMode.FILL_WIDE_PAN
                }
                // Right and middle buttons may always pan, while the left button pans only in
                // FILL_WIDE_PAN; in other aspect modes updateCameraPan keeps the offset at zero
                // anyway. Returning false leaves the tap decision to touchUp.
                return false
            }

            // Refreshes the pointer position and sets hasDragged after 6 screen pixels of
            // movement. While a pan is armed, it converts the movement since the last event from
            // pixels to world units.
            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)

                val dSq = (screenX - dragStartX) * (screenX - dragStartX) + (screenY - dragStartY) * (screenY - dragStartY)
                if (dSq > 36f) { // threshold 6 pixels on screen
                    hasDragged = true
                }

                if (isDraggingPan && hasDragged) {
                    // The ratio is world units per screen pixel. A 1024-wide camera in a
                    // 2048-pixel window gives 0.5, so 100 pixels of drag move the scene 50 units.
                    // The window size is floored at 1 to avoid division by zero.
                    val ratioX = camera.viewportWidth / Gdx.graphics.width.toFloat().coerceAtLeast(1f)
                    val ratioY = camera.viewportHeight / Gdx.graphics.height.toFloat().coerceAtLeast(1f)
                    val changeX = (screenX - lastDragScreenX) * ratioX
                    val changeY = (screenY - lastDragScreenY) * ratioY

                    // The scene follows the pointer: moving right lowers panOffsetX. Screen y
                    // grows downward, so dragging down raises panOffsetY.
                    panOffsetX -= changeX
                    panOffsetY += changeY
                    lastDragScreenX = screenX.toFloat()
                    lastDragScreenY = screenY.toFloat()
                    updateCameraPan()
                    return true
                }
                return false
            }

            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                val wasDragging = isDraggingPan && hasDragged
                isDraggingPan = false
                // Because wasDragging implies hasDragged, this is a tap whenever the pointer moved
                // less than 6 pixels and touchDown left the press to the scene, whether or not
                // panning was armed.
                if (!wasDragging && !hasDragged && !touchDownOnUi) {
                    if (mode == EngineMode.GAMEPLAY) {
                        return handleGameplaySceneTap(button)
                    }
                }
                return false
            }

            // F12, F11 and R are handled first, so they work in every mode, even with a modal
            // open.
            override fun keyDown(keycode: Int): Boolean {
                // Debug View toggle via F12
                if (keycode == Input.Keys.F12) {
                    showDebugHud = !showDebugHud
                    statusMessage = if (showDebugHud) "Debug HUD enabled" else "Debug HUD disabled"
                    return true
                }

                // Aspect ratio view selection via F11
                if (keycode == Input.Keys.F11) {
                    setAspectRatioMode(saveManager.aspectRatioMode.next())
                    return true
                }

                // Recenter Pan hotkey (R)
                if (keycode == Input.Keys.R) {
                    resetPan()
                    return true
                }

                // Handle Prompt dialogs: N/ESC cancel, Y/Enter confirm
                if (activeModalPrompt != null) {
                    // While a modal is shown, only N/Escape and Y/Enter do anything. Every other
                    // key returns false, so gameplay shortcuts cannot fire behind the dialog.
                    return when (keycode) {
                        Input.Keys.N, Input.Keys.ESCAPE -> {
                            activeModalPrompt = null
                            activeModalEnglishTexPath = null
                            activeModalOnConfirm = null
                            true
                        }
                        Input.Keys.Y, Input.Keys.ENTER -> {
                            val cb = activeModalOnConfirm
                            activeModalPrompt = null
                            activeModalEnglishTexPath = null
                            activeModalOnConfirm = null
                            cb?.invoke()
                            true
                        }
                        else -> false
                    }
                }

                // Skip / Cancel Cinematic Movie
                if (mode == EngineMode.VIDEO) {
                    // Enter, Escape or Space skip the movie; all other keys are ignored while it
                    // plays.
                    when (keycode) {
                        Input.Keys.ENTER, Input.Keys.ESCAPE, Input.Keys.SPACE -> {
                            videoPlayer.stop()
                            onVideoFinished?.invoke()
                            return true
                        }
                        else -> return false
                    }
                }

                // Standard Title / Screen Navigations
                if (mode == EngineMode.TITLE) {
                    // Space / Enter / Escape skip the title intro while it is still running
                    if (!titleIntroSkipped && titleIntroTimerSec < 16f) {
                        when (keycode) {
                            Input.Keys.SPACE, Input.Keys.ENTER, Input.Keys.ESCAPE -> {
                                // The timer is also set to 16, as on the click path, so every
                                // check of whether the intro is over agrees.
                                titleIntroSkipped = true
                                titleIntroTimerSec = 16f
                                return true
                            }
                        }
                    }

                    // Escape leaves the second title page
                    if (keycode == Input.Keys.ESCAPE && titlePage == 1) {
                        // Escape on the extras page returns to page 0.
                        audioManager.playSe("misc\\Cancel01.WAV")
                        titlePage = 0
                        return true
                    }

                    // Arrow keys pan camera
                    if (keycode == Input.Keys.RIGHT) {
                        // The arrow keys pan in 40-unit steps. updateCameraPan clamps the result
                        // and zeroes it outside FILL_WIDE_PAN.
                        panOffsetX += 40f
                        updateCameraPan()
                        return true
                    } else if (keycode == Input.Keys.LEFT) {
                        panOffsetX -= 40f
                        updateCameraPan()
                        return true
                    } else if (keycode == Input.Keys.UP) {
                        panOffsetY += 40f
                        updateCameraPan()
                        return true
                    } else if (keycode == Input.Keys.DOWN) {
                        panOffsetY -= 40f
                        updateCameraPan()
                        return true
                    }
                    return false
                }

                // Keybindings during gameplay
                if (mode == EngineMode.GAMEPLAY) {
                    return when (keycode) {
                        Input.Keys.ENTER, Input.Keys.SPACE -> {
                            // Enter and Space first shorten a running day banner to its last half
                            // second, then close the backlog, then restore the window, and only
                            // then step.
                            if (dayEyeCatchActive && dayEyeCatchTimer > 0.5f) {
                                dayEyeCatchTimer = 0.5f // Jump to the end of the day eye-catch
                                true
                            } else if (showBacklog) {
                                showBacklog = false
                                true
                            } else if (hideMessageWindow) {
                                hideMessageWindow = false
                                true
                            } else {
                                advanceStep()
                                true
                            }
                        }
                        // Escape first closes the backlog or restores the window. Otherwise it
                        // returns to the title at once, with no confirmation.
                        Input.Keys.ESCAPE -> {
                            if (showBacklog) {
                                showBacklog = false
                                true
                            } else if (hideMessageWindow) {
                                hideMessageWindow = false
                                true
                            } else {
                                enterTitleScreen() // Return to Title Menu
                                true
                            }
                        }
                        Input.Keys.RIGHT -> {
                            panOffsetX += 40f
                            updateCameraPan()
                            true
                        }
                        // Up and Down scroll the backlog while it is open, with Up showing older
                        // entries; otherwise they pan the camera. Left and Right always pan.
                        Input.Keys.UP -> {
                            if (showBacklog) {
                                backlogScrollOffset++
                            } else {
                                panOffsetY += 40f
                                updateCameraPan()
                            }
                            true
                        }
                        Input.Keys.DOWN -> {
                            if (showBacklog) {
                                backlogScrollOffset = (backlogScrollOffset - 1).coerceAtLeast(0)
                            } else {
                                panOffsetY -= 40f
                                updateCameraPan()
                            }
                            true
                        }
                        Input.Keys.LEFT -> {
                            panOffsetX -= 40f
                            updateCameraPan()
                            true
                        }
                        Input.Keys.H -> {
                            hideMessageWindow = !hideMessageWindow
                            true
                        }
                        Input.Keys.L -> {
                            showBacklog = !showBacklog
                            backlogScrollOffset = 0
                            true
                        }
                        // S and either Control key toggle skip and reset its step timer.
                        Input.Keys.S, Input.Keys.CONTROL_LEFT, Input.Keys.CONTROL_RIGHT -> {
                            isSkipMode = !isSkipMode
                            skipTimerSec = 0f
                            true
                        }
                        Input.Keys.M -> {
                            audioManager.isMuted = !audioManager.isMuted
                            true
                        }
                        Input.Keys.V -> {
                            audioManager.replayLastVoice()
                            true
                        }
                        Input.Keys.F5 -> {
                            quickSave()
                            true
                        }
                        Input.Keys.F9 -> {
                            quickLoad()
                            true
                        }
                        Input.Keys.A -> {
                            isAutoMode = !isAutoMode
                            autoTimerSec = 0f
                            true
                        }
                        Input.Keys.C -> {
                            openConfigScreen(EngineMode.GAMEPLAY)
                            true
                        }
                        else -> false
                    }
                }

                // In SAVE_LOAD, CONFIG and ALBUM_MUSIC, Escape returns to previousMode directly,
                // without the fade-out overlay.
                if (keycode == Input.Keys.ESCAPE) {
                    mode = previousMode
                    return true
                }

                return false
            }

            // On the save screen, each wheel notch moves the list 1.25 cards, kept between 0 and
            // 18, and the fractional part gives the smooth fan motion. In gameplay, wheel up opens
            // the backlog at the newest entry and then scrolls older; wheel down scrolls newer but
            // never closes it.
            override fun scrolled(amountX: Float, amountY: Float): Boolean {
                if (mode == EngineMode.SAVE_LOAD) {
                    saveScrollOffset = (saveScrollOffset + amountY * 1.25f).coerceIn(0f, 18f)
                    return true
                } else if (mode == EngineMode.GAMEPLAY) {
                    if (showBacklog) {
                        if (amountY < 0) {
                            backlogScrollOffset++
                        } else if (amountY > 0) {
                            backlogScrollOffset = (backlogScrollOffset - 1).coerceAtLeast(0)
                        }
                        return true
                    } else if (amountY < 0) {
                        // Scrolling up reveals the backlog
                        showBacklog = true
                        backlogScrollOffset = 0
                        return true
                    }
                } else if (mode == EngineMode.ALBUM_MUSIC && fullScreenCgPath == null) {
                    // The wheel turns the current tab's CG pages, 12 CGs to a page.
                    val lastPage = ((albumLists[currentAlbumTab]?.size ?: 0) - 1).coerceAtLeast(0) / 12
                    // The last page index for 25 groups is (25 - 1) / 12 = 2, so pages run 0 to 2;
                    // an empty tab gives page 0.
                    currentAlbumPage = (currentAlbumPage + if (amountY > 0) 1 else -1).coerceIn(0, lastPage)
                    return true
                }
                return false
            }
        }
    }

    /**
     * Checks in order. A click during the intro only skips it. A right click on the extras page
     * returns to the main page. The link rectangle opens a web page in the browser. Otherwise the
     * first button under the point runs. Returns whether anything was hit.
     */
    private fun handleTitleTouch(ui: Vector2, button: Int = Input.Buttons.LEFT): Boolean {
        if (!titleIntroSkipped && titleIntroTimerSec < 16f) {
            titleIntroSkipped = true
            titleIntroTimerSec = 16f
            return true
        }
        if (button == Input.Buttons.RIGHT && titlePage == 1) {
            audioManager.playSe("misc\\Cancel01.WAV")
            switchTitlePage(0)
            return true
        }
        if (Rectangle(780f, 20f, 150f, 36f).contains(ui.x, ui.y)) {
            audioManager.playSe("misc\\Click01.wav")
            Gdx.net.openURI("http://www.studio.example/")
            return true
        }
        val clickedButton = activeTitleButtons().firstOrNull { it.bounds.contains(ui.x, ui.y) }
        clickedButton?.onClick?.invoke()
        return clickedButton != null
    }

    /**
     * Checks in priority order: it shortens a day banner with more than half a second left, then
     * tries the debug buttons if the HUD is visible, then the window buttons if the window is
     * shown and the backlog closed. After that it closes the backlog, restores the window, or
     * picks a choice. Finally it steps or toggles the window, depending on the mouse button.
     */
    private fun handleGameplayTouch(ui: Vector2, button: Int): Boolean {
        // Dismiss day eye-catch on click by jumping the timer forward.
        if (dayEyeCatchActive && dayEyeCatchTimer > 0.5f) {
            dayEyeCatchTimer = 0.5f
            return true
        }
        // Debug HUD buttons (only when visible)
        if (showDebugHud) {
            for (btn in debugHudButtons) {
                if (btn.bounds.contains(ui.x, ui.y)) {
                    btn.onClick.invoke()
                    return true
                }
            }
        }
        // Window system buttons, only while the message window is visible and the backlog is closed.
        if (!hideMessageWindow && !showBacklog) {
            for (btn in windowSystemButtons) {
                if (btn.bounds.contains(ui.x, ui.y)) {
                    btn.onClick.invoke(); return true
                }
            }
            // Radial menu buttons
            for (btn in windowRadialButtons) {
                if (btn.bounds.contains(ui.x, ui.y)) {
                    btn.onClick.invoke(); return true
                }
            }
        }
        // Close backlog on click
        if (showBacklog) {
            showBacklog = false
            return true
        }
        // Restore hidden message window on click
        if (hideMessageWindow) {
            hideMessageWindow = false
            return true
        }
        val pendingChoices = vm.pendingChoices()
        // While choices are waiting, a click outside every box returns false and does nothing
        // else, so the story cannot be stepped past a choice.
        if (pendingChoices.isNotEmpty()) {
            val choiceIndex = findClickedChoice(ui.x, ui.y, pendingChoices.size)
            if (choiceIndex >= 0) {
                audioManager.playSe("misc\\Click01.wav")
                // The callback lets campaign apply the chosen label's effects during the
                // selection. If the choice triggers a route jump, the game moves to the resolved
                // stage, or to the stage after the current script when the label does not resolve.
                val snap = vm.selectChoice(choiceIndex) { chosenLabel ->
                    campaign.applyChoiceLabelEffect(chosenLabel)
                }
                if (snap.triggeredRouteJumpLabel != null) {
                    val target = campaign.resolveRouteJumpLabel(snap.triggeredRouteJumpLabel)
                        ?: campaign.nextStageAfter(vm.currentScript.path)
                    transitionToCampaignStage(target)
                } else {
                    // Apply the post-selection VM snapshot to rendering.
                    syncStateWithVm(snap)
                }
                return true
            }
            return false
        }

        return when (button) {
            Input.Buttons.LEFT -> {
                // Clicking always exits skip mode so the player gets a fresh text stop.
                isSkipMode = false
                advanceStep()
                true
            }

            Input.Buttons.RIGHT -> {
                hideMessageWindow = !hideMessageWindow
                true
            }

            else -> false
        }
    }

    // Moves to the given campaign stage; a null stage ends the route and returns to the title.
    private fun transitionToCampaignStage(stage: CampaignConductor.CampaignStage?) {
        EngineTrace.log("RENDER transitionToCampaignStage stage=$stage wasGameplay=${mode == EngineMode.GAMEPLAY} pendingSpec=${EngineTrace.id(vm.lastTransitionSpec)}")
        // Captured before any branch changes mode. Continuing a scenario from gameplay keeps the
        // visual state; arriving from another mode rebuilds it.
        val wasGameplay = mode == EngineMode.GAMEPLAY
        when (stage) {
            null -> {
                if (::vm.isInitialized) {
                    // Ending a route records the VM's route name as cleared before returning to
                    // the title.
                    saveManager.markRouteCleared(vm.routeName)
                }
                enterTitleScreen()
            }

            is CampaignConductor.CampaignStage.ScenarioFile ->
                enterGameplayWithScript(stage.vfsPath, wasGameplay)

            is CampaignConductor.CampaignStage.MoviePlayback -> {
                // The follow-up stage is looked up before the movie plays. After the movie, a
                // scenario stage starts fresh. Any other follow-up leaves mode at VIDEO, so the
                // next line returns to the title.
                val afterMovie = campaign.nextStageAfter(stage.movieFileName)
                playVideo(stage.movieFileName) {
                    if (afterMovie is CampaignConductor.CampaignStage.ScenarioFile) {
                        enterGameplayWithScript(afterMovie.vfsPath, false)
                    }
                    // A missing next scenario leaves the video screen, so it returns to the title.
                    if (mode == EngineMode.VIDEO) enterTitleScreen()
                }
            }

            is CampaignConductor.CampaignStage.HeroineRouteEntry -> {
                // Continues with the first stage of that heroine's route. An unknown key or an
                // empty route gives null, which ends the route and returns to the title.
                val firstHeroineStage = campaign.heroineRoutes[stage.heroineKey]?.firstOrNull()
                transitionToCampaignStage(firstHeroineStage)
            }
        }
    }

    /**
     * Runs one VM step and reacts to the snapshot in a fixed order: date banner, route jump,
     * movie, end of script, and otherwise a full sync into rendering and audio. If the VM has
     * already finished, it moves to the next campaign stage without stepping.
     */
    private fun advanceStep() {
        if (vm.isFinished()) {
            transitionToCampaignStage(campaign.nextStageAfter(vm.currentScript.path))
            return
        }
        // Remembered so that a date change caused by this step still shows the banner, even when
        // the VM did not request one.
        val dateBeforeStep = vm.inGameDate
        val snap = vm.stepToNextStop()

        // Day eye-catch: fire if VM surfaced one or if the in-game date changed with this step.
        if (snap.triggeredDayEyeCatch != null || snap.inGameDate != dateBeforeStep) {
            triggerDayEyeCatch(snap.triggeredDayEyeCatch ?: snap.inGameDate)
        }

        // The banner is triggered before the jump check, so a step that both changes the date and
        // jumps still shows it.
        if (snap.triggeredRouteJumpLabel != null) {
            val target = campaign.resolveRouteJumpLabel(snap.triggeredRouteJumpLabel)
                ?: campaign.nextStageAfter(vm.currentScript.path)
            transitionToCampaignStage(target)
            return
        }

        // The VM hit a movie trigger: play it, then return to gameplay and keep stepping.
        if (snap.triggeredMovieFile != null) {
            // The movie callback sets the mode back to GAMEPLAY and steps again, so the story
            // resumes after the movie.
            playVideo(snap.triggeredMovieFile) {
                mode = EngineMode.GAMEPLAY
                advanceStep()
            }
            return
        }

        if (isFinishedAndEmpty(snap)) {
            transitionToCampaignStage(campaign.nextStageAfter(vm.currentScript.path))
            return
        }

        syncStateWithVm(snap)
    }

    /**
     * True only when the script has ended and the snapshot carries no choices, movie or jump that
     * still needs handling, and the step did not stop on the script's last node as a dialogue line.
     */
    private fun isFinishedAndEmpty(snap: ScenarioVm.VmSnapshot): Boolean =
        vm.isFinished() &&
            vm.currentScript.nodes.lastOrNull() !is ScenarioNode.Dialogue &&
            snap.pendingChoices.isEmpty() &&
            snap.triggeredMovieFile == null &&
            snap.triggeredRouteJumpLabel == null

    /**
     * A clickable UI rectangle in UI units. label and isActiveToggle are evaluated on each draw,
     * and onClick runs on a hit. abmpPath names the art; it is null for debug buttons, which are
     * drawn as plain boxes.
     */
    private data class UiButton(
        val label: () -> String,
        val bounds: Rectangle,
        val abmpPath: String? = null,
        val isActiveToggle: () -> Boolean = { false },
        val onClick: () -> Unit,
    )

    /**
     * Applies one VM snapshot to the engine. In order: read tracking, transition arming, the
     * outgoing-scene snapshot, background swap, weather, flash, overlay, sprites, face, action,
     * shake, audio and the status line. Each call replaces the visual fields from the snapshot.
     */
    private fun syncStateWithVm(vmSnap: ScenarioVm.VmSnapshot) {
        // Skip stops at a line shown for the first time, unless skipAllUnread is set; the check
        // comes before the line is marked read.
        if (!saveManager.skipAllUnread && !saveManager.isLineRead(vmSnap.scriptPath, vmSnap.currentLineNumber)) isSkipMode = false
        saveManager.markLineRead(vmSnap.scriptPath, vmSnap.currentLineNumber)

        val incomingTransitionSpec = vmSnap.transitionSpec
        val tSync0 = EngineTrace.nowNanos()
        traceSyncCallCount++
        // Arm only on a new spec, and only once any running transition has finished.
        val isNewTransitionSpec = incomingTransitionSpec != null && incomingTransitionSpec != lastAppliedTransitionSpec
        if (EngineTrace.enabled) {
            val priorPct = if (transitionDurationSec > 0f) (transitionProgressSec / transitionDurationSec * 100f).toInt() else 100
            val verdict = if (isNewTransitionSpec) "NEW" else "STICKY(repeat of last)"
            val effectiveReArm = isNewTransitionSpec && (!isTransitionActive || transitionProgressSec >= transitionDurationSec)
            EngineTrace.log(
                "RENDER sync#${traceSyncCallCount} ${vmSnap.scriptPath}:${vmSnap.currentLineNumber} " +
                    "spec=${EngineTrace.id(incomingTransitionSpec)} $verdict name=${incomingTransitionSpec?.effectName} " +
                    "mode=${incomingTransitionSpec?.mode} dur=${incomingTransitionSpec?.durationSec} " +
                    "feather=${incomingTransitionSpec?.feather} priorActive=$isTransitionActive atProgress=$priorPct% " +
                    "canReArm=${!isTransitionActive || transitionProgressSec >= transitionDurationSec} " +
                    "arm=${if (effectiveReArm) "YES" else "NO - retrigger avoided"}"
            )
        }
        // The last spec is recorded even when arming is refused. A spec that arrives while a
        // transition is still running therefore counts as seen and will not arm when it repeats.
        if (incomingTransitionSpec != null) lastAppliedTransitionSpec = incomingTransitionSpec
        if (incomingTransitionSpec != null && isNewTransitionSpec && (!isTransitionActive || transitionProgressSec >= transitionDurationSec)) {
            val dur = incomingTransitionSpec.durationSec
            // The background fade rate is the inverse of the duration, kept between 0.4 and 8 per
            // second. A 0.5 s transition gives 2 and a 5 s one gives 0.4. A zero duration gives
            // infinity, which clamps to 8.
            bgFadeSpeed = (1f / dur).coerceIn(0.4f, 8f)
            transitionDurationSec = dur
            transitionProgressSec = 0f
            isTransitionActive = true
            // The outgoing scene is captured on the next gameplay frame, before the new background
            // is drawn over it.
            pendingSceneCapture = true
            traceTransitionStartNanos = EngineTrace.nowNanos()
            traceTransitionFrames = 0

            activeTransitionMode = incomingTransitionSpec.mode

            // Maps the spec's feather to the soft edge of the wipe: 0 gives 0.02 and 2 gives 0.07.
            activeTransitionFeather = 0.02f + incomingTransitionSpec.feather * 0.025f

            // ABMP トランジション: effectName が ".b" で終わる、または "wfade" / "motion" で始まる場合にロード
            // 試すパスは2種類:
            //   - effectName そのまま
            //   - フェードフォルダ + 拡張子 ".b"
            val tAbmp0 = EngineTrace.nowNanos()
            activeTransitionAbmp = run {
                val eff = incomingTransitionSpec.effectName
                if (eff.endsWith(".b", ignoreCase = true) || eff.startsWith("wfade", ignoreCase = true) || eff.startsWith("motion", ignoreCase = true)) {
                    // 1. ファイル名そのまま試す
                    textureLoader.loadAbmpRuntime(eff)
                        // 2. フェードフォルダ + 拡張子補完
                        ?: textureLoader.loadAbmpRuntime("フェード\\$eff.b")
                } else null
            }
            val abmpMs = EngineTrace.msSince(tAbmp0)

            // The largest unreferenced image of the banner, fed to its "*Link" layers; null when
            // there is no banner.
            activeTransitionLinkedTex = resolveUnreferencedStrip(activeTransitionAbmp)

            // Procedural effects (modes 2 and 4, crossfade/fade/cut/colorfade/モザイク) get no mask.
            val tMask0 = EngineTrace.nowNanos()
            val maskTex = run {
                val eff = incomingTransitionSpec.effectName.takeIf { it.isNotEmpty() }
                if (eff != null && activeTransitionMode != STAGE_TRANSITION_WHITEOUT && activeTransitionMode != STAGE_TRANSITION_MOSAIC &&
                    !eff.equals("crossfade", true) && !eff.equals("fade", true) &&
                    !eff.equals("cut", true) && !eff.equals("colorfade", true) && !eff.equals("モザイク", true)) {
                    textureLoader.loadTransitionMaskTexture(eff)
                } else null
            }
            // Assigned even when null, so a mask from an earlier transition is never reused.
            ruleMaskTex = maskTex
            val maskMs = EngineTrace.msSince(tMask0)
            // Diagnostics only. These lines sample the banner's default track at 0 ms and at half
            // its duration, and list its keyframes and images; no state changes here.
            if (EngineTrace.enabled) {
                EngineTrace.log("RENDER loads eff=\"${incomingTransitionSpec.effectName}\" " +
                    "abmp=${abmpMs}ms(hit=${activeTransitionAbmp != null}) mask=${maskMs}ms(hit=${ruleMaskTex != null})"
                )
                val node = activeTransitionAbmp
                val doc = node?.document
                if (node != null && doc != null && EngineTrace.enabled) {
                    val track = doc.defaultTrack()
                    val sampleMs = (doc.durationMs / 2f).coerceAtLeast(1f)
                    val layers = track?.let { t ->
                        AbmotionParser.evaluateTrack(t, 0f) + AbmotionParser.evaluateTrack(t, sampleMs)
                    } ?: emptyList()
                    EngineTrace.log("EYECATCH durMs=${doc.durationMs} slots=${node.slots.size} layers(n=${layers.size}) " +
                        layers.joinToString(" | ") {
                            "${it.layerName}#img${it.imageIndex} mask=${it.maskIndex} z=${it.zPriority} pos=${it.x},${it.y} sc=${it.scaleXPercent},${it.scaleYPercent} a=${it.alpha}"
                        })
                    // Debug: raw keyframe chains per layer, and whether the layer's first image slot has a child node.
                    track?.layers?.forEachIndexed { li, layer ->
                        val artImg = node.slots.getOrNull(layer.keyframes.firstOrNull()?.imageIndex ?: -1)
                        EngineTrace.log("EYECATCH-LAYER[$li] name=\"${layer.name}\" enabled=${layer.enabled} role=${layer.groupRole} kfs=${layer.keyframes.size} childNode=${artImg?.childNode != null} " +
                            layer.keyframes.joinToString(" ") { kf ->
                                "@${kf.timeMs}ms img=${kf.imageIndex} mask=${kf.maskIndex} pos=${kf.x},${kf.y} sc=${kf.scaleX},${kf.scaleY} a=${kf.alpha} child=${kf.childStartMs}..${kf.childEndMs} ease=${kf.easeType}"
                            })
                    }
                    // Debug: container images with offsets and nested ABMP presence.
                    node.container.images.forEachIndexed { ii, img ->
                        EngineTrace.log("EYECATCH-IMG[$ii] name=\"${img.name}\" file=\"${img.filename}\" ${img.offsetX},${img.offsetY} nested=${img.nestedAbmp != null}")
                    }
                }
            }

            // Character eye-catch banners for wfade effects (case-insensitive prefix)
            if (incomingTransitionSpec.effectName.startsWith("wfade", ignoreCase = true)) {
                // "wfade" effects also play a sound, and show a still banner when the banner ABMP
                // did not load. The banner's name is the effect name with a leading "wfade01",
                // "wfade02" or "wfade03" removed, so "wfade01abc" looks for the image named "abc".
                val eyeCatchCharacter = incomingTransitionSpec.effectName
                    .removePrefix("wfade02")
                    .removePrefix("wfade03")
                    .removePrefix("wfade01")
                    .replace("ロング", "long")
                val eyecatchPath = "スクリプト\\eyecatch\\01\\image\\$eyeCatchCharacter.png"
                val wfadeFilePath = "フェード\\${incomingTransitionSpec.effectName}.b"

                // ABMP が読めた場合はバナーを使わない。読めなければ PNG、なければ ABMP の最大レイヤー。
                eyeCatchBannerTex =
                    if (activeTransitionAbmp != null) null
                    else textureLoader.loadTexture(eyecatchPath)
                        ?: textureLoader.loadLargestAbmpLayerTexture(wfadeFilePath)
                // Shown for the transition time, held between 1.5 and 3 s; renderEyeCatchOverlays
                // fades it out over its last second.
                eyeCatchTimer = dur.coerceIn(1.5f, 3.0f)
                audioManager.playSe("音楽\\ec1.ogg")
            }
        }

        // Snapshot the outgoing sprites and overlay when a new transition spec arrives.
        if (isNewTransitionSpec) {
            prevSpriteTextures = activeSpriteTextures
            prevOverlayTex = overlayBackgroundTex
            if (EngineTrace.enabled) {
                EngineTrace.log("RENDER spriteSnapshot prev=[${prevSpriteTextures.joinToString(",") { it.charKey }}] incoming=[${vmSnap.activeSprites.keys.joinToString(",")}]")
            }
        }

        val tBg0 = EngineTrace.nowNanos()
        // Compared in lower case, so the solid-colour symbols match in any case.
        val bgSym = vmSnap.backgroundSymbol?.lowercase(Locale.ROOT)
        // Without a background texture, the outgoing image is the solid panel matching the last solid colour.
        val outgoingBg = currentBackgroundTex
            ?: if (solidBgColor != null) {
                if (solidBgColor!!.r > 0.5f) solidWhiteTex else solidBlackTex
            } else solidBlackTex
        when (bgSym) {
            "off", "消去", "bg_bk" -> {
                solidBgColor = Color(0.04f, 0.05f, 0.08f, 1f)
                prevBackgroundTex = outgoingBg
                currentBackgroundTex = solidBlackTex
                bgFadeAlpha = 0f
            }
            "bg_wh" -> {
                solidBgColor = Color(0.96f, 0.96f, 0.98f, 1f)
                prevBackgroundTex = outgoingBg
                currentBackgroundTex = solidWhiteTex
                bgFadeAlpha = 0f
            }
            else -> {
                // An image path marks the CG as viewed for the album, even if the texture fails to
                // load. The background swaps and fades only when the texture differs from the
                // current one, so the same background in consecutive snapshots does not restart
                // the fade.
                val newTex = vmSnap.backgroundVfsPath?.let { path ->
                    saveManager.markCgViewed(path)
                    textureLoader.loadTexture(path)
                }
                if (newTex != null && newTex != currentBackgroundTex) {
                    prevBackgroundTex = outgoingBg
                    currentBackgroundTex = newTex
                    bgFadeAlpha = 0f
                    solidBgColor = null
                }
            }
        }
        // Replaced from every snapshot, so a snapshot without weather stops it.
        currentWeatherEffect = vmSnap.weatherEffect
        if (vmSnap.flashTriggered) {
            flashTimerSec = 0.32f
        }
        // Reloaded on every sync. ".b" paths are composited into one texture, other paths load as
        // images, and null removes the overlay.
        overlayBackgroundTex = vmSnap.overlayBgVfsPath?.let { path ->
            if (path.endsWith(".b", ignoreCase = true)) textureLoader.loadCompositedAbmpTexture(path)
            else textureLoader.loadTexture(path)
        }
        val bgMs = EngineTrace.msSince(tBg0)

        val tSprites0 = EngineTrace.nowNanos()
        // Sprites whose texture does not load are dropped silently. Draw order follows the
        // iteration order of the snapshot's map.
        activeSpriteTextures = vmSnap.activeSprites.values.mapNotNull { slot ->
            textureLoader.loadTexture(slot.vfsPath)?.let { tex ->
                RenderedSprite(slot.charKey, tex, slot.centerX.toFloat())
            }
        }
        val spritesLoadMs = EngineTrace.msSince(tSprites0)

        val tFace0 = EngineTrace.nowNanos()
        currentFaceTex = vmSnap.currentFaceVfsPath?.let { textureLoader.loadTexture(it) }
        val faceLoadMs = EngineTrace.msSince(tFace0)
        if (EngineTrace.enabled) {
            EngineTrace.log("RENDER loads2 bg=${bgMs}ms(swap=${vmSnap.backgroundSymbol}) sprites=${spritesLoadMs}ms(n=${activeSpriteTextures.size}) face=${faceLoadMs}ms(hit=${currentFaceTex != null})")
        }
        currentFaceOffsetX = vmSnap.currentFaceOffsetX

        // A new action starts a 0.45 s animation for that character.
        if (vmSnap.triggeredActionCharKey != null) {
            activeActionCharKey = vmSnap.triggeredActionCharKey
            activeActionName = vmSnap.triggeredActionName
            actionTimerSec = 0.45f
        }

        if (vmSnap.screenShakeDurationSec > 0f) {
            screenShakeTimerSec = vmSnap.screenShakeDurationSec
        }

        // Audio sync
        val tAudio0 = EngineTrace.nowNanos()
        // Every BGM that plays is recorded for the music room. The path is then passed to the
        // audio manager, even when it is null.
        if (vmSnap.currentBgmVfsPath != null) {
            saveManager.markBgmPlayed(vmSnap.currentBgmVfsPath)
        }
        audioManager.playBgm(vmSnap.currentBgmVfsPath)
        // A stop request wins over a new sound effect in the same snapshot.
        if (vmSnap.stopSeRequested) {
            audioManager.stopSe()
        } else if (vmSnap.triggeredSeVfsPath != null) {
            audioManager.playSe(vmSnap.triggeredSeVfsPath, loop = vmSnap.triggeredSeLoop)
        }
        val speaker = vmSnap.currentSpeaker
        val isMutedSpeaker = isSpeakerVoiceMuted(speaker)
        // No voice plays during skip or for a speaker whose channel is muted; the previous voice
        // is stopped instead.
        if (isMutedSpeaker || isSkipMode) {
            audioManager.stopVoice()
        } else {
            audioManager.playVoice(vmSnap.currentVoiceVfsPath)
        }
        val audioMs = EngineTrace.msSince(tAudio0)

        val dateDisplay = vmSnap.inGameDate
        val scriptDisplay = vmSnap.scriptPath.substringAfterLast('\\')
        // Status line: in-game date, script file name, instruction pointer over node count, and
        // the current BGM.
        statusMessage = "[$dateDisplay] $scriptDisplay (${vmSnap.instructionPointer}/${vm.currentScript.nodes.size}) | BGM: ${audioManager.activeBgmName() ?: "off"}"

        if (EngineTrace.enabled) {
            EngineTrace.log("RENDER loads3 audio=${audioMs}ms(bgm=${vmSnap.currentBgmVfsPath} voice=${vmSnap.currentVoiceVfsPath}) syncStateWithVm TOTAL=${EngineTrace.msSince(tSync0)}ms")
        }
    }

    // Picks the first channel whose speaker names occur in the speaker; falls back to the last channel.
    private fun isSpeakerVoiceMuted(speaker: String?): Boolean {
        // A blank or null speaker is never muted. Speaker names match as case-insensitive
        // substrings and channels are checked in list order, so an earlier channel wins when names
        // overlap. A speaker matching no channel follows the last channel's mute setting.
        if (speaker.isNullOrBlank()) return false
        val ch = voiceChannels.firstOrNull { channel ->
            channel.speakerNames.any { speaker.contains(it, ignoreCase = true) }
        } ?: voiceChannels.lastOrNull()
        return ch != null && saveManager.mutedVoiceActors.contains(ch.index)
    }

    /**
     * Draws one frame. It clears the screen, sets the world projection, lets the current mode
     * draw, then draws the UI overlay animation and the modal on top, and finally logs slow
     * frames. Each mode's renderer switches to the UI camera itself where needed.
     */
    override fun render() {
        val frameT0 = EngineTrace.nowNanos()
        val dt = Gdx.graphics.deltaTime
        uiAnimTimeSec += dt
        ScreenUtils.clear(0.04f, 0.05f, 0.09f, 1f, true)
        viewport.apply()
        batch.projectionMatrix = camera.combined
        shapes.projectionMatrix = camera.combined

        when (mode) {
            EngineMode.TITLE -> renderTitleScreen(dt)
            EngineMode.GAMEPLAY -> renderGameplayScreen(dt)
            EngineMode.SAVE_LOAD -> renderSaveLoadScreen(dt)
            EngineMode.CONFIG -> renderConfigScreen(dt)
            EngineMode.ALBUM_MUSIC -> renderAlbumMusicScreen()
            EngineMode.VIDEO -> renderVideoScreen()
        }

        // The overlay timer only runs while an overlay exists. On the first frame past its
        // duration, the overlay is dropped without being drawn.
        uiOverlayAbmp?.let { overlay ->
            uiOverlayTimerSec += dt
            if (uiOverlayTimerSec < uiOverlayDurationSec) {
                uiViewport.apply()
                batch.projectionMatrix = uiCamera.combined
                shapes.projectionMatrix = uiCamera.combined
                batch.begin()
                val timeMs = (uiOverlayTimerSec * 1000f).coerceAtLeast(0f)
                drawAbmpNode(overlay, timeMs)
                batch.end()
            } else {
                uiOverlayAbmp = null
            }
        }

        if (activeModalPrompt != null) {
            renderModalOverlay()
        }

        traceSlowFrame(frameT0)
    }

    /**
     * Logs at most 500 slow frames per run. The floor on the duration keeps the percentage finite.
     */
    private fun traceSlowFrame(frameT0: Long) {
        if (!EngineTrace.enabled) return
        val ms = EngineTrace.msSince(frameT0)
        if (ms < EngineTrace.slowFrameThresholdMs()) return
        if (traceSlowFramesLogged >= 500) return
        traceSlowFramesLogged += 1
        val pct = ((transitionProgressSec / transitionDurationSec.coerceAtLeast(0.0001f)) * 100f).toInt()
        EngineTrace.log(
            "SLOW-FRAME ${ms}ms mode=$mode transitionActive=$isTransitionActive " +
                "prog=$pct% dur=${transitionDurationSec}s modeId=$activeTransitionMode " +
                "mask=${ruleMaskTex != null} abmp=${activeTransitionAbmp != null} " +
                "bgFadeAlpha=$bgFadeAlpha sprites=${activeSpriteTextures.size}"
        )
    }

    /**
     * Dims the whole screen, then draws the dialog window, the prompt image and the two buttons.
     * The prompt image is the specific English one if given, else a generic one, else the prompt
     * text. Hover is read from mouseUi against the same rectangles that touchDown uses for clicks.
     */
    private fun renderModalOverlay() {
        val prompt = activeModalPrompt ?: return

        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        // ShapeRenderer does not enable blending itself, so blending is switched on for the
        // translucent fill and off again afterwards.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.02f, 0.03f, 0.06f, 0.72f)
        shapes.rect(0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)

        val dialogWinTex = textureLoader.loadAbmpLayerTexture("スクリプト\\dialog\\messagewindow.b", 0)
        val engPromptTex = activeModalEnglishTexPath?.let { textureLoader.loadTexture(it) }
            ?: textureLoader.loadTexture("スクリプト\\dialog\\english\\実行します。よろしいですか？.png")

        val yesRect = Rectangle(362f, 308f, 130f, 70f)
        val noRect = Rectangle(532f, 308f, 130f, 70f)
        val yesHover = yesRect.contains(mouseUi.x, mouseUi.y)
        val noHover = noRect.contains(mouseUi.x, mouseUi.y)

        batch.begin()
        if (dialogWinTex != null) {
            // The dialog band is 168 units tall, with its bottom at 768 - 468 = 300.
            batch.draw(dialogWinTex, 0f, VIRTUAL_HEIGHT - 468f, VIRTUAL_WIDTH, 168f)
        }
        if (engPromptTex != null) {
            val textX = (VIRTUAL_WIDTH - engPromptTex.width) / 2f
            batch.draw(engPromptTex, textX, 400f)
        } else {
            dialogueFont.draw(batch, prompt, 64f, VIRTUAL_HEIGHT - 336f, VIRTUAL_WIDTH - 128f, Align.center, true)
        }
        // The art is 80 units wide inside a 130-wide hit box, so an offset of (130 - 80) / 2 = 25
        // centres it.
        renderDialogChoiceButton("スクリプト\\dialog\\button_yes.b", yesRect.x + 25f, yesRect.y, yesHover, "YES")
        renderDialogChoiceButton("スクリプト\\dialog\\button_no.b", noRect.x + 25f, noRect.y, noHover, "NO")
        batch.end()
    }

    /**
     * Draws a three-part ABMP button inside an open batch. Layer 0 or 1 is the base, layer 3 an
     * animated strip, and layer 4 or 5 the label, with text as the fallback when the label layer
     * is missing. The strip animates at 28 fps only while hovered and shows its first frame
     * otherwise.
     */
    private fun renderDialogChoiceButton(
        abmpPath: String,
        x: Float,
        y: Float,
        hovered: Boolean,
        fallbackLabel: String
    ) {
        val baseTex = textureLoader.loadAbmpLayerTexture(abmpPath, if (hovered) 1 else 0)
        val stripTex = textureLoader.loadAbmpLayerTexture(abmpPath, 3)
        val textTex = textureLoader.loadAbmpLayerTexture(abmpPath, if (hovered) 5 else 4)

        if (baseTex != null) {
            batch.draw(baseTex, x + 8f, y + 6f, 64f, 64f)
        }
        if (stripTex != null) {
            drawVerticalStripFrame(
                stripTex,
                x,
                y,
                80f,
                80f,
                uiAnimTimeSec,
                if (hovered) 28f else 14f,
                hovered
            )
        }
        if (textTex != null) {
            batch.draw(textTex, x, y - 4f, 80f, 26f)
        } else {
            hudFont.draw(batch, fallbackLabel, x, y + 14f, 80f, Align.center, false)
        }
    }

    /**
     * Draws one title button with its page-transition and hover animations. Outgoing buttons
     * shrink from scale 1 to 0.8, fade out and sink 18 units; incoming ones grow from 0.6 to 1,
     * fade in and rise 12 units. A hovered button lifts by up to 10 units. Must run inside an open
     * batch, and leaves the colour white.
     */
    private fun drawTitleButtonAnimated(
        btn: UiButton,
        dt: Float,
        menuAlpha: Float,
        transitionProgress: Float,
        isOutgoing: Boolean
    ) {
        val path = btn.abmpPath ?: return
        val assets = titleButtonAssetsCache.getOrPut(path) {
            textureLoader.loadButtonAssets(path)
        } ?: return

        // The extras button stays locked until extras are unlocked: it is dimmed and gets no
        // reflection or hover.
        val locked = path.contains("special", ignoreCase = true) && !saveManager.isSpecialUnlocked
        val isHovered = !isOutgoing && !locked && btn.bounds.contains(mouseUi.x, mouseUi.y)
        val state = titleButtonAnimStates.getOrPut(path) {
            TitleButtonAnimState()
        }
        // Entering hover restarts the timer, so the icon strip plays from frame 0. Leaving hover
        // drains the timer at twice the rate.
        if (isHovered && !state.isHovered) state.hoverTimeSec = 0f
        state.isHovered = isHovered
        if (isHovered) state.hoverTimeSec += dt else {
            state.hoverTimeSec = (state.hoverTimeSec - dt * 2f).coerceAtLeast(0f)
        }

        val t = transitionProgress.coerceIn(0f, 1f)
        // A cubic ease-out: at t = 0.5 it gives 0.875.
        val ease = 1f - (1f - t) * (1f - t) * (1f - t) // cubic ease-out

        val animScale: Float
        val animAlpha: Float
        val animOffsetY: Float
        if (isOutgoing) {
            animScale = 1f - 0.20f * ease
            animAlpha = (1f - ease) * menuAlpha
            animOffsetY = -18f * ease
        } else {
            animScale = 0.60f + 0.40f * ease
            animAlpha = ease * menuAlpha
            animOffsetY = -12f * (1f - ease)
        }
        if (animAlpha <= 0.01f) return

        // The lift reaches its full height after 0.14 s, with a quadratic ease.
        val hoverProgress = if (isHovered) (state.hoverTimeSec / 0.14f).coerceIn(0f, 1f) else 0f
        val hoverEase = 1f - (1f - hoverProgress) * (1f - hoverProgress)
        val hoverLift = hoverEase * 10f

        val baseTileSize = 64f
        val tileSize = baseTileSize * animScale
        // The tile is centred in the 80-unit button box.
        val centerX = btn.bounds.x + 40f
        val centerY = btn.bounds.y + 40f + animOffsetY + hoverLift
        val tileX = centerX - tileSize / 2f
        val tileY = centerY - tileSize / 2f

        val tileTex = when {
            locked -> assets.downTile ?: assets.normalTile
            isHovered -> assets.hoverTile ?: assets.normalTile
            else -> assets.normalTile
        }

        // A faint reflection: the tile flipped vertically, 42% as tall and 16% opaque, just below
        // the tile.
        if (!locked && tileTex != null) {
            batch.setColor(1f, 1f, 1f, animAlpha * 0.16f)
            batch.draw(
                tileTex,
                tileX,
                tileY - tileSize * 0.36f,
                tileSize,
                tileSize * 0.42f,
                0,
                0,
                tileTex.width,
                tileTex.height,
                false,
                true
            )
        }

        batch.setColor(1f, 1f, 1f, animAlpha * if (locked) 0.42f else 1f)
        if (tileTex != null) {
            batch.draw(tileTex, tileX, tileY, tileSize, tileSize)
        }

        val iconStrip = assets.iconStrip
        if (iconStrip != null) {
            val iconFrameW = assets.iconChildNode?.document?.width?.takeIf { it > 0 } ?: 80
            val iconFrameH = assets.iconChildNode?.document?.height?.takeIf { it > 0 } ?: 80
            val baseCol = getButtonTileColor(path)
            // Unlocked icons are brightened by 1.32 with each channel capped at 1, so a red of
            // 0.90 becomes 1. Locked icons are darkened to 0.55 and drawn at half opacity.
            val tintMult = if (locked) 0.55f else 1.32f
            batch.setColor(
                (baseCol.r * tintMult).coerceAtMost(1f),
                (baseCol.g * tintMult).coerceAtMost(1f),
                (baseCol.b * tintMult).coerceAtMost(1f),
                animAlpha * if (locked) 0.50f else 1f
            )
            val iconDrawSize = 54f * animScale
            // animTime is the hover time, so the strip restarts on each new hover and rests at
            // frame 0 otherwise.
            drawVerticalStripFrame(
                tex = iconStrip,
                x = centerX - iconDrawSize / 2f,
                y = centerY - iconDrawSize / 2f,
                drawW = iconDrawSize,
                drawH = iconDrawSize,
                isPlaying = isHovered,
                animTime = if (isHovered) state.hoverTimeSec else 0f,
                fps = 24f,
                frameWOverride = iconFrameW,
                frameHOverride = iconFrameH,
                cropInsetPx = 10
            )
        }

        batch.setColor(1f, 1f, 1f, animAlpha * if (locked) 0.48f else 1f)
        val labelTex = when {
            isHovered && !locked -> assets.labelHover ?: assets.labelNormal
            else -> assets.labelNormal
        }
        if (labelTex != null) {
            val labelWidth = labelTex.width * animScale
            val labelHeight = labelTex.height * animScale
            batch.draw(labelTex, centerX - labelWidth / 2f, btn.bounds.y - 10f + animOffsetY, labelWidth, labelHeight)
        } else {
            hudFont.draw(
                batch,
                if (locked) btn.label() + " (LOCKED)" else btn.label(),
                btn.bounds.x - 12f,
                btn.bounds.y - 2f + animOffsetY,
                btn.bounds.width + 24f,
                Align.center,
                false
            )
        }
        batch.setColor(1f, 1f, 1f, 1f)
    }

    /**
     * The title background's intro runs for 16 s and then holds its 16000 ms frame. The two white
     * layers are drawn in world space along with the falling petals. From 15.5 s on, every other
     * layer is drawn with the UI camera, together with the buttons, the link and the version text.
     */
    private fun renderTitleScreen(dt: Float) {
        val titleAbmpPath = "スクリプト\\title\\back.b"
        val backNode = textureLoader.loadAbmpRuntime(titleAbmpPath)
        titleIntroTimerSec += dt
        // Clamped at 0.25, so the page transition ends and the value stops growing.
        titlePageTransitionTimerSec = (titlePageTransitionTimerSec + dt).coerceAtMost(0.25f)
        val introPlaying = !titleIntroSkipped && titleIntroTimerSec < 16.0f
        val evalTimeMs = if (introPlaying) (titleIntroTimerSec * 1000f).coerceIn(0f, 15999f) else 16000f

        // ──────────────────────────────────────────────────────────
        // 第1段：「White系レイヤー」だけ描画＋天気描画
        // ──────────────────────────────────────────────────────────
        batch.begin()
        if (backNode != null) {
            drawAbmpNode(
                backNode,
                evalTimeMs,
                skipLayerPredicate = { ev -> !ev.layerName.equals("White_Under", true) && !ev.layerName.equals("White_Fill", true) }
            )
        }
        // Petals are drawn in the world pass, so they pan with the camera.
        updateAndDrawWeatherParticles(dt, overrideSakura = true)
        batch.end()

        // ──────────────────────────────────────────────────────────
        // 第2段：UIカメラに切り替えてボタン・アイコン等を描画
        // ──────────────────────────────────────────────────────────
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        batch.begin()
        // White系以外のレイヤーをUIカメラで描画
        if (backNode != null && evalTimeMs >= 15500f) {
            drawAbmpNode(
                backNode,
                evalTimeMs,
                skipLayerPredicate = { ev -> ev.layerName.equals("White_Under", true) || ev.layerName.equals("White_Fill", true) }
            )
        }

        if (introPlaying) {
            hudFont.draw(batch, "Click or Tap to Skip", 814f, 36f)
        } else {
            hudFont.color = Color(0.8f, 0.4f, 0.55f, 0.9f)
            hudFont.draw(batch, "Product ver1.0", 16f, 752f)
            hudFont.color = Color.WHITE

            val btnWebRect = Rectangle(780f, 20f, 150f, 36f)
            val isWebHovered = btnWebRect.contains(mouseUi.x, mouseUi.y)
            val webFrame = if (isWebHovered) 1 else 0
            val webTex = textureLoader.loadAbmpLayerTexture("スクリプト\\title\\button_web.b", webFrame)
            if (webTex != null) {
                batch.draw(webTex, 780f, 20f, webTex.width.toFloat(), webTex.height.toFloat())
            }

            // Buttons fade in over the 0.25 s after the intro; at 16.1 s their alpha is 0.4. After
            // a skip they appear fully at once.
            val menuAlpha = if (titleIntroSkipped) 1f else ((titleIntroTimerSec - 16.0f) / 0.25f).coerceIn(0f, 1f)
            val pageProg = (titlePageTransitionTimerSec / 0.25f).coerceIn(0f, 1f)

            // 古いページのボタンを退場アニメーション（アウトゴーイング）で描画
            if (pageProg < 1f && titlePrevPage != titlePage) {
                // Outgoing buttons are drawn only while the 0.25 s page transition runs.
                val outgoingButtons = if (titlePrevPage == 1) titleExtraButtons else titleNormalButtons
                for (btn in outgoingButtons) {
                    drawTitleButtonAnimated(btn, dt, menuAlpha, pageProg, isOutgoing = true)
                }
            }

            // 現在のページのボタンを登場アニメーション（インゴーイング、または静止）で描画
            for (btn in activeTitleButtons()) {
                drawTitleButtonAnimated(btn, dt, menuAlpha, pageProg, isOutgoing = false)
            }
            batch.color = Color.WHITE
        }
        batch.end()
    }

    /**
     * Draws the sprite layer and the optional overlay into [batch] at [alpha],
     * offset by the screen shake and by the motion of the acting sprite.
     */
    private fun drawSpriteLayer(sprites: List<RenderedSprite>, overlay: Texture?,
                                alpha: Float, shakeX: Float, shakeY: Float) {
        // A zero alpha or an empty layer draws nothing. This is how the outgoing layer disappears
        // when no transition is running.
        if (alpha <= 0f) return
        if (sprites.isEmpty() && overlay == null) return
        if (EngineTrace.enabled && alpha < 1f) {
            EngineTrace.log("RENDER spriteLayer alpha=${alpha.toString().take(4)} " +
                    "chars=[${sprites.joinToString(",") { it.charKey }}]")
        }
        batch.setColor(1f, 1f, 1f, alpha)
        sprites.forEach { sprite ->
            if (sprite.centerX > VIRTUAL_WIDTH) return@forEach
            // Sprites centred beyond the right edge are skipped. Each sprite is drawn at native
            // size with its bottom at y = 0.
            val tex = sprite.texture
            val isActing = actionTimerSec > 0f && sprite.charKey == activeActionCharKey
            val actName  = activeActionName
            // Actions containing "揺" sway sideways; all other actions hop upwards
            val actOffsetX = if (isActing && actName?.contains("揺") == true) {
                // The sway is sin(t × 45) × 10 units sideways. The hop is |sin(t × 14)| × 18 units
                // and always goes upward.
                sin(actionTimerSec * 45f) * 10f
            } else 0f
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
            // Overlays of at least 1000x720 count as full-screen and are stretched to 1024x768.
            // Smaller ones are centred and raised 36 units.
            if (overlay.width >= 1000 && overlay.height >= 720) {
                batch.draw(overlay, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            } else {
                val ox = (VIRTUAL_WIDTH - overlay.width) / 2f + shakeX
                val oy = (VIRTUAL_HEIGHT - overlay.height) / 2f + 36f + shakeY
                batch.draw(overlay, ox, oy)
            }
        }
        batch.setColor(1f, 1f, 1f, 1f)
    }

    /**
     * Advances the gameplay timers, captures the outgoing scene if asked, and runs auto and skip.
     * In world space it then draws the background through one of four transition paths, the banner
     * animation, sprites, weather and the flash. Finally it switches to the UI camera for the
     * debug bar and one of three views: hidden window, backlog, or message window with choices.
     */
    private fun renderGameplayScreen(dt: Float) {
        // At a bgFadeSpeed of 2, the background swap takes 0.5 s.
        if (bgFadeAlpha < 1f) bgFadeAlpha = (bgFadeAlpha + dt * bgFadeSpeed).coerceAtMost(1f)
        //Tick down the day-moment banner alongside the other eye-catch timers.
        if (dayEyeCatchActive) {
            dayEyeCatchTimer = (dayEyeCatchTimer - dt).coerceAtLeast(0f)
            if (dayEyeCatchTimer <= 0f) dayEyeCatchActive = false
        }

        if (eyeCatchTimer > 0f) eyeCatchTimer = (eyeCatchTimer - dt).coerceAtLeast(0f)
        if (actionTimerSec > 0f) actionTimerSec = (actionTimerSec - dt).coerceAtLeast(0f)
        if (screenShakeTimerSec > 0f) screenShakeTimerSec = (screenShakeTimerSec - dt).coerceAtLeast(0f)
        if (flashTimerSec > 0f) flashTimerSec = (flashTimerSec - dt).coerceAtLeast(0f)

        // The shake moves everything in the world pass by up to 8 units sideways and 6 vertically
        // until its timer runs out.
        val shakeX = if (screenShakeTimerSec > 0f) sin(screenShakeTimerSec * 65f) * 8f else 0f
        val shakeY = if (screenShakeTimerSec > 0f) cos(screenShakeTimerSec * 50f) * 6f else 0f

        // Renders the old background and the old sprite layer into the framebuffer once, with the
        // world projection. This happens on the first frame after a transition is armed, before
        // anything new is drawn. Without a framebuffer, the flag is simply cleared.
        if (pendingSceneCapture) {
            pendingSceneCapture = false
            prevSceneFbo?.let { fbo ->
                fbo.begin()
                batch.use {
                    val pBg = prevBackgroundTex
                    if (pBg != null) {
                        batch.setColor(1f, 1f, 1f, 1f)
                        batch.draw(pBg, 0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                    } else {
                        // With no previous background, the framebuffer is cleared to black before
                        // the old sprites are drawn.
                        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
                        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
                    }
                    drawSpriteLayer(prevSpriteTextures, prevOverlayTex, 1f, 0f, 0f)
                }
                fbo.end()
            }
        }

        // Auto and skip run only with the backlog closed, no choice waiting and the script still
        // going. Skip steps every 0.05 s while lines are already read, or always with
        // skipAllUnread, and turns itself off at the first unread line. Auto waits for the voice
        // to end and then for autoSpeedSec.
        if (!showBacklog) {
            val pendingChoices = vm.pendingChoices()
            if (pendingChoices.isEmpty() && !vm.isFinished()) {
                if (isSkipMode) {
                    val shouldContinue = saveManager.skipAllUnread || saveManager.isLineRead(vm.currentScript.path, vm.currentLineNumber)
                    if (shouldContinue) {
                        skipTimerSec += dt
                        if (skipTimerSec >= 0.05f) {
                            skipTimerSec = 0f
                            advanceStep()
                        }
                    } else {
                        isSkipMode = false
                    }
                } else if (isAutoMode) {
                    if (!audioManager.isVoicePlaying) {
                        autoTimerSec += dt
                        if (autoTimerSec >= saveManager.autoSpeedSec) {
                            autoTimerSec = 0f
                            advanceStep()
                        }
                    }
                }
            }
        }

        //Solid-color BG: when a solid color is active and there is no BG texture, fill the screen with it.
        solidBgColor?.let { color ->
            if (currentBackgroundTex == null) {
                // Fills only when a solid colour is set and no background texture exists. The
                // solid symbols themselves set solid textures, which go through the normal paths
                // below.
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.color = color
                shapes.rect(0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                shapes.end()
            }
        }

        // With no previous background, the current one stands in for it, so a fade draws the same
        // image twice and shows no change.
        val curBg = currentBackgroundTex ?: solidBlackTex
        val prBg = prevBackgroundTex ?: curBg
        val maskTex = ruleMaskTex
        val tShader = transitionShader
        val mShader = mosaicShader
        val eyeCatchAbmp = activeTransitionAbmp
        // Progress advances every frame. Once it reaches the duration, the transition ends and any
        // capture request still pending is cancelled.
        transitionProgressSec += dt
        val tProg = (transitionProgressSec / transitionDurationSec).coerceIn(0f, 1f)
        if (EngineTrace.enabled && isTransitionActive) {
            traceTransitionFrames++
            if (tProg >= 1f) {
                EngineTrace.log("RENDER transition END dur=${transitionDurationSec}s actualActiveMs=${EngineTrace.msSince(traceTransitionStartNanos)} frames=$traceTransitionFrames")
                traceTransitionFrames = 0
            }
        }
        if (tProg >= 1f) { isTransitionActive = false; pendingSceneCapture = false }

        // Branch precedence: mosaic mode first, then a rule mask, then whiteout mode, then the
        // plain alpha fade. The alpha-fade branch also draws the settled background when no
        // transition is active.
        if (isTransitionActive && activeTransitionMode == STAGE_TRANSITION_MOSAIC && curBg != null && prBg != null && mShader != null) {
            //Pixelate bg old->new; the shader runs through the same batch that draws the BG.
            batch.setShader(mShader)
            batch.use {
                // The old image goes on texture unit 1 and the new one on unit 0. Unit 0 is made
                // active again because the batch binds its own texture there. The uniform names
                // must match the shader sources in TransitionShaders.
                prBg.bind(1)
                curBg.bind(0)
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
                mShader.setUniformi("u_texture", 0)
                mShader.setUniformi("u_prevTexture", 1)
                mShader.setUniformf("u_progress", tProg)
                mShader.setUniformf("u_resolution", VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                batch.draw(curBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            }
            batch.setShader(null)
        } else if (isTransitionActive && maskTex != null && prBg != null && curBg != null && tShader != null) {
            //Rule-mask shader wipe from the old bg to the new one.
            batch.setShader(tShader)
            batch.use {
                maskTex.bind(2)
                prBg.bind(1)
                curBg.bind(0)
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
                tShader.setUniformi("u_texture", 0)
                tShader.setUniformi("u_prevTexture", 1)
                tShader.setUniformi("u_maskTexture", 2)
                tShader.setUniformf("u_progress", tProg)
                tShader.setUniformf("u_feather", activeTransitionFeather)
                batch.draw(curBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            }
            batch.setShader(null)
        } else if (isTransitionActive && activeTransitionMode == STAGE_TRANSITION_WHITEOUT && curBg != null && prBg != null) {
            // The whiteout runs in two halves over a panel chosen from the last solid colour. In
            // the first half the old image fades out over the panel; in the second the new one
            // fades in. At progress 0.25 the old image has alpha 0.5, and at 0.75 the new one
            // does.
            val midpointTex = if (solidBgColor != null) (if (solidBgColor!!.r > 0.5f) solidWhiteTex else solidBlackTex) else solidBlackTex
            batch.use {
                if (tProg < 0.5f) {
                    val v = (1f - tProg * 2f).coerceIn(0f, 1f)
                    if (midpointTex != null) { batch.setColor(1f, 1f, 1f, 1f); batch.draw(midpointTex, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT) }
                    batch.setColor(1f, 1f, 1f, v)
                    batch.draw(prBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                } else {
                    val v = ((tProg - 0.5f) * 2f).coerceIn(0f, 1f)
                    if (midpointTex != null) { batch.setColor(1f, 1f, 1f, 1f); batch.draw(midpointTex, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT) }
                    batch.setColor(1f, 1f, 1f, v)
                    batch.draw(curBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                }
                batch.setColor(1f, 1f, 1f, 1f)
            }
        } else {
            batch.use {
                if (curBg != null) {
                    // The old background stays opaque underneath until the new one reaches full
                    // opacity.
                    if (prBg != null && bgFadeAlpha < 1f) {
                        batch.setColor(1f, 1f, 1f, 1f)
                        batch.draw(prBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                    }
                    batch.setColor(1f, 1f, 1f, bgFadeAlpha)
                    batch.draw(curBg, shakeX, shakeY, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
                    batch.setColor(1f, 1f, 1f, 1f)
                }
            }
        }

        // The banner timeline is stretched over the transition, so both end together. Only layers
        // whose slot names end in "scroll" are drawn. Capture slots show the framebuffer, flipped
        // because framebuffer textures are stored upside down, and "*Link" layers show the linked
        // strip.
        if (isTransitionActive && eyeCatchAbmp != null) {
            batch.use {
                val dur = eyeCatchAbmp.document?.durationMs?.toFloat() ?: 1000f
                drawAbmpNode(
                    node = eyeCatchAbmp,
                    timeMs = (tProg * dur).coerceIn(0f, dur),
                    skipLayerPredicate = { event ->
                        eyeCatchAbmp.slots.getOrNull(event.imageIndex)?.layer?.name?.endsWith("scroll", ignoreCase = true) != true
                    },
                    textureOverride = { event ->
                        if (isScreenPlaceholderImage(eyeCatchAbmp, event.imageIndex)) {
                            prevSceneFbo?.colorBufferTexture
                        } else {
                            null
                        }
                    },
                    textureFlipY = true,
                    linkedTexture = activeTransitionLinkedTex,
                )
            }
        }

        //While a transition banner animation plays it covers the scene, so the sprite layers are skipped.
        val bannerOwnsScreen = isTransitionActive && eyeCatchAbmp != null
        // Weather is drawn in this pass even while the banner covers the sprites.
        batch.use {
            if (!bannerOwnsScreen) {
                // Without a transition, the old layer gets alpha 0 and draws nothing, and the new
                // layer is opaque. During a transition the two cross-fade with progress.
                val oldA = if (isTransitionActive) (1f - tProg).coerceIn(0f, 1f) else 0f
                val newA = if (isTransitionActive) tProg.coerceIn(0f, 1f) else 1f
                drawSpriteLayer(prevSpriteTextures, prevOverlayTex, oldA, shakeX, shakeY)
                drawSpriteLayer(activeSpriteTextures, overlayBackgroundTex, newA, shakeX, shakeY)
            }
            //Weather overlay, drawn in the same batch as the sprite layers above.
            updateAndDrawWeatherParticles(dt, overrideSakura = false)
        }

        //Self-ending white flash decay.
        if (flashTimerSec > 0f) {
            // The flash starts at 85% white and fades linearly; with 0.16 s left, its alpha is
            // 0.5.
            Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(1f, 1f, 1f, (flashTimerSec / 0.32f).coerceIn(0f, 0.85f))
            shapes.rect(0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            shapes.end()
            Gdx.gl.glDisable(GL20.GL_BLEND)
        }

        // Everything from here on uses UI units and ignores pan and shake.
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        if (showDebugHud) {
            renderDebugSceneBar()
        }

        // With the window hidden, only the eye-catch overlays are drawn, and the backlog check
        // below is never reached.
        if (hideMessageWindow && !showBacklog) {
            batch.use {
                renderEyeCatchOverlays()
            }
            return
        }

        // The backlog replaces the message window: a translucent panel with a gold border, then
        // the text.
        if (showBacklog) {
            Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(0.04f, 0.05f, 0.10f, 0.94f)
            shapes.rect(40f, 24f, 944f, 692f)
            shapes.end()
            shapes.begin(ShapeRenderer.ShapeType.Line)
            shapes.setColor(0.82f, 0.68f, 0.42f, 1f)
            shapes.rect(40f, 24f, 944f, 692f)
            shapes.end()
            Gdx.gl.glDisable(GL20.GL_BLEND)

            batch.use { renderBacklogText() }
            return
        }

        //Window chrome: each single-image ABMP layer is a separate slice.
        val msgWinAbmp = "ライブラリ\\avgシステム\\window\\messagewindow.b"
        // Each window slice is looked up by its layer name first, then by a fixed index, so either
        // form of the asset works.
        val mesAlphaTex = textureLoader.loadAbmpLayerByName(msgWinAbmp, "*MesAlpha") ?: textureLoader.loadAbmpLayerTexture(msgWinAbmp, 0)
        val buttonBackTex = textureLoader.loadAbmpLayerByName(msgWinAbmp, "ButtonBack") ?: textureLoader.loadAbmpLayerTexture(msgWinAbmp, 1)
        val menuBackWheelTex = textureLoader.loadAbmpLayerByName(msgWinAbmp, "MenuBack_Back") ?: textureLoader.loadAbmpLayerTexture(msgWinAbmp, 2)
        val menuBackBaseTex = textureLoader.loadAbmpLayerByName(msgWinAbmp, "MenuBack_Base") ?: textureLoader.loadAbmpLayerTexture(msgWinAbmp, 3)
        //Face frame is the FaceWindow layer of faceimage.b, falling back to its second slice.
        val faceFrameTex = textureLoader.loadAbmpLayerByName("ライブラリ\\avgシステム\\window\\faceimage.b", "FaceWindow")
            ?: textureLoader.loadAbmpLayerTexture("ライブラリ\\avgシステム\\window\\faceimage.b", 1)
        val cursorStripTex = textureLoader.loadAbmpLayerTexture("ライブラリ\\avgシステム\\window\\cursorimage.b", 0)

        batch.use {
            if (mesAlphaTex != null) batch.draw(
                /* texture = */ mesAlphaTex,
                /* x = */ 0f,
                /* y = */ 8f,
                /* width = */ VIRTUAL_WIDTH,
                /* height = */ 193f
            )
            if (buttonBackTex != null) batch.draw(
                /* texture = */ buttonBackTex,
                /* x = */ 71f,
                /* y = */ 0f,
                /* width = */ 882f,
                /* height = */ 35f
            )
            if (menuBackWheelTex != null) batch.draw(
                /* texture = */ menuBackWheelTex,
                /* x = */ 906f,
                /* y = */ 44f,
                /* width = */ 114f,
                /* height = */ 114f
            )
            if (menuBackBaseTex != null) batch.draw(
                /* texture = */ menuBackBaseTex,
                /* x = */ 965f,
                /* y = */ 38f,
                /* width = */ 59f,
                /* height = */ 125f
            )

            val faceTex = currentFaceTex
            if (faceTex != null) {
                //Character portrait inside the faceimage.b window frame.
                if (faceFrameTex != null) batch.draw(
                    /* texture = */ faceFrameTex,
                    /* x = */ 18f,
                    /* y = */ 10f,
                    /* width = */ 202f,
                    /* height = */ 186f
                )
                // The portrait moves by the snapshot's offset scaled by 0.45; an offset of 100
                // puts it at x = 3.
                val faceWindowX = -42f + currentFaceOffsetX * 0.45f
                batch.draw(
                    /* texture = */ faceTex,
                    /* x = */ faceWindowX,
                    /* y = */ 0f,
                    /* width = */ 312f,
                    /* height = */ 254f
                )
            }

            // Text starts to the right of the portrait when one is shown, and always wraps at x =
            // 895, giving 663 or 747 units of width.
            val textLeftX = if (faceTex != null) 232f else 148f
            val textWidth = 895f - textLeftX
            val speaker = vm.currentSpeaker
            if (speaker?.isNotBlank() == true) {
                speakerFont.draw(
                    /* spriteBatch = */ batch,
                    /* str = */ speaker,
                    /* x = */ textLeftX,
                    /* y = */ 186f
                )
            }
            dialogueFont.draw(
                /* spriteBatch = */ batch,
                /* str = */ vm.currentText,
                /* x = */ textLeftX,
                /* y = */ 148f,
                /* targetWidth = */ textWidth,
                /* halign = */ Align.left,
                /* wrap = */ true
            )

            //Click-wait cursor, hidden while choices are shown.
            if (cursorStripTex != null && vm.pendingChoices().isEmpty()) {
                drawVerticalStripFrame(
                    cursorStripTex,
                    /* x = */ 855f,
                    /* y = */ 22f,
                    /* width = */ 78f,
                    /* height = */ 78f,
                    uiAnimTimeSec,
                    fps = 22f,
                )
            }

            // A hovered window button gets a backing enlarged by 14 units on each side
            // horizontally and 10 vertically. Its icon strip plays only while hovered, and the
            // hover label is used when present.
            for (btn in windowSystemButtons) {
                val hovered = btn.bounds.contains(mouseUi.x, mouseUi.y)
                val abmp = btn.abmpPath ?: continue
                val bg = textureLoader.loadAbmpLayerTexture(abmp, 0)
                val fg = textureLoader.loadAbmpLayerTexture(abmp, 1)
                val hoverBg = textureLoader.loadAbmpLayerTexture(abmp, 2)
                val hoverFg = textureLoader.loadAbmpLayerTexture(abmp, 3)
                if (hovered && hoverBg != null)
                    batch.draw(
                        /* texture = */ hoverBg,
                        /* x = */ btn.bounds.x - 14f,
                        /* y = */ btn.bounds.y - 10f,
                        /* width = */ btn.bounds.width + 28f,
                        /* height = */ btn.bounds.height + 20f
                    )
                if (bg != null) drawVerticalStripFrame(
                    /* texture = */ bg,
                    /* x = */ btn.bounds.x + (btn.bounds.width - 32f) / 2f,
                    /* y = */ btn.bounds.y + 14f,
                    /* width = */ 32f,
                    /* height = */ 32f,
                    animTime = uiAnimTimeSec,
                    fps = 24f,
                    isPlaying = hovered
                )
                val labelImg = if (hovered) (hoverFg ?: fg) else fg
                if (labelImg != null) {
                    val iw = labelImg.width.toFloat()
                    val ih = labelImg.height.toFloat()
                    batch.draw(
                        /* texture = */ labelImg,
                        /* x = */ btn.bounds.x + (btn.bounds.width - iw) / 2f,
                        /* y = */ btn.bounds.y + 2f,
                        /* width = */ iw,
                        /* height = */ ih
                    )
                }
            }

            for (btn in windowRadialButtons) {
                val hovered = btn.bounds.contains(mouseUi.x, mouseUi.y)
                val active = btn.isActiveToggle()
                val abmp = btn.abmpPath ?: continue
                //layer index: 0=normal 1=hover 2=active
                val layerIdx = if (active) 2 else if (hovered) 1 else 0
                val img = textureLoader.loadAbmpLayerTexture(abmp, layerIdx) ?: textureLoader.loadAbmpLayerTexture(abmp, 0)
                if (img != null) batch.draw(
                    /* texture = */ img,
                    /* x = */ btn.bounds.x,
                    /* y = */ btn.bounds.y
                )
            }

            // Choices are 660-unit boxes centred at x = 182. The first sits at y = 480 and each
            // next one 60 lower, so the third is at 360. The same numbers appear in
            // findClickedChoice and isTouchOverUi.
            val choices = vm.pendingChoices()
            if (choices.isNotEmpty()) {
                //Horizontally centred choice list, one band per choice going down from startY.
                val selectBackTex = textureLoader.loadAbmpLayerTexture("ライブラリ\\avgシステム\\select\\selectback.b", 0)
                val boxW = 660f
                val boxH = 42f
                val startX = (VIRTUAL_WIDTH - boxW) / 2f
                val startY = 480f
                for ((i, choice) in choices.withIndex()) {
                    val by = startY - i * (boxH + 18f)
                    val hovered = (mouseUi.x in startX..(startX + boxW)) && (mouseUi.y in by..(by + boxH))
                    if (selectBackTex != null) batch.draw(
                        /* texture = */ selectBackTex,
                        /* x = */ 0f,
                        /* y = */ by - 4f,
                        /* width = */ VIRTUAL_WIDTH,
                        /* height = */ boxH + 8f
                    )
                    val btnTex = textureLoader.loadAbmpLayerTexture("ライブラリ\\avgシステム\\select\\selectbutton01.b", if (hovered) 1 else 0)
                    if (btnTex != null) batch.draw(
                        /* texture = */ btnTex,
                        /* x = */ startX,
                        /* y = */ by,
                        /* width = */ boxW,
                        /* height = */ boxH
                    )
                    // Choice text is centred and not wrapped.
                    dialogueFont.draw(
                        /* spriteBatch = */ batch,
                        /* str = */ choice.text,
                        /* x = */ startX + 20f,
                        /* y = */ by + boxH - 11f,
                        /* targetWidth = */ boxW - 40f,
                        /* halign = */ Align.center,
                        /* wrap = */ false
                    )
                }
            }

            //Eye-catch overlays draw last, above the message window.
            renderEyeCatchOverlays()
        }
    }

    /** Draws the day transition eye-catch and the fading eye-catch banner. */
    private fun renderEyeCatchOverlays() {
        // Day transition eye-catch overlay (drawn below the eye-catch banner)
        if (dayEyeCatchActive && dayEyeCatchTimer > 0f) {
            // The banner's clock is the time since it started: with 7.0 s of 7.5 left, it plays at
            // 500 ms, and it holds the document's last frame once that duration has passed. Image
            // indices 0 to 5 are replaced by the day textures. A null texture, such as the second
            // digit of a single-digit day, lets the slot's own image show.
            val elapsed = dayEyeCatchTotalSec - dayEyeCatchTimer
            dayEyeCatchAbmp?.let { a ->
                val doc = a.document
                if (doc != null) {
                    val t = (elapsed * 1000f).coerceIn(0f, doc.durationMs.toFloat())
                    drawAbmpNode(a, t, textureOverride = { ev ->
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
            // The alpha is the remaining time capped at 1, so the banner fades out over its last
            // second.
            val alpha = eyeCatchTimer.coerceAtMost(1f)
            eyeCatchBannerTex?.let { tex ->
                batch.setColor(1f, 1f, 1f, alpha)
                // Centre the banner on screen
                val bx = (VIRTUAL_WIDTH - tex.width) / 2f
                val by = (VIRTUAL_HEIGHT - tex.height) / 2f
                batch.draw(tex, bx, by)
                batch.setColor(1f, 1f, 1f, 1f)
            }
        }
    }

    /** Persistent action buttons shown across the top of the screen in debug mode. */
    private fun renderDebugSceneBar() {
        // Uses the projections set by the caller and opens its own shape and batch passes, so it
        // must be called outside any open batch.
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.04f, 0.06f, 0.12f, 0.68f)
        shapes.rect(0f, 732f, VIRTUAL_WIDTH, 36f)
        for (btn in debugHudButtons) {
            val hov = btn.bounds.contains(mouseUi.x, mouseUi.y)
            if (hov) shapes.setColor(0.24f, 0.32f, 0.52f, 0.92f)
            else shapes.setColor(0.12f, 0.16f, 0.28f, 0.85f)
            shapes.rect(btn.bounds.x, btn.bounds.y, btn.bounds.width, btn.bounds.height)
        }
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
        batch.begin()
        hudFont.draw(batch, statusMessage, 12f, 756f)
        for (btn in debugHudButtons) {
            // Each label is centred within its button, inset by 2 px on each side.
            hudFont.draw(batch, btn.label(), btn.bounds.x + 2f, btn.bounds.y + btn.bounds.height - 6f, btn.bounds.width - 4f, Align.center, false)
        }
        batch.end()
    }

    // ── Save page management ──────────────────────────────────────────────────

    /** Switch active save page; resets scroll and refreshes thumbnails. */
    private fun switchSavePage(newPage: Int) {
        // Pages are clamped to 0 to 3, and choosing the current page does nothing. Otherwise the
        // list scrolls to the top, both slide timers restart, the needle gets a new target (180°
        // for page 2) and the thumbnails reload.
        val clamped = newPage.coerceIn(0, 3)
        if (clamped == currentSavePage) return
        currentSavePage = clamped; saveScrollOffset = 0f
        savePageExitTimerSec = 0f; savePageEnterTimerSec = 0f
        clockNeedleTargetDeg = 36f + clamped * 72f
        refreshSlotThumbnails()
        audioManager.playSe("misc\\Click01.wav")
    }

    // ── Save screen layout helpers ─────────────────────────────────────────────

    /** Returns the card bounds for visible-index [visIdx] (0 = topmost), applying scroll + fan arc. */
    private fun saveSlotCardBounds(visIdx: Int, pageSlideX: Float): Rectangle {
        // With no scroll, card 0 sits at centerNorm -1: its centre is 786 + 72 = 858, its left
        // edge 192 and its top 592. Card 2 (centerNorm -0.2) is at left 122.88, top 420, and card
        // 5 is back at left 192, top 162. So the list bows left in the middle, and a scroll of 0.5
        // lifts every card 43 units.
        val baseIdx  = saveScrollOffset.toInt().coerceIn(0, 18)
        val frac     = (saveScrollOffset - baseIdx).coerceIn(0f, 1f)
        val visPos   = visIdx - frac

        // Signed normalized position; the card's right edge bows out by amp × n²
        val centerNorm = (visPos / 5f - 0.5f) * 2f
        val amp        = 72f

        val cardW = 666f; val cardH = 88f
        val slotCenterX = 786f + amp * (centerNorm * centerNorm)
        // The left edge never goes below -820.
        val slotLeftX   = (slotCenterX - cardW + pageSlideX).coerceAtLeast(-820f)
        val slotTopY    = 592f - visPos * 86f
        return Rectangle(slotLeftX, slotTopY, cardW, cardH)
    }

    /**
     * Draws the save or load page in UI units. It draws the background, the clock with its eased
     * needle, the bottom frame and the title, then up to six fanned cards for the current scroll
     * window. Last come the scroll hints, four page tabs, and the Title and Back buttons.
     */
    private fun renderSaveLoadScreen(dt: Float) {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        savePageExitTimerSec = (savePageExitTimerSec + dt).coerceAtMost(0.25f)
        savePageEnterTimerSec = (savePageEnterTimerSec + dt).coerceAtMost(0.25f)

        // Smoothly rotate the watch clock needle towards target
        val damp = 1f - exp(-15f * dt)
        // The damping does not depend on frame rate; at 60 fps each frame closes about 22% of the
        // remaining angle.
        clockNeedleAngleDeg += (clockNeedleTargetDeg - clockNeedleAngleDeg) * damp

        val enterT = (savePageEnterTimerSec / 0.25f).coerceIn(0f, 1f)
        val easeOut = 1f - (1f - enterT) * (1f - enterT) * (1f - enterT)
        // Cards slide in from 1000 units to the right, with a cubic ease over 0.25 s.
        val pageSlideX = if (savePageEnterTimerSec < 0.25f) (1f - easeOut) * 1000f else 0f

        val folder = if (isSaveScreenMode) "savepage" else "loadpage"
        val pageBg = textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        val clockTex = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\clock.b", 0)
        val clockCursorTex = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\clock.b", 1)
        val underFrame = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\underframe.b", 0)

        val pageSlots = saveManager.listPageSlots(currentSavePage, 25)
        // The topmost slot index is limited to 0 to 18, and at most six cards follow it.
        val startSlot = saveScrollOffset.toInt().coerceIn(0, 18)

        batch.begin()

        // 1. Draw Background
        if (pageBg != null) {
            batch.draw(pageBg, 0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        }

        // 2. Draw Right Clock Overlay
        if (clockTex != null) {
            val cw = clockTex.width.toFloat().coerceAtMost(240f)
            batch.draw(clockTex, VIRTUAL_WIDTH - cw, 0f, cw, VIRTUAL_HEIGHT)
        }

        if (clockCursorTex != null) {
            val nw = clockCursorTex.width.toFloat()
            val nh = clockCursorTex.height.toFloat()
            val pivotX = nw / 2f
            val pivotY = nh / 2f
            val cx = 920f
            val cy = 384f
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
            batch.draw(underFrame, 0f, 0f, VIRTUAL_WIDTH, 80f)
        }

        // 4. Header Screen Title
        val title = if (isSaveScreenMode) "SAVE DATA — Page ${currentSavePage + 1} (Slots ${startSlot + 1}..${minOf(25, startSlot + 6)})" 
                    else "LOAD DATA — Page ${currentSavePage + 1} (Slots ${startSlot + 1}..${minOf(25, startSlot + 6)})"
        // The slot range in the title is 1-based; a scroll of 4 shows "Slots 5..10".
        speakerFont.draw(batch, title, 140f, 742f)

        // 5. Card Loop (6 cards)
        for (visIdx in 0 until 6) {
            val idx = startSlot + visIdx
            if (idx >= 25) break
            // Slot numbers are global and 1-based: on page 1, card index 3 is slot 29.
            val slotNum = currentSavePage * 25 + idx + 1
            val meta = pageSlots.getOrNull(idx)

            val r = saveSlotCardBounds(visIdx, pageSlideX)
            val sx = r.x
            val sy = r.y
            val cardHovered = r.contains(mouseUi.x, mouseUi.y)

            // Draw Card Background (enlarged if hovered)
            val btnIdx = if (cardHovered) 1 else 0
            val btnBg = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\button_data.b", btnIdx)
            
            // Cards fade in with the slide but are never drawn below 20% opacity.
            batch.setColor(1f, 1f, 1f, enterT.coerceAtLeast(0.2f))
            if (btnBg != null) {
                if (cardHovered) {
                    batch.draw(btnBg, sx - 8f, sy - 3f, r.width + 16f, r.height + 6f)
                } else {
                    batch.draw(btnBg, sx, sy, r.width, r.height)
                }
            }

            // Draw Thumbnail
            val thumbTex = slotThumbnailTextures[slotNum]
            // Uses the thumbnail from refreshSlotThumbnails if there is one, else layer 8 of the
            // card art, else the "nodata" image.
            if (thumbTex != null) {
                batch.draw(thumbTex, sx + 14f, sy + 7f, 103f, 74f)
            } else {
                val noDataTh = textureLoader.loadAbmpLayerTexture("スクリプト\\saveload\\$folder\\button_data.b", 8) 
                    ?: textureLoader.loadTexture("スクリプト\\saveload\\nodata.png")
                if (noDataTh != null) batch.draw(noDataTh, sx + 14f, sy + 7f, 103f, 74f)
            }

            // Occupied slots show a route badge chosen by route name, with the normal-route badge
            // as fallback, then the slot number, date, timestamp and a one-line preview.
            if (meta != null) {
                // Draw route icon badge
                val routeIcon = textureLoader.loadTexture("スクリプト\\saveload\\$folder\\no_${meta.routeName}.png")
                    ?: textureLoader.loadTexture("スクリプト\\saveload\\$folder\\no_通常.png")
                if (routeIcon != null) {
                    batch.draw(routeIcon, sx + 128f, sy + 8f, 70f, 70f)
                }

                // Draw text info
                speakerFont.draw(batch, String.format("#%03d", slotNum), sx + 210f, sy + 74f)
                hudFont.draw(batch, "[${meta.inGameDate}]  ${meta.realTimestamp}", sx + 278f, sy + 70f)
                // The preview is left-aligned in a 440-wide box and does not wrap.
                dialogueFont.draw(batch, meta.dialoguePreview, sx + 210f, sy + 44f, 440f, Align.left, false)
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
        batch.setColor(1f, 1f, 1f, 1f)

        // 6. Draw Up/Down Scroll Buttons
        hudFont.draw(batch, "▲ Up", 20f, 580f, 64f, Align.center, false)
        hudFont.draw(batch, "${startSlot + 1}/25", 20f, 400f, 64f, Align.center, false)
        hudFont.draw(batch, "▼ Dn", 20f, 220f, 64f, Align.center, false)

        // 7. Draw Page Selectors (4 pages)
        for (p in 0 until 4) {
            val px = 140f + p * 84f
            val py = 20f
            val pr = Rectangle(px, py, 74f, 36f)
            val pHover = pr.contains(mouseUi.x, mouseUi.y)
            val pActive = (currentSavePage == p)
            // The tab state is 3 when active, 2 when hovered and 1 otherwise. Together with the
            // page number it forms the image name; for example, page 2 hovered is "page02_02".
            val stateIdx = if (pActive) 3 else if (pHover) 2 else 1
            val pagePng = String.format("スクリプト\\saveload\\page%02d_%02d.png", p + 1, stateIdx)
            val pageTex = textureLoader.loadTexture(pagePng)
            if (pageTex != null) {
                batch.draw(pageTex, px, py, 74f, 32f)
            } else {
                hudFont.draw(batch, "Page ${p + 1}", px, py + 22f, 74f, Align.center, false)
            }
        }

        // 8. Return to Title & Back Buttons on the right corner
        val titleBtnHover = Rectangle(764f, 16f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        val backBtnHover = Rectangle(874f, 16f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        renderDialogChoiceButton("スクリプト\\config\\button_title.b", 764f, 16f, titleBtnHover, "Title")
        renderDialogChoiceButton("スクリプト\\config\\button_cancel.b", 874f, 16f, backBtnHover, "Back")

        batch.end()
    }

    /** Handles touch/click inputs inside SAVE_LOAD scrolling card grid viewer */
    private fun handleSaveLoadTouch(ui: Vector2, button: Int): Boolean {
        // Scroll arrows (Up/Down)
        if (Rectangle(16f, 550f, 72f, 48f).contains(ui.x, ui.y)) {
            // The scroll arrows move the list four cards, kept within 0 to 18. These checks come
            // first, before any card test.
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
            if (idx >= 25) break
            val bounds = saveSlotCardBounds(visIdx, 0f)
            if (bounds.contains(ui.x, ui.y)) {
                val globalIdx = currentSavePage * 25 + idx
                val slotNum = globalIdx + 1

                val metadata = saveManager.loadSlot(slotNum)

                // A right click on an occupied card asks to delete it; on an empty card it leaves
                // the screen.
                if (button == Input.Buttons.RIGHT) {
                    // Right-click to delete slot metadata with CONFIRM DIALOG
                    if (metadata != null) {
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
                        // The thumbnail is read from the back buffer at the moment of saving.
                        // Route flags are saved with the VM snapshot so that loading restores the
                        // branch state.
                        val thumbBytes = captureThumbnailPngBytes()
                        val snap = vm.snapshot()
                        saveManager.saveSlot(
                            slotNum,
                            snap,
                            inGameDate = vm.inGameDate,
                            routeName = vm.routeName,
                            routeFlags = campaign.routeFlags,
                            thumbnailPngBytes = thumbBytes
                        )
                        refreshSlotThumbnails() // Refresh thumbnails
                        statusMessage = "Saved to Slot #$slotNum"
                    }

                    // Overwriting an occupied slot needs confirmation; an empty slot saves at
                    // once.
                    if (metadata != null) {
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
                    metadata ?: return true // slot is empty
                    // An empty slot in load mode returned on the line above without doing
                    // anything; an occupied one is restored here.
                    restoreFromSaveSlot(metadata)
                    return true
                }
            }
        }

        // Right-click cancel/exit
        if (button == Input.Buttons.RIGHT) {
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = previousMode
            return true
        }

        // Page tabs switching buttons (1-4)
        for (p in 0 until 4) {
            val px = 140f + p * 84f
            val py = 20f
            if (Rectangle(px, py, 74f, 36f).contains(ui.x, ui.y)) {
                switchSavePage(p) // switch page
                return true
            }
        }

        // Back Buttons: TITLE MENU & PREVIOUS SCREEN
        if (Rectangle(764f, 16f, 100f, 40f).contains(ui.x, ui.y)) {
            // Switches straight to TITLE under the fade-out overlay. The intro timer and the music
            // are left as they are.
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = EngineMode.TITLE
            return true
        }
        if (Rectangle(874f, 16f, 100f, 40f).contains(ui.x, ui.y)) {
            triggerUiOverlay("スクリプト\\saveload\\fadeout01.b")
            mode = previousMode
            return true
        }
        return false
    }

    /** 設定タブを切り替え、タブ切替タイマーをリセットしてクリック音を鳴らす */
    private fun switchConfigTab(newTab: Int) {
        if (newTab == configTab) return
        configPrevTab = configTab
        configTab = newTab
        configTabExitTimerSec = 0f
        configTabEnterTimerSec = 0f
        audioManager.playSe("misc\\Click01.wav")
    }

    /**
     * Draws one config tab's contents at a horizontal offset and opacity. It opens its own batch
     * and shape passes, so it must be called outside a batch. Any tab number outside 0 to 2 shows
     * the display and engine info page.
     */
    private fun drawConfigTabContents(
        tab: Int, 
        offsetX: Float, 
        alpha: Float,
        sliderThumbTex: Texture?,
        onOffTex0: Texture?,
        onOffTex2: Texture?
    ) {
        if (alpha <= 0.01f) return
        
        when (tab) {
            0 -> { // Audios
                // The auto-speed slider runs backwards: 4.0 s maps to 0 and 0.5 s to 1, so 2.25 s
                // sits at 0.5.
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
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                items.forEachIndexed { i, pct ->
                    val bx = 340f + offsetX
                    val by = 598f - i * 54f

                    // Draw Slider Track (Dark Track)
                    shapes.setColor(0.14f, 0.18f, 0.28f, alpha)
                    shapes.rect(bx, by, 320f, 14f)

                    // Draw Slider Track Value Fill (Gold Progress)
                    shapes.setColor(0.84f, 0.70f, 0.42f, alpha)
                    // The fill is 320 units times the value, and the thumb drawn below is centred
                    // on its end.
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
                // These boxes must match the hit rectangles in handleConfigTouch, which ignore the
                // slide offset.
                shapes.rect(200f + offsetX, 368f, 240f, 32f)
                shapes.rect(456f + offsetX, 368f, 240f, 32f)
                shapes.rect(712f + offsetX, 368f, 240f, 32f)
                shapes.rect(200f + offsetX, 322f, 360f, 32f)
                shapes.rect(580f + offsetX, 322f, 372f, 32f)
                shapes.end()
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
                        val thumbX = 340f + offsetX + 320f * items[i] - 10f
                        batch.draw(sliderThumbTex, thumbX, by - 4f, 20f, 22f)
                    }
                }

                // Draw labels for Display settings
                val skipText = if (saveManager.skipAllUnread) "Skip: ALL TEXT" else "Skip: READ ONLY"
                val fsText = if (Gdx.graphics.isFullscreen) "Display: FULLSCREEN" else "Display: WINDOWED"
                val honText = "Honorifics: ${saveManager.honorificsMode}"
                val aspectText = "Aspect Ratio: ${saveManager.aspectRatioMode.displayName}"
                val panResetText = if (panOffsetX == 0f && panOffsetY == 0f) "Pan: Center (0, 0) [Drag to Move]" else "Pan: (${panOffsetX.toInt()}, ${panOffsetY.toInt()}) [Reset to Center]"

                hudFont.color = Color(0.92f, 0.94f, 0.99f, alpha)
                hudFont.draw(batch, skipText, 200f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, fsText, 456f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, honText, 712f + offsetX, 390f, 240f, Align.center, false)
                hudFont.draw(batch, aspectText, 200f + offsetX, 344f, 360f, Align.center, false)
                hudFont.draw(batch, panResetText, 580f + offsetX, 344f, 372f, Align.center, false)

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
                    // Channels are laid out in three columns 280 units apart, with rows 52 units
                    // apart.
                    val cx = 110f + col * 280f + offsetX
                    val cy = 588f - row * 52f
                    
                    val isMuted = saveManager.mutedVoiceActors.contains(ch.index)
                    // A muted channel shows the off layer, and an active one layer 2, falling back
                    // to the off layer.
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

    /**
     * Slides the previous tab out to the left over 0.25 s with a quadratic ease-in, while the
     * current tab slides in from the right over 0.30 s with a cubic ease-out. Each tab has its own
     * frame image, falling back to the basic frame. The contents, tabs and buttons are drawn after
     * the frames.
     */
    private fun renderConfigScreen(dt: Float) {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        configTabExitTimerSec = minOf(configTabExitTimerSec + dt, 0.25f)
        configTabEnterTimerSec = minOf(configTabEnterTimerSec + dt, 0.30f)
        val exitT = (configTabExitTimerSec / 0.25f).coerceIn(0f, 1f)
        val enterT = (configTabEnterTimerSec / 0.30f).coerceIn(0f, 1f)
        val enterEase = 1f - (1f - enterT) * (1f - enterT) * (1f - enterT)
        val exitEase = exitT * exitT
        val exitOffsetX = -1000f * exitEase
        val enterOffsetX = 1000f * (1f - enterEase)

        val backFrame =
            textureLoader.loadTexture("スクリプト\\config\\back_frame.png")
                ?: textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        val frameBasic =
            textureLoader.loadTexture("スクリプト\\config\\basic\\frame_basic.png")
                ?: textureLoader.loadTexture("スクリプト\\config\\frame_basic.png")
        val frameVoice =
            textureLoader.loadTexture("スクリプト\\config\\voice\\frame_voice.png")
                ?: textureLoader.loadTexture("スクリプト\\config\\frame_voice.png")
        val frameText =
            textureLoader.loadTexture("スクリプト\\config\\text\\frame_text.png")
        val iconConfig =
            textureLoader.loadAbmpRuntime("スクリプト\\config\\icon_config.b")

        val sliderThumbTex =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\scroll_bar01.b", 0)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\scroll_bar01.b", 0)
        val onOffTex0 =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\button_onoff.b", 0)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\button_onoff.b", 0)
        val onOffTex2 =
            textureLoader.loadAbmpLayerTexture("スクリプト\\config\\basic\\button_onoff.b", 2)
                ?: textureLoader.loadAbmpLayerTexture("スクリプト\\config\\button_onoff.b", 2)

        batch.begin()
        if (backFrame != null) {
            batch.draw(backFrame, 0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        }
        if (exitT < 1f && configPrevTab != configTab) {
            val prevTabFrame = when (configPrevTab) {
                1 -> frameVoice ?: frameBasic
                2 -> frameText ?: frameBasic
                else -> frameBasic
            }
            if (prevTabFrame != null) {
                batch.setColor(1f, 1f, 1f, 1f - exitEase)
                batch.draw(prevTabFrame, exitOffsetX, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            }
        }
        val currentTabFrame = when (configTab) {
            1 -> frameVoice ?: frameBasic
            2 -> frameText ?: frameBasic
            else -> frameBasic
        }
        if (currentTabFrame != null) {
            batch.setColor(1f, 1f, 1f, enterEase)
            batch.draw(currentTabFrame, enterOffsetX, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        }
        batch.setColor(1f, 1f, 1f, 1f)
        if (iconConfig != null) {
            val durationMs = (iconConfig.document?.durationMs ?: 1200).coerceAtLeast(400)
            // The icon animation loops over its duration, which is at least 400 ms.
            drawAbmpNode(iconConfig, (uiAnimTimeSec * 1000f) % durationMs)
        }
        batch.end()

        // Four tabs 136 units apart; the hit rectangles in handleConfigTouch use the same numbers.
        val tabNames = listOf("System", "Voice", "Text", "Display")
        for (i in 0 until 4) {
            val tx = 110f + i * 136f
            val ty = 704f
            val w = 128f
            val h = 32f
            val hovered = Rectangle(tx, ty, w, h).contains(mouseUi.x, mouseUi.y)
            val active = configTab == i
            val pageBtnTex =
                textureLoader.loadAbmpLayerTexture(
                    "スクリプト\\config\\button_page.b",
                    if (active) 2 else if (hovered) 1 else 0,
                )
            batch.begin()
            if (pageBtnTex != null) {
                batch.draw(pageBtnTex, tx, ty, w, h)
            }
            hudFont.draw(batch, tabNames[i], tx, ty + 22f, w, Align.center, false)
            batch.end()
        }

        // The previous tab's contents are drawn only while it slides out.
        if (exitT < 1f && configPrevTab != configTab) {
            drawConfigTabContents(
                configPrevTab,
                exitOffsetX,
                1f - exitEase,
                sliderThumbTex,
                onOffTex0,
                onOffTex2,
            )
        }
        drawConfigTabContents(configTab, enterOffsetX, enterEase, sliderThumbTex, onOffTex0, onOffTex2)

        val resetHovered = Rectangle(764f, 696f, 100f, 40f).contains(mouseUi.x, mouseUi.y)
        val backHovered = Rectangle(874f, 696f, 100f, 40f).contains(mouseUi.x, mouseUi.y)

        batch.begin()
        renderDialogChoiceButton("スクリプト\\config\\button_reset.b", 764f, 696f, resetHovered, "Reset")
        renderDialogChoiceButton("スクリプト\\config\\button_cancel.b", 874f, 696f, backHovered, "Back")
        batch.end()
    }

    /**
     * A right click or Back saves the settings and returns. The tab buttons and Reset work on
     * every tab. The sliders and toggles of tab 0 and the voice grid of tab 1 are hit-tested at
     * their resting positions. Every change is saved at once.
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
            val tx = 110f + t * 136f
            val ty = 704f
            if (Rectangle(tx, ty, 128f, 32f).contains(ui.x, ui.y)) {
                switchConfigTab(t)
                return true
            }
        }

        // Reset button
        if (Rectangle(764f, 696f, 100f, 40f).contains(ui.x, ui.y)) {
            // Reset asks first, then copies the restored volumes into the audio manager so they
            // take effect immediately.
            showConfirmModal(sysMessages.configResetText, "スクリプト\\dialog\\english\\初期設定に戻します。よろしいですか？.png") {
                saveManager.resetConfigToDefaults()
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
                val by = 598f - i * 54f
                // The hit box extends 10 units past the track, and the value comes from x along
                // the 320-unit track. For example, x = 420 gives 0.25, which for auto speed
                // becomes 4.0 - 0.25 × 3.5 = 3.125 s.
                if (Rectangle(bx - 10f, by - 10f, 340f, 34f).contains(ui.x, ui.y)) {
                    val ratio = ((ui.x - bx) / 320f).coerceIn(0f, 1f)
                    when (i) {
                        0 -> { saveManager.bgmVolume = ratio; audioManager.bgmVolume = ratio }
                        1 -> { saveManager.voiceVolume = ratio; audioManager.voiceVolume = ratio }
                        2 -> { saveManager.seVolume = ratio; audioManager.seVolume = ratio }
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
                // Windowed mode returns to 1024x768; fullscreen uses the monitor's current display
                // mode.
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
                val row = i / 3
                val cx = 110f + col * 280f
                val cy = 588f - row * 52f
                if (Rectangle(cx, cy, 260f, 36f).contains(ui.x, ui.y)) {
                    // remove returns false when the channel was not muted, and then it is added,
                    // so each click toggles the channel.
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

    // Draws the album screen: either a full-screen CG, or the background, category tabs,
    // and the grid of thumbnails or music-track entries for the selected tab.
    private fun renderAlbumMusicScreen() {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        fullScreenCgPath?.let { cgPath ->
            val tex = textureLoader.loadTexture(cgPath)
            // A full-screen CG replaces the whole screen and ends the frame here.
            batch.use {
                if (tex != null) batch.draw(tex, 0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
            }
            return
        }

        val bg = textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        batch.use {
            if (bg != null) batch.draw(bg, 0f, 0f, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        }

        // The seven tabs are 116 units apart; handleAlbumTouch uses the same list and spacing.
        val tabs = listOf("Celia", "Mio", "Noel", "Lisa", "Etc", "Music Room", "Memory")
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.05f, 0.07f, 0.14f, 0.82f)
        shapes.rect(24f, 24f, 976f, 720f)

        tabs.forEachIndexed { i, tab ->
            if (tab == currentAlbumTab) {
                shapes.setColor(0.32f, 0.42f, 0.68f, 0.95f)
            } else {
                shapes.setColor(0.14f, 0.18f, 0.30f, 0.90f)
            }
            shapes.rect(36f + i * 116f, 686f, 110f, 34f)
        }
        shapes.setColor(0.45f, 0.20f, 0.24f, 0.95f)
        shapes.rect(884f, 686f, 100f, 34f)

        if (currentAlbumTab == "Music Room") {
            // Only the first 36 tracks appear, in three columns 310 units apart and twelve rows 48
            // apart, from y = 624 down to 96. A track counts as playing when its path ends with
            // the active BGM name.
            bgmTracks.take(36).forEachIndexed { idx, entry ->
                val col = idx % 3
                val row = idx / 3
                val bx = 48f + col * 310f
                val by = 624f - row * 48f
                val unlocked = saveManager.isBgmUnlocked(entry.path)
                val active = unlocked && entry.path.endsWith(audioManager.activeBgmName().orEmpty(), ignoreCase = true)
                if (active) shapes.setColor(0.28f, 0.46f, 0.36f, 0.95f)
                else if (unlocked) shapes.setColor(0.12f, 0.16f, 0.28f, 0.92f)
                else shapes.setColor(0.08f, 0.09f, 0.14f, 0.85f)
                shapes.rect(bx, by, 296f, 38f)
            }
        } else if (currentAlbumTab == "Memory") {
            // Five fixed route names in two rows of up to three. A route counts as cleared when
            // clearedRoutes holds its name in any letter case.
            val heroines = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
            heroines.forEachIndexed { idx, h ->
                val bx = 80f + (idx % 3) * 290f
                val by = 568f - (idx / 3) * 110f
                val cleared = saveManager.clearedRoutes.any { it.equals(h, ignoreCase = true) }
                if (cleared) shapes.setColor(0.22f, 0.34f, 0.56f, 0.95f)
                else shapes.setColor(0.10f, 0.12f, 0.18f, 0.88f)
                shapes.rect(bx, by, 260f, 80f)
            }
        }

        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)

        batch.use {
            tabs.forEachIndexed { i, tab ->
                hudFont.draw(batch, tab, 36f + i * 116f, 709f, 110f, Align.center, false)
            }
            hudFont.draw(batch, "Back [Esc]", 884f, 709f, 100f, Align.center, false)

            if (currentAlbumTab == "Music Room") {
                bgmTracks.take(36).forEachIndexed { idx, entry ->
                    val col = idx % 3
                    val row = idx / 3
                    val bx = 48f + col * 310f
                    val by = 624f - row * 48f
                    val unlocked = saveManager.isBgmUnlocked(entry.path)
                    val name = if (unlocked) "♪ ${entry.path.substringAfterLast('\\')}" else "🔒 Locked Track"
                    hudFont.color = if (unlocked) Color.WHITE else Color(0.55f, 0.58f, 0.65f, 0.85f)
                    hudFont.draw(batch, name, bx + 12f, by + 25f)
                }
                hudFont.color = Color.WHITE
            } else if (currentAlbumTab == "Memory") {
                val heroines = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
                heroines.forEachIndexed { idx, h ->
                    val bx = 80f + (idx % 3) * 290f
                    val by = 568f - (idx / 3) * 110f
                    val cleared = saveManager.clearedRoutes.any { it.equals(h, ignoreCase = true) }
                    val label = if (cleared) "$h Route [Replay]" else "$h Route [Locked]"
                    hudFont.color = if (cleared) Color.WHITE else Color(0.55f, 0.58f, 0.65f, 0.85f)
                    hudFont.draw(batch, label, bx, by + 48f, 260f, Align.center, false)
                }
                hudFont.color = Color.WHITE
            } else {
                val currentList = albumLists[currentAlbumTab] ?: emptyList()
                // Twelve groups per page in a 4x3 grid, with columns 234 units apart and rows 190
                // apart from y = 498. A group is unlocked when its thumbnail or any variant has
                // been seen. The first seen variant is shown, resolved through aliasResolver.
                val pageItems = currentList.drop(currentAlbumPage * 12).take(12)
                pageItems.forEachIndexed { idx, group ->
                    val col = idx % 4
                    val row = idx / 4
                    val gx = 52f + col * 234f
                    val gy = 498f - row * 190f

                    val unlocked = saveManager.isCgUnlocked(group.thumbnailPath) ||
                            group.cgVariants.any { saveManager.isCgUnlocked(it) }

                    if (unlocked) {
                        val cgPath = group.cgVariants.firstOrNull { saveManager.isCgUnlocked(it) } ?: group.thumbnailPath
                        val thumbTex = aliasResolver.resolveBackgroundPath(cgPath)?.let { textureLoader.loadTexture(it) }
                        thumbTex?.let { batch.draw(it, gx, gy, 214f, 160f) }
                        hudFont.color = Color.WHITE
                        hudFont.draw(batch, group.thumbnailPath, gx, gy - 6f, 214f, Align.center, false)
                    } else {
                        solidBlackTex?.let { batch.setColor(0.18f, 0.20f, 0.28f, 0.90f); batch.draw(it, gx, gy, 214f, 160f); batch.setColor(1f, 1f, 1f, 1f) }
                        hudFont.color = Color(0.60f, 0.64f, 0.72f, 0.90f)
                        hudFont.draw(batch, "🔒 Unseen CG", gx, gy + 86f, 214f, Align.center, false)
                        hudFont.draw(batch, "???", gx, gy - 6f, 214f, Align.center, false)
                    }
                }
                hudFont.color = Color.WHITE
            }
        }
    }

    /**
     * While a CG fills the screen, a click only closes it. Otherwise a right click or Back leaves,
     * and a tab click switches tab and resets the page. Other clicks depend on the tab: tracks
     * play if unlocked, cleared routes replay from their first stage, and unlocked CGs open full
     * screen.
     */
    private fun handleAlbumTouch(ui: Vector2, button: Int): Boolean {
        if (fullScreenCgPath != null) {
            fullScreenCgPath = null
            return true
        }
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
                val heroines = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
                heroines.forEachIndexed { idx, heroine ->
                    val col = idx % 3
                    val row = idx / 3
                    val cx = 80f + col * 290f
                    val cy = 568f - row * 110f
                    if (Rectangle(cx, cy, 260f, 80f).contains(ui.x, ui.y)) {
                        val unlocked = saveManager.clearedRoutes.any { it.equals(heroine, true) }
                        // Routes are looked up by the lower-cased name. A replay starts from the
                        // album rather than from gameplay, so the visual state is rebuilt.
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
                val startIdx = currentAlbumPage * 12
                val visibleGroups = groups.drop(startIdx).take(12)
                visibleGroups.forEachIndexed { idx, group ->
                    val col = idx % 4
                    val row = idx / 4
                    val cx = 52f + col * 234f
                    val cy = 498f - row * 190f
                    if (Rectangle(cx, cy, 214f, 160f).contains(ui.x, ui.y)) {
                        // The first seen variant wins, then the thumbnail if it was seen. A path
                        // that does not resolve leaves fullScreenCgPath null, so nothing opens.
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

    /**
     * An overlay player draws itself, so the frame is only cleared to black. Otherwise, once
     * playback stops, the callback is cleared before it runs, so a callback that starts another
     * movie keeps its own. While playing, the frame is drawn at 1024x576, letterboxed at y = (768
     * - 576) / 2 = 96.
     */
    private fun renderVideoScreen() {
        if (videoPlayer.isExternalOverlay) {
            ScreenUtils.clear(0f, 0f, 0f, 1f, true)
            return
        }
        if (!videoPlayer.isPlaying) {
            videoPlayer.stop()
            val callback = onVideoFinished
            onVideoFinished = null
            callback?.invoke()
            return
        }
        val videoTex = videoPlayer.updateTexture()
        batch.use {
            if (videoTex != null) {
                batch.draw(videoTex, 0f, 96f, VIRTUAL_WIDTH, 576f)
            }
            val movieName = videoPlayer.activeMovieName ?: "Movie"
            hudFont.draw(batch, "Playing $movieName — Click / Space / Esc to Skip", 0f, 36f, VIRTUAL_WIDTH, Align.center, false)
        }
    }

    /**
     * Shows up to seven entries, ending backlogScrollOffset entries before the newest; with 20
     * entries and offset 3 it draws entries 11 to 17. An offset at or beyond the list size draws
     * nothing. Each entry's height comes from its wrapped layout, so long lines push the later
     * ones down.
     */
    private fun renderBacklogText() {
        speakerFont.draw(batch, "Dialogue Backlog (Up/Down/Wheel to scroll, L or Esc to close)", 64f, 704f)
        val historyList = vm.backlog
        val linesPerPage = 7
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
            curY -= glyphLayout.height + 24f
        }
    }

    /**
     * Returns the index of the first choice box containing the point, or -1 if none does. Boxes
     * are 42 units tall with 18-unit gaps, so they never overlap.
     */
    private fun findClickedChoice(mx: Float, my: Float, count: Int): Int {
        val boxW = 660f
        val boxH = 42f
        val startX = (VIRTUAL_WIDTH - boxW) / 2f
        val startY = 480f

        for (i in 0 until count) {
            val boxY = startY - i * (boxH + 18f)
            if (mx in startX..(startX + boxW) && my in boxY..(boxY + boxH)) {
                return i
            }
        }
        return -1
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
            // Nearest-neighbour sampling with integer maths. For a 2048x1536 buffer and a 160x120
            // thumbnail, thumbnail x = 10 reads buffer x = 128, and thumbnail row 0 reads buffer
            // row 1535.
            val srcY = fullPixmap.height - 1 - (y * fullPixmap.height / thumbH)
            for (x in 0 until thumbW) {
                val srcX = x * fullPixmap.width / thumbW
                thumb.drawPixel(x, y, fullPixmap.getPixel(srcX, srcY))
            }
        }
        // PNG バイト列化: 一時ファイル経由（GDX の PixmapIO.writePNG は FileHandle 必須）
        val tmpFile = File.createTempFile("lanlavia_thumb", ".png")
        PixmapIO.writePNG(FileHandle(tmpFile), thumb)
        val bytes = tmpFile.readBytes()
        // The temporary file is removed right after reading; only the PNG bytes are kept for the
        // save.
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
        // Uses slot 0, which refreshSlotThumbnails also loads. The status line reports the date,
        // script and position from the returned metadata.
        val thumb = captureThumbnailPngBytes()
        val snap = vm.snapshot()
        val meta = saveManager.saveSlot(
            slotNumber = 0,
            snap = snap,
            inGameDate = vm.inGameDate,
            routeName = vm.routeName,
            routeFlags = campaign.routeFlags,
            thumbnailPngBytes = thumb,
        )
        statusMessage = "QuickSaved [${meta.inGameDate}] ${meta.scriptPath.substringAfterLast('\\')} #${meta.instructionPointer}"
    }

    /**
     * スロット 0 が空でない場合、確認モーダルを表示し、確認後にスロット 0 の状態を復元する。
     */
    private fun quickLoad() {
        // The slot's metadata is read before asking, so confirming restores what existed when the
        // prompt opened.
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
        // Voice and sound effects stop first; the BGM is left for the next sync to set.
        audioManager.stopAllVoiceAndSe()
        val script = ScenarioParser.parse(slot.scriptPath, vfs.readTextShiftJis(slot.scriptPath))
        // Route flags are merged into the campaign's map, so flags missing from the save keep
        // their current values.
        campaign.routeFlags.putAll(slot.routeFlags)
        // The VM is restored one instruction before the saved point, floored at 0. The advanceStep
        // below then steps onto the saved stop, and syncStateWithVm redraws it.
        vm.loadSnapshot(
            script = script,
            ip = (slot.instructionPointer - 1).coerceAtLeast(0),
            bgSymbol = slot.backgroundSymbol,
            bgPath = slot.backgroundVfsPath,
            sprites = slot.parseSprites(),
            bgmSymbol = slot.bgmSymbol,
            bgmPath = slot.bgmVfsPath,
            dateStr = slot.inGameDate,
            routeStr = slot.routeName,
        )
        mode = EngineMode.GAMEPLAY
        advanceStep()
    }

    /**
     * Rebuilds the viewports for the new window size.
     */
    override fun resize(width: Int, height: Int) = recreateViewport(width, height)

    /**
     * Each release is wrapped so that one failure does not stop the rest. vfs is closed last,
     * after everything that reads from it.
     */
    override fun dispose() {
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
        runCatching { vfs.close() }
    }

    /**
     * Image paths for one date banner; digit2File is null for single-digit days.
     */
    data class DateAliasEntry(
        val monthFile: String,
        val digit1File: String,
        val digit2File: String?,
        val weekdayFile: String,
        val xOffset: Float,
    )

    /**
     * A loaded sprite and the horizontal centre it is drawn at, in world units.
     */
    private data class RenderedSprite(
        val charKey: String,
        val texture: Texture,
        val centerX: Float,
    )

    /**
     * Mutable so that updateAndDrawWeatherParticles can move each petal in place; variant is fixed
     * at creation.
     */
    private data class SakuraParticle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var size: Float,
        var phase: Float,
        val variant: Int,
    )

    /**
     * Hover state of one title button, kept per asset path and cleared on page switches.
     */
    private data class TitleButtonAnimState(
        var hoverTimeSec: Float = 0f,
        var isHovered: Boolean = false,
    )
}
