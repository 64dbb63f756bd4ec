package lanlavia.gdx

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import java.util.Locale
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import lanlavia.image.AbmotionParser
import lanlavia.save.SaveManager
import lanlavia.script.ScenarioVm

class LanlaviaGdxGame : KtxApplicationAdapter {

    private lateinit var saveManager: SaveManager
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager
    private lateinit var vm: ScenarioVm
    private var ruleMaskTex: Texture? = null
    private var solidBlackTex: Texture? = null
    private var solidWhiteTex: Texture? = null

    private var transitionDurationSec = 0f
    private var transitionProgressSec = 0f
    private var isTransitionActive = false
    private var activeTransitionMode = 0
    private var activeTransitionFeather = 0f
    private var activeTransitionAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null  // トランジションのAbmpRuntimeNode
    private var activeTransitionLinkedTex: Texture? = null
    private var prevSpriteTextures = listOf<RenderedSprite>()
    private var prevOverlayTex: Texture? = null

    private var pendingSceneCapture = false
    private var lastAppliedTransitionSpec: ScenarioVm.TransitionSpec? = null

    // Trace-only counters (no functional effect).
    private var traceSyncCallCount = 0
    private var traceTransitionStartNanos = 0L
    private var traceTransitionFrames = 0

    // Visual tracked textures
    private var prevBackgroundTex: Texture? = null
    private var currentBackgroundTex: Texture? = null
    private var overlayBackgroundTex: Texture? = null
    private var currentFaceTex: Texture? = null
    private var currentFaceOffsetX = 0
    private var currentWeatherEffect: String? = null
    private var flashTimerSec = 0f
    private var bgFadeAlpha = 1f
    private var bgFadeSpeed = 1f
    private var solidBgColor: Color? = null
    private var eyeCatchBannerTex: Texture? = null
    private var eyeCatchTimer = 0f
    private var activeActionCharKey: String? = null
    private var activeActionName: String? = null
    private var actionTimerSec = 0f
    private var screenShakeTimerSec = 0f
    private var activeSpriteTextures = listOf<RenderedSprite>()
    private var isSkipMode = false
    private var statusMessage = "CHAPTER1 InitChapter"

