package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter
import lanlavia.config.AlbumCgGroup
import lanlavia.config.AvgSystemSettings
import lanlavia.config.GameDatConfig
import lanlavia.config.SystemMessages
import lanlavia.config.VoiceActorChannel
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.save.AspectRatioMode
import lanlavia.save.SaveManager
import lanlavia.script.AssetAliasResolver
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioVm
import lanlavia.video.VideoPlayerPlatform

class LanlaviaGdxGame(
    private val vfs: QlieVirtualFileSystem,
    private val initialScriptQuery: String? = null,
    private val customVideoPlayer: VideoPlayerPlatform? = null,
    private val initialShowDebugHud: Boolean = false
) : KtxApplicationAdapter {

    var panOffsetX: Float = 0f
    var panOffsetY: Float = 0f
    /**
     * The last drag position is held in screen pixels, not world units.
     */
    private var isDraggingPan = false
    private var lastDragScreenX = 0f
    private var lastDragScreenY = 0f

    // Drag gesture tracking
    private var dragStartX = 0f
    private var dragStartY = 0f
    /**
     * Set once a press has moved. The drag start point is kept apart from the last drag position
     * so the total movement can be compared with the per-step movement.
     */
    private var hasDragged = false

    companion object {
        /**
         * 1024x768 is a 4:3 area, the same ratio ORIGINAL_4_3 keeps with FitViewport.
         */
        const val VIRTUAL_WIDTH = 1024f
        const val VIRTUAL_HEIGHT = 768f
    }

    private lateinit var gameDat: GameDatConfig
    private lateinit var sysMessages: SystemMessages
    private lateinit var voiceChannels: List<VoiceActorChannel>
    private lateinit var albumLists: Map<String, List<AlbumCgGroup>>
    private lateinit var avgSettings: AvgSystemSettings
    private lateinit var saveManager: SaveManager
    private lateinit var campaign: CampaignConductor
    private lateinit var aliasResolver: AssetAliasResolver
    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: Viewport
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    private var mouseWorld = Vector2()
    private var mouseUi = Vector2()
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager

    private lateinit var videoPlayer: VideoPlayerPlatform

    private var fontGenerator: FreeTypeFontGenerator? = null


    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private lateinit var hudFont: BitmapFont
    private val glyphLayout = GlyphLayout()


    enum class EngineMode { TITLE, GAMEPLAY, SAVE_LOAD, CONFIG, ALBUM_MUSIC, VIDEO }
    private var mode = EngineMode.TITLE
    private var previousMode = EngineMode.TITLE
    private var isSaveScreenMode: Boolean = false
    /**
     * Evaluated during construction, so vfs must already be readable when the game object is
     * created. The second endsWith check is case-insensitive. Sorting by path fixes the order that
     * currentScenarioIndex indexes into.
     */
    private val scenarioEntries = vfs.listEntries(".s")
        .filter { it.path.contains("シナリオ") && it.path.endsWith(".s", ignoreCase = true) }
        .sortedBy { it.path }
    private var currentScenarioIndex = 0
    private lateinit var vm: ScenarioVm
    private var uiAnimTimeSec = 0f
    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false

    private var transitionShader: ShaderProgram? = null
    private var mosaicShader: ShaderProgram? = null
    private var ruleMaskTex: Texture? = null
    private var solidBlackTex: Texture? = null
    private var solidWhiteTex: Texture? = null
    private var transitionDurationSec = 0.4f
    private var transitionProgressSec = 0.4f
    private var isTransitionActive = false

    private var activeTransitionMode = 0
    private var activeTransitionFeather = 0.08f
    private var activeTransitionAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var activeTransitionLinkedTex: Texture? = null

    private var prevSpriteTextures: List<RenderedSprite> = emptyList()
    private var prevOverlayTex: Texture? = null
    private var pendingSceneCapture = false
    private var lastAppliedTransitionSpec: ScenarioVm.TransitionSpec? = null
    private var traceSyncCallCount = 0
    private var traceTransitionStartNanos = 0L
    private var traceTransitionFrames = 0
    private var traceSlowFramesLogged = 0

    private var prevSceneFbo: FrameBuffer? = null

    private var uiOverlayAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var uiOverlayTimerSec = 0f
    private var uiOverlayDurationSec = 0f

    private var configTab = 0
    private var configPrevTab = 0
    private var configTabExitTimerSec = 1f
    private var configTabEnterTimerSec = 1f
    private var prevBackgroundTex: Texture? = null
    private var currentBackgroundTex: Texture? = null
    private var overlayBackgroundTex: Texture? = null
    private var currentFaceTex: Texture? = null
    private var currentFaceOffsetX: Int = 0
    private var currentWeatherEffect: String? = null
    private var flashTimerSec = 0f
    private var bgFadeAlpha = 1f
    private var bgFadeSpeed = 2.50f
    private var solidBgColor: Color? = null
    var showDebugHud = initialShowDebugHud
    private var eyeCatchBannerTex: Texture? = null
    private var eyeCatchTimer = 0f
    private val dateAliasMap: LinkedHashMap<String, DateAliasEntry> = LinkedHashMap()
    
    // Day eye-catch banner
    private var dayEyeCatchActive = false
    private var dayEyeCatchTimer = 0f
    private var dayEyeCatchAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var dayEyeCatchTotalSec = 7.5f
    
    private var dayMonthTex: Texture? = null
    private var dayDigit1Tex: Texture? = null
    private var dayDigit2Tex: Texture? = null
    private var dayWeekdayTex: Texture? = null
    private var dayBlurBgTex: Texture? = null
    private var dayMiniBgTex: Texture? = null

    private var activeActionCharKey: String? = null
    private var activeActionName: String? = null
    private var actionTimerSec = 0f
    private var screenShakeTimerSec = 0f
    private var activeModalPrompt: String? = null
    private var activeModalEnglishTexPath: String? = null
    private var activeModalOnConfirm: (() -> Unit)? = null
    private var activeSpriteTextures: List<RenderedSprite> = emptyList()
    private val sakuraParticles = ArrayList<SakuraParticle>()

    // UI interaction state


    private var isAutoMode = false
    private var isSkipMode = false
    private var hideMessageWindow = false
    private var autoTimerSec = 0f
    private var skipTimerSec = 0f
    private var showBacklog = false
    private var backlogScrollOffset = 0
    private var statusMessage = "Ready"
    private var currentSavePage = 0

    private var saveScrollOffset = 0f
    private var savePageExitTimerSec = 1f
    private var savePageEnterTimerSec = 1f

    private var clockNeedleAngleDeg = 36f
    private var clockNeedleTargetDeg = 36f
    private val slotThumbnailTextures = HashMap<Int, Texture>()
    private val titleButtonAssetsCache = HashMap<String, QlieGdxTextureLoader.LoadedButtonAssets>()
    private val titleButtonAnimStates = HashMap<String, TitleButtonAnimState>()
    private var titlePageTransitionTimerSec = 1f
    private var titlePrevPage = 0
    private var currentAlbumTab = "Celia"
    private var currentAlbumPage = 0
    private var fullScreenCgPath: String? = null

    /**
     * Also built at construction. Only entries whose normalizedPath ends in lowercase ".ogg" are
     * kept. The list is ordered by normalizedPath, so track positions stay stable between runs
     * over the same archive.
     */
    private val bgmTracks = vfs.listEntries("音楽\\")
        .filter { it.normalizedPath.endsWith(".ogg") }
        .sortedBy { it.normalizedPath }

    private var onVideoFinished: (() -> Unit)? = null


    private val debugHudButtons = arrayListOf<UiButton>()
    private val windowSystemButtons = arrayListOf<UiButton>()
    private val windowRadialButtons = arrayListOf<UiButton>()

    // Title page system
    private var titlePage = 0 // 0: normal, 1: extra
    private val titleNormalButtons = arrayListOf<UiButton>()
    private val titleExtraButtons = arrayListOf<UiButton>()
    /**
     * Any titlePage value other than 1 selects the normal buttons.
     */
    private fun activeTitleButtons(): List<UiButton> = if (titlePage == 1) titleExtraButtons else titleNormalButtons

    /**
     * The default arguments read the current back-buffer size at call time.
     */
    fun recreateViewport(width: Int = Gdx.graphics.width, height: Int = Gdx.graphics.height) {
        // Needs saveManager, camera, uiCamera and uiViewport to be initialised first, or a
        // lateinit access throws.
        val mode = saveManager.aspectRatioMode
        viewport = when (mode) {
            AspectRatioMode.ORIGINAL_4_3 -> FitViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.FILL_WIDE_PAN -> PanScanViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.EXTEND_WIDE -> ExtendViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
            AspectRatioMode.STRETCH_FULL -> StretchViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, camera)
        }
        // Passing true recentres the world camera on the virtual area. Any earlier camera offset
        // is lost here.
        viewport.update(width, height, true)
        // The UI camera always covers the fixed 1024x768 area, whatever the aspect mode. UI
        // coordinates therefore do not depend on the world viewport choice.
        uiCamera.setToOrtho(false, VIRTUAL_WIDTH, VIRTUAL_HEIGHT)
        uiCamera.position.set(VIRTUAL_WIDTH / 2f, VIRTUAL_HEIGHT / 2f, 0f)
        uiCamera.update()
        uiViewport.update(width, height, true)
        // Runs last because the update(..., true) call above has just recentred the camera.
        updateCameraPan()
    }

    fun setAspectRatioMode(newMode: AspectRatioMode) {
        val oldMode = saveManager.aspectRatioMode
        // This is stored before recreateViewport runs because recreateViewport reads
        // saveManager.aspectRatioMode to choose the viewport type.
        saveManager.aspectRatioMode = newMode
        saveManager.saveSystemData()
        // The pan is kept only when switching into FILL_WIDE_PAN from a different mode. Leaving
        // it, re-selecting it, or changing between other modes all reset the pan.
        if (oldMode == AspectRatioMode.FILL_WIDE_PAN || newMode != AspectRatioMode.FILL_WIDE_PAN) {
            resetPan()
        }
        recreateViewport(Gdx.graphics.width, Gdx.graphics.height)
    }

    /**
     * Converts screen pixels, with y measured from the top, into UI virtual coordinates. Omitting
     * out allocates a new Vector2 on every call. Passing a reused vector such as mouseUi avoids
     * that, and the same instance is returned.
     */
    fun unprojectUi(screenX: Float, screenY: Float, out: Vector2 = Vector2()): Vector2 = uiViewport.unproject(out.set(screenX, screenY))

}
