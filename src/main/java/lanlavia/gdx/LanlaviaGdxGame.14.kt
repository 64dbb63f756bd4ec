package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import kotlin.math.cos
import kotlin.math.sin
import ktx.app.KtxApplicationAdapter
import ktx.graphics.use
import lanlavia.EngineTrace
import lanlavia.save.SaveManager
import lanlavia.script.ScenarioVm

/**
 * libGDX application for the scenario player; the gameplay scene is laid out on a fixed 1024x768
 * canvas.
 */
class LanlaviaGdxGame : KtxApplicationAdapter
{
    companion object {
        /**
         * Values compared against activeTransitionMode to choose the background transition path.
         */
        const val STAGE_TRANSITION_WHITEOUT = 2
        const val STAGE_TRANSITION_MOSAIC = 4
    }

    private lateinit var saveManager: SaveManager
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    private var mouseUi: Vector2 = Vector2()

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager
    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont

    private lateinit var vm: ScenarioVm

    private var uiAnimTimeSec: Float = 0f

    private var transitionShader: ShaderProgram? = null
    private var mosaicShader: ShaderProgram? = null
    private var ruleMaskTex: Texture? = null
    private var solidBlackTex: Texture? = null
    private var solidWhiteTex: Texture? = null
    private var transitionDurationSec: Float = 0.0f
    private var transitionProgressSec: Float = 0.0f
    private var isTransitionActive: Boolean = false
    private var activeTransitionMode: Int = 0
    // Passed to the rule-mask shader as u_feather, the softness of the wipe edge.
    private var activeTransitionFeather: Float = 0.14f
    private var activeTransitionAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var activeTransitionLinkedTex: Texture? = null

    private var prevSpriteTextures: List<RenderedSprite> = emptyList()
    private var prevOverlayTex: Texture? = null
    private var pendingSceneCapture: Boolean = false

    private var traceTransitionStartNanos = 0L
    private var traceTransitionFrames = 0

    private var prevSceneFbo: FrameBuffer? = null

    private var prevBackgroundTex: Texture? = null
    private var currentBackgroundTex: Texture? = null
    private var overlayBackgroundTex: Texture? = null //overlay drawn together with the active sprite layer
    private var currentFaceTex: Texture? = null
    private var currentFaceOffsetX: Int = 0
    private var flashTimerSec: Float = 0.0f
    private var bgFadeAlpha: Float = 0.0f //0f=old scene only, 1f=new bg fully visible
    private var bgFadeSpeed: Float = 0.0f //alpha per second
    private var solidBgColor: Color? = null //full-screen solid color BG, drawn when there is no bg texture; null = none
    private var showDebugHud: Boolean = false

    private var eyeCatchTimer: Float = 0.0f
    private var dayEyeCatchActive: Boolean = false
    private var dayEyeCatchTimer: Float = 0.0f

    private var actionTimerSec: Float = 0.0f
    private var screenShakeTimerSec: Float = 0.0f
    private var activeSpriteTextures: List<RenderedSprite> = emptyList()

    private var isAutoMode: Boolean = false
    private var isSkipMode: Boolean = false
    private var hideMessageWindow: Boolean = false
    private var autoTimerSec: Float = 0f
    private var skipTimerSec: Float = 0f
    private var showBacklog: Boolean = false

    //Message-window ABMP buttons.
    private val windowSystemButtons = arrayListOf<UiButton>()
    private val windowRadialButtons = arrayListOf<UiButton>()

