package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter
import lanlavia.save.AspectRatioMode
import lanlavia.save.SaveManager
import lanlavia.video.VideoPlayerPlatform

/**
 * Application adapter that holds the engine mode, input routing and camera pan state.
 */
class LanlaviaGdxGame : KtxApplicationAdapter {
    // Logic Core Objects
    private lateinit var saveManager: SaveManager
    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: Viewport

    // Pan drag tracking
    private var isDraggingPan = false
    /**
     * dragStart stays at the touch-down point to measure the drag threshold, while lastDrag moves
     * with every pan step to give per-event deltas.
     */
    private var lastDragScreenX = 0f
    private var lastDragScreenY = 0f
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var hasDragged = false
    private var mouseWorld = Vector2()
    private var mouseUi = Vector2()

    private lateinit var audioManager: QlieAudioManager
    private lateinit var videoPlayer: VideoPlayerPlatform

    private var mode: EngineMode = EngineMode.TITLE
    private var previousMode: EngineMode = EngineMode.TITLE
    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false
    private var dayEyeCatchActive = false
    private var dayEyeCatchTimer = 0f

    // Yes/No modal prompt state
    private var activeModalPrompt: String? = null
    private var activeModalEnglishTexPath: String? = null
    /**
     * Cleared together with activeModalPrompt whenever the prompt closes, so a non-null prompt
     * always means the modal is open.
     */
    private var activeModalOnConfirm: (() -> Unit)? = null

    // Game States and Timers
    private var isAutoMode = false
    private var isSkipMode = false
    private var hideMessageWindow = false
    private var autoTimerSec = 0f
    private var skipTimerSec = 0f
    private var showBacklog = false
    private var backlogScrollOffset = 0
    private lateinit var statusMessage: String
    private var saveScrollOffset = 0f
    private var onVideoFinished: (() -> Unit)? = null
    private var titlePage = 0