    private fun syncStateWithVm(vmSnap: ScenarioVm.VmSnapshot) {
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
        if (incomingTransitionSpec != null) lastAppliedTransitionSpec = incomingTransitionSpec
        // A transition arms only for a spec different from the last one seen, and only when none
        // is running or the running one has reached its duration. A new spec that arrives
        // mid-transition is still recorded as last applied on the line above, so it is dropped
        // rather than queued.
        if (incomingTransitionSpec != null && isNewTransitionSpec && (!isTransitionActive || transitionProgressSec >= transitionDurationSec)) {
            val dur = incomingTransitionSpec.durationSec
            // The fade speed is the inverse of the duration, clamped to 0.4..8. For example, 0.5 s
            // gives 2 and 5 s gives 0.4. A zero duration divides to Infinity and clamps to 8.
            bgFadeSpeed = (1f / dur).coerceIn(0.4f, 8f)
            transitionDurationSec = dur
            transitionProgressSec = 0f
            isTransitionActive = true
            pendingSceneCapture = true
            traceTransitionStartNanos = EngineTrace.nowNanos()
            traceTransitionFrames = 0

            activeTransitionMode = incomingTransitionSpec.mode

            // Maps the spec's feather onto a softness of at least 0.02. Feather 0 gives 0.02 and
            // feather 4 gives 0.12.
            activeTransitionFeather = 0.02f + incomingTransitionSpec.feather * 0.025f

            // ABMP トランジション: effectName が ".b" で終わる、または "wfade" / "motion" で始まる場合にロード
            // 試すパスは2種類:
            //   - effectName そのまま
            //   - フェードフォルダ + 拡張子 ".b"
            val tAbmp0 = EngineTrace.nowNanos()
            // The ABMP is tried only for names ending in ".b" or starting with "wfade"/"motion".
            // The name is tried as given first, then under フェード with ".b" appended. The result is
            // null when neither loads.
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

            activeTransitionLinkedTex = resolveUnreferencedStrip(activeTransitionAbmp)

            // Procedural effects (modes 2 and 4, crossfade/fade/cut/colorfade/モザイク) get no mask.
            val tMask0 = EngineTrace.nowNanos()
            // The mask is loaded only for a non-empty name outside modes 2 and 4 and outside the
            // listed procedural names. Otherwise it is null, which also clears any mask left from
            // the previous transition.
            val maskTex = run {
                val eff = incomingTransitionSpec.effectName.takeIf { it.isNotEmpty() }
                if (eff != null && activeTransitionMode != 2 && activeTransitionMode != 4 &&
                    !eff.equals("crossfade", true) && !eff.equals("fade", true) &&
                    !eff.equals("cut", true) && !eff.equals("colorfade", true) && !eff.equals("モザイク", true)) {
                    textureLoader.loadTransitionMaskTexture(eff)
                } else null
            }
            ruleMaskTex = maskTex
            val maskMs = EngineTrace.msSince(tMask0)
            if (EngineTrace.enabled) {
                EngineTrace.log("RENDER loads eff=\"${incomingTransitionSpec.effectName}\" " +
                    "abmp=${abmpMs}ms(hit=${activeTransitionAbmp != null}) mask=${maskMs}ms(hit=${ruleMaskTex != null})"
                )
                val node = activeTransitionAbmp
                val doc = node?.document
                if (node != null && doc != null && EngineTrace.enabled) {
                    val track = doc.defaultTrack()
                    // Samples the track at its midpoint, floored at 1 ms, so a zero-length
                    // document still gives a second sample distinct from time 0.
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
                // Strips a leading wfade01/02/03 and maps ロング to "long". For example,
                // "wfade02ロングA" becomes "longA", which names the PNG banner.
                val eye_character = incomingTransitionSpec.effectName
                    .removePrefix("wfade02")
                    .removePrefix("wfade03")
                    .removePrefix("wfade01")
                    .replace("ロング", "long")
                val eyecatchPath = "スクリプト\\eyecatch\\01\\image\\$eye_character.png"
                val wfadeFilePath = "フェード\\${incomingTransitionSpec.effectName}.b"

                // ABMP が読めた場合はバナーを使わない。読めなければ PNG、なければ ABMP の最大レイヤー。
                eyeCatchBannerTex =
                    if (activeTransitionAbmp != null) null
                    else textureLoader.loadTexture(eyecatchPath)
                        ?: textureLoader.loadLargestAbmpLayerTexture(wfadeFilePath)
                // The banner stays for 1.5..3 s whatever the transition length. For example, a 0.5
                // s transition still shows it for 1.5 s.
                eyeCatchTimer = dur.coerceIn(1.5f, 3.0f)
                audioManager.playSe("音楽\\ec1.ogg")
            }
        }

        // Snapshot the outgoing sprites and overlay when a new transition spec arrives.
        if (isNewTransitionSpec) {
            // This runs for every new spec, including one not armed above. It keeps the outgoing
            // sprites and overlay for drawing under the incoming scene.
            prevSpriteTextures = activeSpriteTextures
            prevOverlayTex = overlayBackgroundTex
            if (EngineTrace.enabled) {
                EngineTrace.log("RENDER spriteSnapshot prev=[${prevSpriteTextures.joinToString(",") { it.charKey }}] incoming=[${vmSnap.activeSprites.keys.joinToString(",")}]")
            }
        }

        val tBg0 = EngineTrace.nowNanos()
        // Locale.ROOT keeps symbol matching independent of the device locale.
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
                val newTex = vmSnap.backgroundVfsPath?.let { path ->
                    saveManager.markCgViewed(path)
                    textureLoader.loadTexture(path)
                }
                // Reloading the same texture does not restart the fade. A failed load leaves the
                // current background, even though the CG was already marked viewed.
                if (newTex != null && newTex != currentBackgroundTex) {
                    prevBackgroundTex = outgoingBg
                    currentBackgroundTex = newTex
                    bgFadeAlpha = 0f
                    solidBgColor = null
                }
            }
        }
        currentWeatherEffect = vmSnap.weatherEffect
        if (vmSnap.flashTriggered) {
            flashTimerSec = 0.32f
        }
        // Rebuilt on every sync, so a null path clears the overlay. ".b" paths are composited from
        // the ABMP.
        overlayBackgroundTex = vmSnap.overlayBgVfsPath?.let { path ->
            if (path.endsWith(".b", ignoreCase = true)) textureLoader.loadCompositedAbmpTexture(path)
            else textureLoader.loadTexture(path)
        }
        val bgMs = EngineTrace.msSince(tBg0)

