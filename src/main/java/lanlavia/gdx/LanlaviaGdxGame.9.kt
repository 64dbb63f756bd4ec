package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import lanlavia.save.SaveManager
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioVm

class LanlaviaGdxGame : KtxApplicationAdapter {

    // Engine Managers
    private lateinit var vm: ScenarioVm
    private lateinit var campaign: CampaignConductor
    private lateinit var audioManager: QlieAudioManager
    private lateinit var saveManager: SaveManager

    // Determines exactly what sub-system screen is mapped to the canvas
    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO
    }
    private var mode: EngineMode = EngineMode.TITLE

    // Touch/Interaction States
    // Timer for the title-screen intro sequence; a touch during the intro skips to its end.
    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false
    // Debug HUD toggle: its buttons take touches over the gameplay screen while shown.
    private var showDebugHud = false

    // True while displaying a day eye-catch at the start of a new in-game day.
    // A click shortens the remaining display time.
    private var dayEyeCatchActive = false
    private var dayEyeCatchTimer = 0f

    // True while skip mode is active. Cleared on a manual click.
    private var isSkipMode = false

    // True when the user toggled message-window hidden mode. Click to restore.
    private var hideMessageWindow = false

    // True when backlog viewer is open.
    private var showBacklog = false

    private fun handleTitleTouch(ui: Vector2, button: Int = Input.Buttons.LEFT): Boolean {
        // The first touch during the intro only skips it: the timer jumps to 16 seconds (the
        // intro's end) and the flag keeps later touches from being treated as skips again.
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
        // While choices are pending, a click that misses every choice is consumed as unhandled, so
        // it never reaches the left-click advance below.
        if (pendingChoices.isNotEmpty()) {
            val choiceIndex = findClickedChoice(ui.x, ui.y, pendingChoices.size)
            if (choiceIndex >= 0) {
                audioManager.playSe("misc\\Click01.wav")
                val snap = vm.selectChoice(choiceIndex) { chosenLabel ->
                    campaign.applyChoiceLabelEffect(chosenLabel)
                }
                if (snap.triggeredRouteJumpLabel != null) {
                    // An unresolved jump label falls back to the stage after the current script
                    // rather than stopping.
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
                // Right-click toggles the message window; while hidden, any click restores it
                // through the check above.
                hideMessageWindow = !hideMessageWindow
                true
            }

            else -> false
        }
    }

    // Moves to the given campaign stage; a null stage ends the route and returns to the title.
    private fun transitionToCampaignStage(stage: CampaignConductor.CampaignStage?) {
        EngineTrace.log("RENDER transitionToCampaignStage stage=$stage wasGameplay=${mode == EngineMode.GAMEPLAY} pendingSpec=${EngineTrace.id(vm.lastTransitionSpec)}")
        val wasGameplay = mode == EngineMode.GAMEPLAY
        when (stage) {
            null -> {
                // Marking the route cleared needs the VM's route name, so it is skipped when the
                // VM was never set up.
                if (::vm.isInitialized) {
                    saveManager.markRouteCleared(vm.routeName)
                }
                enterTitleScreen()
            }

            is CampaignConductor.CampaignStage.ScenarioFile ->
                enterGameplayWithScript(stage.vfsPath, wasGameplay)

            is CampaignConductor.CampaignStage.MoviePlayback -> {
                // The follow-up stage is resolved before playback. The callback only continues
                // into a scenario file; any other stage kind returns to the title.
                val afterMovie = campaign.nextStageAfter(stage.movieFileName)
                playVideo(stage.movieFileName) {
                    if (afterMovie is CampaignConductor.CampaignStage.ScenarioFile) {
                        enterGameplayWithScript(afterMovie.vfsPath, false)
                    } else {
                        enterTitleScreen()
                    }
                }
            }

            is CampaignConductor.CampaignStage.HeroineRouteEntry -> {
                // An unknown heroine key or an empty route yields null, which the recursive call
                // treats as the end of the route.
                val firstHeroineStage = campaign.heroineRoutes[stage.heroineKey]?.firstOrNull()
                transitionToCampaignStage(firstHeroineStage)
            }
        }
    }


    private fun advanceStep() {
        // A finished script moves straight to the next campaign stage without stepping the VM
        // again.
        if (vm.isFinished()) {
            transitionToCampaignStage(campaign.nextStageAfter(vm.currentScript.path))
            return
        }
        // Captured before stepping so a date change made by this step can trigger the eye-catch.
        val dateBeforeStep = vm.inGameDate
        val snap = vm.stepToNextStop()

        // Day eye-catch: fire if VM surfaced one or if the in-game date changed with this step.
        if (snap.triggeredDayEyeCatch != null || snap.inGameDate != dateBeforeStep) {
            // A surfaced eye-catch wins; otherwise the new date is shown.
            triggerDayEyeCatch(snap.triggeredDayEyeCatch ?: snap.inGameDate)
        }

        // Route jumps take priority over movies and the end-of-script check. The eye-catch above
        // has already been started.
        if (snap.triggeredRouteJumpLabel != null) {
            val target = campaign.resolveRouteJumpLabel(snap.triggeredRouteJumpLabel)
                ?: campaign.nextStageAfter(vm.currentScript.path)
            transitionToCampaignStage(target)
            return
        }

        // The VM hit a movie trigger: play it, then return to gameplay and keep stepping.
        if (snap.triggeredMovieFile != null) {
            playVideo(snap.triggeredMovieFile) {
                // Gameplay mode is restored before stepping so the next stop renders on the
                // gameplay screen.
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
     * still needs handling.
     */
    private fun isFinishedAndEmpty(snap: ScenarioVm.VmSnapshot): Boolean =
        vm.isFinished() &&
            snap.pendingChoices.isEmpty() &&
            snap.triggeredMovieFile == null &&
            snap.triggeredRouteJumpLabel == null

    // Debug HUD buttons
    private val debugHudButtons = ArrayList<UiButton>()

    // Window system buttons (bottom of message window)
    private val windowSystemButtons = ArrayList<UiButton>()

    // Radial menu buttons
    private val windowRadialButtons = ArrayList<UiButton>()

    // Logical title page; a right-click on page 1 returns to page 0.
    private var titlePage = 0

    /**
     * Clickable region used by the title, debug HUD and message-window button lists; hit-testing
     * uses bounds in UI coordinates.
     */
    private data class UiButton(
        val bounds: Rectangle,
        val label: String,
        val fillColorVal: Float,
        val onClick: () -> Unit,
    )

}