    /**
     * The mode picks the touch handler in touchDown and the key bindings in keyDown.
     */
    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO
    }

    // -----------------------------------------------------------------------
    // Input handlers
    // -----------------------------------------------------------------------
    private fun initInput() {
        val input = Gdx.input
        input.inputProcessor = object : InputAdapter() {
            override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)
                return false
            }

            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                dragStartX = screenX.toFloat()
                dragStartY = screenY.toFloat()
                lastDragScreenX = screenX.toFloat()
                lastDragScreenY = screenY.toFloat()
                hasDragged = false

                // Positions are refreshed here because a touch can arrive without a preceding
                // mouseMoved, as on touch screens.
                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)

                // 1. Modal prompt clicks
                if (activeModalPrompt != null) {
                    // Button boxes are in UI coordinates: Yes spans x 362..492 and No spans x
                    // 532..662, both y 308..378.
                    val yesRect = Rectangle(362f, 308f, 130f, 70f)
                    val noRect = Rectangle(532f, 308f, 130f, 70f)
                    if (yesRect.contains(mouseUi.x, mouseUi.y)) {
                        // The callback is read before the fields are cleared, so it may open a new
                        // prompt without that prompt being wiped straight after.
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
                    // While the modal is open it swallows every click, including clicks outside
                    // both buttons.
                    return true
                }

                // Check if clicking on Sidebuttons / UI overlay
                val overUi = isTouchOverUi(mouseUi.x, mouseUi.y)

                if (overUi) {
                    isDraggingPan = false

                    // Route UI interactions based on mode
                    val handled = when (mode) {
                        EngineMode.TITLE -> handleTitleTouch(mouseUi, button)
                        EngineMode.GAMEPLAY -> handleGameplayTouch(mouseUi, button)
                        EngineMode.SAVE_LOAD -> handleSaveLoadTouch(mouseUi, button)
                        EngineMode.CONFIG -> handleConfigTouch(mouseUi, button)
                        EngineMode.ALBUM_MUSIC -> handleAlbumTouch(mouseUi, button)
                        // A click over the UI during video stops playback and runs the finish
                        // callback, like the skip keys.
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
                // Scene taps act on release in touchUp, so a pan drag is never mistaken for a tap.
                return false
            }

            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                mouseWorld = viewport.unproject(Vector2(screenX.toFloat(), screenY.toFloat()))
                unprojectUi(screenX.toFloat(), screenY.toFloat(), mouseUi)

                // Squared distance against 36 avoids a square root. Moving 4,4 gives 32 and is
                // still a tap; moving 5,4 gives 41 and counts as a drag. Once set, hasDragged
                // stays true until the next touchDown.
                val dSq = (screenX - dragStartX) * (screenX - dragStartX) + (screenY - dragStartY) * (screenY - dragStartY)
                if (dSq > 36f) { // threshold 6 pixels on screen
                    hasDragged = true
                }

                if (isDraggingPan && hasDragged) {
                    // Converts screen pixels to camera units. With a 1280-wide camera in a
                    // 640-pixel window the ratio is 2, so a 10-pixel drag moves 20 units. The
                    // divisor is floored at 1 so a zero-sized window cannot divide by zero.
                    val ratioX = camera.viewportWidth / Gdx.graphics.width.toFloat().coerceAtLeast(1f)
                    val ratioY = camera.viewportHeight / Gdx.graphics.height.toFloat().coerceAtLeast(1f)
                    val changeX = (screenX - lastDragScreenX) * ratioX
                    val changeY = (screenY - lastDragScreenY) * ratioY

                    // X is subtracted so the scene follows the cursor. Y is added because screen Y
                    // grows downward while camera Y grows upward.
                    panOffsetX -= changeX
                    panOffsetY += changeY
                    // lastDrag only advances once panning starts, so the first pan step covers all
                    // movement since touch-down.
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
                // less than 6 pixels, whether or not panning was armed.
                if (!wasDragging && !hasDragged) {
                    if (mode == EngineMode.GAMEPLAY) {
                        return handleGameplaySceneTap(button)
                    }
                }
                return false
            }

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
                    // Other keys return false while a prompt is open, so the mode bindings below
                    // never run.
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
                    // During video, keys other than the skip keys are ignored.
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
                                // Forcing the timer to 16 satisfies the intro-finished check, so
                                // later presses reach the title bindings.
                                titleIntroSkipped = true
                                titleIntroTimerSec = 16f
                                return true
                            }
                        }
                    }

                    // Escape leaves the second title page
                    if (keycode == Input.Keys.ESCAPE && titlePage == 1) {
                        audioManager.playSe("misc\\Cancel01.WAV")
                        titlePage = 0
                        return true
                    }

                    // Arrow keys pan camera
                    if (keycode == Input.Keys.RIGHT) {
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
                        // Precedence is eye-catch skip, then closing the backlog, then showing the
                        // message window, and only then advancing the script.
                        Input.Keys.ENTER, Input.Keys.SPACE -> {
                            // The eye-catch is shortened only while more than 0.5 seconds remain,
                            // so its last half second always plays.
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
                        // Left and right always pan, even with the backlog open. Only up and down
                        // scroll the backlog.
                        Input.Keys.RIGHT -> {
                            panOffsetX += 40f
                            updateCameraPan()
                            true
                        }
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
                                // Up raises the backlog offset and down lowers it, never below 0.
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
                            // Toggling the backlog always restarts it at offset 0.
                            backlogScrollOffset = 0
                            true
                        }
                        Input.Keys.S, Input.Keys.CONTROL_LEFT, Input.Keys.CONTROL_RIGHT -> {
                            isSkipMode = !isSkipMode
                            // Toggling skip or auto restarts its timer from zero.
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

                // Escape in save/load, config or album returns to the mode recorded in
                // previousMode.
                if (keycode == Input.Keys.ESCAPE) {
                    mode = previousMode
                    return true
                }

                return false
            }

            override fun scrolled(amountX: Float, amountY: Float): Boolean {
                if (mode == EngineMode.SAVE_LOAD) {
                    // Each wheel notch moves 1.25, clamped to 0..18. For example, 17.5 plus one
                    // notch gives 18.75, which is clamped to 18.
                    saveScrollOffset = (saveScrollOffset + amountY * 1.25f).coerceIn(0f, 18f)
                    return true
                } else if (mode == EngineMode.GAMEPLAY) {
                    if (showBacklog) {
                        // A negative amountY, wheel up, moves further back in the backlog,
                        // matching the Up key.
                        if (amountY < 0) {
                            backlogScrollOffset++
                        } else if (amountY > 0) {
                            backlogScrollOffset = (backlogScrollOffset - 1).coerceAtLeast(0)
                        }
                        return true
                    } else if (amountY < 0) {
                        // Scrolling up reveals the backlog
                        showBacklog = true
                        // The first upward scroll only opens the backlog at offset 0. Scrolling
                        // starts with the next notch.
                        backlogScrollOffset = 0
                        return true
                    }
                }
                return false
            }
        }
    }
}