        val tSprites0 = EngineTrace.nowNanos()
        // Sprites whose texture fails to load are dropped without notice.
        activeSpriteTextures = vmSnap.activeSprites.values.mapNotNull { slot ->
            textureLoader.loadTexture(slot.vfsPath)?.let { tex ->
                RenderedSprite(slot.charKey, tex, slot.centerX)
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

        // The action timer restarts only when a new action is triggered. Otherwise a running
        // action keeps counting down.
        if (vmSnap.triggeredActionCharKey != null) {
            activeActionCharKey = vmSnap.triggeredActionCharKey
            activeActionName = vmSnap.triggeredActionName
            actionTimerSec = 0.45f
        }

        // A zero duration leaves any running shake untouched rather than cancelling it.
        if (vmSnap.screenShakeDurationSec > 0f) {
            screenShakeTimerSec = vmSnap.screenShakeDurationSec
        }

        // Audio sync
        val tAudio0 = EngineTrace.nowNanos()
        if (vmSnap.currentBgmVfsPath != null) {
            saveManager.markBgmPlayed(vmSnap.currentBgmVfsPath)
        }
        // Called on every sync, including with a null path.
        audioManager.playBgm(vmSnap.currentBgmVfsPath)
        // A stop request takes precedence over a sound effect triggered in the same snapshot.
        if (vmSnap.stopSeRequested) {
            audioManager.stopSe()
        } else if (vmSnap.triggeredSeVfsPath != null) {
            audioManager.playSe(vmSnap.triggeredSeVfsPath, isLoop = vmSnap.triggeredSeLoop)
        }
        val speaker = vmSnap.currentSpeaker
        val isMutedSpeaker = isSpeakerVoiceMuted(speaker)
        // In skip mode, or for a muted speaker, the voice is stopped instead of played.
        if (isMutedSpeaker || isSkipMode) {
            audioManager.stopVoice()
        } else {
            audioManager.playVoice(vmSnap.currentVoiceVfsPath)
        }
        val audioMs = EngineTrace.msSince(tAudio0)

        val dateDisplay = vmSnap.inGameDate
        val scriptDisplay = vmSnap.scriptPath.substringAfterLast('\\')
        // Shows the file name after the last backslash and the pointer over the node count. For
        // example: "[date] a.txt (12/340) | BGM: off".
        statusMessage = "[$dateDisplay] $scriptDisplay (${vmSnap.instructionPointer}/${vm.currentScript.nodes.size}) | BGM: ${audioManager.activeBgmName() ?: "off"}"

        if (EngineTrace.enabled) {
            EngineTrace.log("RENDER loads3 audio=${audioMs}ms(bgm=${vmSnap.currentBgmVfsPath} voice=${vmSnap.currentVoiceVfsPath}) syncStateWithVm TOTAL=${EngineTrace.msSince(tSync0)}ms")
        }
    }

}