    // Per-frame gameplay render in a fixed order: timers, one-shot scene capture, auto/skip
    // advance, background, banner, sprites and weather, flash, then UI-camera message window,
    // backlog or choices.
    private fun renderGameplayScreen(dt: Float) {
        // Alpha rises by bgFadeSpeed per second and clamps at 1; e.g. speed 2 at dt 0.016 adds
        // 0.032 per frame, full in about 0.5s. A speed of 0 leaves the fade stuck.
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

        // Offsets up to 8px horizontally and 6px vertically at different frequencies, so the shake
        // is not a straight line; both drop to 0 once the timer runs out.
        val shakeX = if (screenShakeTimerSec > 0f) sin(screenShakeTimerSec * 65f) * 8f else 0f
        val shakeY = if (screenShakeTimerSec > 0f) cos(screenShakeTimerSec * 50f) * 6f else 0f

        // Flag is cleared first so the previous scene is rendered into prevSceneFbo exactly once,
        // unshaken; with no previous background the buffer is cleared to black before the old
        // sprites go on.
        if (pendingSceneCapture) {
            pendingSceneCapture = false
            prevSceneFbo?.let { fbo ->
                fbo.begin()
                batch.use {
                    val pBg = prevBackgroundTex
                    if (pBg != null) {
                        batch.setColor(1f, 1f, 1f, 1f)
                        batch.draw(pBg, 0f, 0f, 1024f, 768f)
                    } else {
                        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
                        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
                    }
                    drawSpriteLayer(prevSpriteTextures, prevOverlayTex, 1f, 0f, 0f)
                }
                fbo.end()
            }
        }

        // Auto and skip advance only with the backlog closed, no pending choices and the script
        // not finished.
        if (!showBacklog) {
            val pendingChoices = vm.pendingChoices()
            if (pendingChoices.isEmpty() && !vm.isFinished) {
                if (isSkipMode) {
                    // Skip stops at the first unread line unless skipAllUnread is set.
                    val shouldContinue = saveManager.skipAllUnread || saveManager.isLineRead(vm.currentScript.path, vm.currentLineNumber)
                    if (shouldContinue) {
                        skipTimerSec += dt
                        // At most one step every 0.05s, i.e. up to 20 lines per second, and never
                        // more than one per frame.
                        if (skipTimerSec >= 0.05f) {
                            skipTimerSec = 0f
                            advanceStep()
                        }
                    } else {
                        isSkipMode = false
                    }
                } else if (isAutoMode) {
                    // Auto mode waits for the voice to end, then for autoSpeedSec more.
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
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.color = color
                shapes.rect(0f, 0f, 1024f, 768f)
                shapes.end()
            }
        }

        // With no previous background the old side is the new one, so a transition blends the new
        // background with itself.
        val curBg = currentBackgroundTex ?: solidBlackTex
        val prBg = prevBackgroundTex ?: curBg
        val maskTex = ruleMaskTex
        val tShader = transitionShader
        val mShader = mosaicShader
        val eyeCatchAbmp = activeTransitionAbmp
        // Advances every frame, even with no transition active. A zero duration with positive
        // elapsed time divides to infinity, which clamps to 1 and ends the transition on its first
        // frame.
        transitionProgressSec += dt
        val tProg = (transitionProgressSec / transitionDurationSec).coerceIn(0f, 1f)
        if (EngineTrace.enabled && isTransitionActive) {
            traceTransitionFrames++
            if (tProg >= 1f) {
                EngineTrace.log("RENDER transition END dur=${transitionDurationSec}s actualActiveMs=${EngineTrace.msSince(traceTransitionStartNanos)} frames=$traceTransitionFrames")
                traceTransitionFrames = 0
            }
        }
        // Progress 1 ends the transition and drops any capture still pending.
        if (tProg >= 1f) { isTransitionActive = false; pendingSceneCapture = false }

        // Order matters: mosaic is checked first, any other mode with a mask and shader takes the
        // rule wipe, whiteout runs only without one, and everything else uses the plain alpha
        // fade.
        if (isTransitionActive && activeTransitionMode == STAGE_TRANSITION_MOSAIC && curBg != null && prBg != null && mShader != null) {
            //Pixelate bg old->new; the shader runs through the same batch that draws the BG.
            batch.setShader(mShader)
            batch.use {
                // Higher units are bound first and unit 0 is left active, because the batch binds
                // the texture it draws to the active unit; leaving unit 1 active would replace
                // prBg.
                prBg.bind(1)
                curBg.bind(0)
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
                mShader.setUniformi("u_texture", 0)
                mShader.setUniformi("u_prevTexture", 1)
                mShader.setUniformf("u_progress", tProg)
                mShader.setUniformf("u_resolution", 1024f, 768f)
                batch.draw(curBg, shakeX, shakeY, 1024f, 768f)
            }
            batch.setShader(null)
        } else if (isTransitionActive && maskTex != null && prBg != null && curBg != null && tShader != null) {
            //Rule-mask shader wipe from the old bg to the new one.
            batch.setShader(tShader)
            batch.use {
                // Mask on unit 2, old background on 1, new on 0, matching the sampler uniforms
                // below.
                maskTex.bind(2)
                prBg.bind(1)
                curBg.bind(0)
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
                tShader.setUniformi("u_texture", 0)
                tShader.setUniformi("u_prevTexture", 1)
                tShader.setUniformi("u_maskTexture", 2)
                tShader.setUniformf("u_progress", tProg)
                tShader.setUniformf("u_feather", activeTransitionFeather)
                batch.draw(curBg, shakeX, shakeY, 1024f, 768f)
            }
            batch.setShader(null)
        } else if (isTransitionActive && activeTransitionMode == STAGE_TRANSITION_WHITEOUT && curBg != null && prBg != null) {
            // The midpoint is white when a solid background colour has red above 0.5, otherwise
            // black.
            val mid2 = if (solidBgColor != null) (if (solidBgColor!!.r > 0.5f) solidWhiteTex else solidBlackTex) else solidBlackTex
            batch.use {
                // First half fades the old background out over the midpoint colour, second half
                // fades the new one in; e.g. progress 0.25 shows prBg at alpha 0.5, progress 0.75
                // shows curBg at 0.5.
                if (tProg < 0.5f) {
                    val v = (1f - tProg * 2f).coerceIn(0f, 1f)
                    if (mid2 != null) { batch.setColor(1f, 1f, 1f, 1f); batch.draw(mid2, shakeX, shakeY, 1024f, 768f) }
                    batch.setColor(1f, 1f, 1f, v)
                    batch.draw(prBg, shakeX, shakeY, 1024f, 768f)
                } else {
                    val v = ((tProg - 0.5f) * 2f).coerceIn(0f, 1f)
                    if (mid2 != null) { batch.setColor(1f, 1f, 1f, 1f); batch.draw(mid2, shakeX, shakeY, 1024f, 768f) }
                    batch.setColor(1f, 1f, 1f, v)
                    batch.draw(curBg, shakeX, shakeY, 1024f, 768f)
                }
                batch.setColor(1f, 1f, 1f, 1f)
            }
        } else {
            batch.use {
                if (curBg != null) {
                    // The old background stays opaque underneath only while the new one is still
                    // fading in.
                    if (prBg != null && bgFadeAlpha < 1f) {
                        batch.setColor(1f, 1f, 1f, 1f)
                        batch.draw(prBg, shakeX, shakeY, 1024f, 768f)
                    }
                    batch.setColor(1f, 1f, 1f, bgFadeAlpha)
                    batch.draw(curBg, shakeX, shakeY, 1024f, 768f)
                    batch.setColor(1f, 1f, 1f, 1f)
                }
            }
        }

        if (isTransitionActive && eyeCatchAbmp != null) {
            batch.use {
                // A banner without a document duration is treated as 1000ms; progress maps onto
                // that span, e.g. 0.4 of 2500ms gives 1000ms.
                val dur = eyeCatchAbmp.document?.durationMs?.toFloat() ?: 1000f
                drawAbmpNode(
                    node = eyeCatchAbmp,
                    timeMs = (tProg * dur).coerceIn(0f, dur),
                    shouldDraw = { event ->
                        eyeCatchAbmp.slots.getOrNull(event.imageIndex)?.layer?.name?.endsWith("scroll", ignoreCase = true) == true
                    },
                    resolveTexture = { event ->
                        if (isScreenPlaceholderImage(eyeCatchAbmp, event.imageIndex)) {
                            // Placeholder images show the captured previous scene; null leaves the
                            // texture choice to drawAbmpNode.
                            prevSceneFbo?.colorBufferTexture
                        } else {
                            null
                        }
                    },
                    preferGdxCoords = true,
                    eyeCatchBg = activeTransitionLinkedTex,
                )
            }
        }

        //While a transition banner animation plays it covers the scene, so the sprite layers are skipped.
        val bannerOwnsScreen = isTransitionActive && eyeCatchAbmp != null
        batch.use {
            if (!bannerOwnsScreen) {
                // Old sprites fade from 1 to 0 while new ones fade from 0 to 1; outside a
                // transition old sprites get alpha 0 and new ones 1.
                val oldA = if (isTransitionActive) (1f - tProg).coerceIn(0f, 1f) else 0f
                val newA = if (isTransitionActive) tProg.coerceIn(0f, 1f) else 1f
                drawSpriteLayer(prevSpriteTextures, prevOverlayTex, oldA, shakeX, shakeY)
                drawSpriteLayer(activeSpriteTextures, overlayBackgroundTex, newA, shakeX, shakeY)
            }
            //Weather overlay, drawn in the same batch as the sprite layers above.
            updateAndDrawWeatherParticles(dt, forceSakura = false)
        }

        //Self-ending white flash decay.
        if (flashTimerSec > 0f) {
            Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            // Alpha is the timer over 0.32s, capped at 0.85; e.g. 0.16s left gives 0.5.
            shapes.setColor(1f, 1f, 1f, (flashTimerSec / 0.32f).coerceIn(0f, 0.85f))
            shapes.rect(0f, 0f, 1024f, 768f)
            shapes.end()
            Gdx.gl.glDisable(GL20.GL_BLEND)
        }

        // Everything from here is drawn in UI coordinates rather than the scene projection.
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        if (showDebugHud) {
            renderDebugSceneBar()
        }

        // With the window hidden only the eye-catch overlays draw; returning skips the window,
        // buttons and choices.
        if (hideMessageWindow && !showBacklog) {
            batch.use {
                renderEyeCatchOverlays()
            }
            return
        }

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
        // Each slice is looked up by layer name first and by position if that name is missing.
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
                /* width = */ 1024f,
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
                // Portrait x shifts by 0.45 of the face offset; e.g. offset 100 gives x = 3.
                val faceWindowX = -42f + currentFaceOffsetX * 0.45f
                batch.draw(
                    /* texture = */ faceTex,
                    /* x = */ faceWindowX,
                    /* y = */ 0f,
                    /* width = */ 312f,
                    /* height = */ 254f
                )
            }

            // Text starts right of the portrait when one is shown: width 663 with a face, 747
            // without.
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

            for (btn in windowSystemButtons) {
                val hovered = btn.bounds.contains(mouseUi.x, mouseUi.y)
                // Buttons without an ABMP path are not drawn.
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
                    elapsedSeconds = uiAnimTimeSec,
                    fps = 24f,
                    isHovered = hovered
                )
                // A missing hover label falls back to the normal one.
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

            val choices = vm.pendingChoices()
            if (choices.isNotEmpty()) {
                //Horizontally centred choice list, one band per choice going down from startY.
                val selectBackTex = textureLoader.loadAbmpLayerTexture("ライブラリ\\avgシステム\\select\\selectback.b", 0)
                val boxW = 660f
                val boxH = 42f
                val startX = (1024f - boxW) / 2f
                val startY = 480f
                for ((i, choice) in choices.withIndex()) {
                    // Each choice sits 60px below the previous: y 480, 420, 360, all starting at x
                    // 182.
                    val by = startY - i * (boxH + 18f)
                    // Hover uses inclusive ranges; the 18px gap keeps two choices from being
                    // hovered at once.
                    val hovered = (mouseUi.x in startX..(startX + boxW)) && (mouseUi.y in by..(by + boxH))
                    if (selectBackTex != null) batch.draw(
                        /* texture = */ selectBackTex,
                        /* x = */ 0f,
                        /* y = */ by - 4f,
                        /* width = */ 1024f,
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

}
