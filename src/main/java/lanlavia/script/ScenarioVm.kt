/*
 * Interprets a parsed scenario script one node at a time and keeps the visible scene state that a
 * renderer reads: background and overlay slots, weather, sprites, speaker face, music, dialogue,
 * date and route. A caller drives it with stepToNextStop. That call runs commands and engine calls
 * until it reaches a dialogue line, pending choices, a movie or a route jump, then returns an
 * immutable VmSnapshot; selectChoice resumes after a choice. Per-step events such as sound
 * triggers, flashes, shakes and transitions live in last* fields, which are cleared at the start
 * of each step and when a new script begins, so each snapshot reports only what happened since the
 * previous stop. An optional resolver and branch evaluator map script symbols to file paths and
 * decide branch targets; without them the VM falls back to raw symbols or built paths.
 */
package lanlavia.script

import lanlavia.EngineTrace
import lanlavia.config.AvgSystemSettings
import java.util.Locale

/**
 * The AVG narrative virtual machine executes [ScenarioNode] definitions sequentially,
 * pausing at interactive nodes (dialogues or choices) and triggering context actions as it executes.
 */
class ScenarioVm(
    var currentScript: ScenarioScript,
    private val aliasResolver: AssetAliasResolver? = null,
    private val avgSettings: AvgSystemSettings = AvgSystemSettings(),
    private val branchEvaluator: ((label: String) -> CampaignConductor.BranchOutcome?)? = null,
) {
    /**
     * Index of the next node to execute; it equals nodes.size once the script is finished, which
     * is also how external route jumps stop the script.
     */
    var instructionPointer: Int = 0
        private set

    /**
     * Source line of the node most recently fetched, set before the node runs so traces and
     * snapshots name the line that caused them.
     */
    var currentLineNumber: Int = 1
        private set

    /**
     * Kept until a date command or an EyeCatchDay call replaces it; loadSnapshot sets it from the
     * saved value.
     */
    var inGameDate: String = "04/16"
        private set

    /**
     * Updated only by saveroute with a non-blank argument, or by loadSnapshot.
     */
    var routeName: String = "通常"
        private set

    /**
     * Symbol of the base background; bg_bk stands for the cleared state, in which
     * backgroundVfsPath is null.
     */
    var backgroundSymbol: String? = null
        private set

    /**
     * Resolved path of the base background, or the raw symbol itself when the resolver has no
     * match.
     */
    var backgroundVfsPath: String? = null
        private set

    // Base background set outside an abg/mbg or sp group; restored when the group's background is cleared.
    private var savedGroupBgSymbol: String? = null
    private var savedGroupBgVfsPath: String? = null
    /**
     * True while slot 0 shows a background set by abg or mbg, so that clearing it can return to
     * the saved base.
     */
    private var isAbg0Active = false

    // Whether an sp/group block is currently open
    private var inSpGroup = false

    // Locate code of the current scene background, passed on to sprite resolution
    private var sceneBgLocate: String = "d"

    // Overlay layers above the base background; the highest slot index is shown
    private val overlaySlots = mutableMapOf<Int, String>()  // BG slot index -> resolved VFS path

    // Active weather effect (sakura/rain) per slot
    private val weatherSlots = mutableMapOf<Int, String>()

    /**
     * Keyed by the resolved character key, so repeated chara commands for one character replace
     * its slot rather than add another.
     */
    private val spriteSlots = mutableMapOf<String, SpriteSlotState>() // charKey -> sprite slot state

    /**
     * Parameter state returned by the resolver, fed back into the next resolveSprite call for that
     * character; it is kept when a sprite is hidden, so later commands continue from it.
     */
    private val charaParamStates = mutableMapOf<String, AssetAliasResolver.CharaParamState>() // charKey -> param state updates

    // Last face shown per character, used for the speaker's face when its sprite is not on screen
    private val lastCharFacePath = mutableMapOf<String, Pair<String, Int>>() // charKey -> (faceVfsPath, offsetX)

    // Face image shown for the current speaker
    var currentFaceVfsPath: String? = null
        private set
    /**
     * Horizontal offset paired with currentFaceVfsPath, taken from the same sprite slot or face
     * cache entry.
     */
    var currentFaceOffsetX: Int = 0
        private set

    var currentBgm: String? = null
        private set

    var currentBgmVfsPath: String? = null
        private set

    /**
     * Sound effect started during the current step; reset to null at the start of each step.
     */
    var lastTriggeredSeVfsPath: String? = null
        private set

    var lastTriggeredSeLoop: Boolean = false
        private set

    /**
     * True when this step asked to stop sound effects, set by a music clear or by an se command
     * without a usable name.
     */
    var lastStopSeRequested: Boolean = false
        private set

    /**
     * A non-null value ends the current step, so the caller can play the movie before advancing.
     */
    var lastTriggeredMovieFile: String? = null
        private set

    /**
     * Label in another script; it is set together with moving the pointer past the end, so the
     * caller knows to switch scripts.
     */
    var lastTriggeredRouteJumpLabel: String? = null
        private set

    /**
     * Date of a day eye-catch fired this step; the same value is also written to inGameDate.
     */
    var lastTriggeredDayEyeCatch: String? = null
        private set

    var lastTriggeredActionCharKey: String? = null
        private set

    var lastTriggeredActionName: String? = null
        private set

    /**
     * Zero means no shake during this step.
     */
    var lastScreenShakeDurationSec: Float = 0f
        private set

    var lastFlashTriggered: Boolean = false
        private set

    /** Transition requested during the last step, if any. */
    var lastTransitionSpec: TransitionSpec? = null
        private set

    var currentSpeaker: String? = null
        private set

    var currentText: String = ""
        private set

    var currentVoiceId: String? = null
        private set

    var currentVoiceVfsPath: String? = null
        private set

    /**
     * Options of the pending choice; while the list is non-empty, stepToNextStop returns without
     * executing anything, and selectChoice must be called.
     */
    private val choices = mutableListOf<ChoiceOption>()
    /**
     * The VM itself only appends, once for each dialogue line executed; script changes and
     * loadSnapshot leave it as it is.
     */
    val backlog = ArrayList<BacklogEntry>()

    /** The overlay image in the highest occupied slot. */
    val overlayBgVfsPath: String?
        get() = overlaySlots.entries.maxByOrNull { it.key }?.value

    /** The weather effect in the highest occupied slot. */
    val weatherEffect: String?
        get() = weatherSlots.entries.maxByOrNull { it.key }?.value

    /**
     * True when the pointer is at or past the last node, which happens at script end and after an
     * external route jump.
     */
    fun isFinished(): Boolean = instructionPointer >= currentScript.nodes.size

    /** Immutable view of the currently visible sprite slots. */
    fun activeSprites(): Map<String, SpriteSlotState> = spriteSlots.toMap()

    /** Choice options that must be selected before the VM can advance. */
    fun pendingChoices(): List<ChoiceOption> = choices.toList()

    /** Script stem used by namespaced labels such as Sel/Branch targets. */
    fun scriptStem(): String =
        currentScript.path.substringAfterLast('\\').substringAfterLast('/').substringBeforeLast('.')

    /**
     * Executes nodes forward until it hits a Dialogue block, Choice options, or finish line.
     */
    fun stepToNextStop(): VmSnapshot {
        // Clear transient flags
        lastTriggeredSeVfsPath = null
        lastTriggeredSeLoop = false
        lastStopSeRequested = false
        lastTriggeredMovieFile = null
        lastTriggeredRouteJumpLabel = null
        lastTriggeredDayEyeCatch = null
        lastTriggeredActionCharKey = null
        lastTriggeredActionName = null
        lastScreenShakeDurationSec = 0f
        lastFlashTriggered = false
        lastTransitionSpec = null

        // A pending choice blocks execution. The snapshot with the same choices is returned, and
        // the pointer does not move until selectChoice clears them.
        if (choices.isNotEmpty()) {
            // Paused on choice selection
            return snapshot()
        }

        while (instructionPointer < currentScript.nodes.size) {
            val node = currentScript.nodes[instructionPointer]
            // The pointer advances before the node runs, so a jump inside handleCommand overwrites
            // it and the next loop pass continues at the jump target.
            instructionPointer++
            currentLineNumber = node.lineNumber

            // Labels and includes are passive here; only a dialogue line returns unconditionally.
            when (node) {
                is ScenarioNode.Label -> {
                    // Skip labels as no-op
                }
                is ScenarioNode.EngineCall -> {
                    handleEngineCall(node)
                    // Continue to next node immediately (EngineCalls don't pause)
                }
                is ScenarioNode.Command -> {
                    handleCommand(node)
                    // jmp and internal branch jumps do not end the step, and execution simply
                    // continues at the new label. Only a choice list, a movie or an external route
                    // jump returns here.
                    val endsStep = choices.isNotEmpty() ||
                            lastTriggeredMovieFile != null ||
                            lastTriggeredRouteJumpLabel != null
                    if (endsStep) {
                        // Pending choices, a movie or a route jump end this step
                        return snapshot()
                    }
                }
                is ScenarioNode.Dialogue -> {
                    currentSpeaker = node.speaker
                    currentText = node.text
                    currentVoiceId = node.voiceId
                    // Example: voice id v001 with no resolver match becomes the path ボイス\v001.ogg;
                    // a null id leaves both voice fields null.
                    currentVoiceVfsPath = node.voiceId?.let { voiceId ->
                        aliasResolver?.resolveVoicePath(voiceId) ?: "ボイス\\$voiceId.ogg"
                    }

                    // Automatically match and set active face frame
                    updateSpeakerFace(node.speaker)

                    // Each backlog entry stores the voice path resolved for this line, so
                    // replaying it needs no further lookup.
                    backlog.add(
                        BacklogEntry(
                            scriptPath = currentScript.path,
                            lineNumber = node.lineNumber,
                            speaker = node.speaker,
                            text = node.text,
                            voiceId = node.voiceId,
                            voiceVfsPath = currentVoiceVfsPath
                        )
                    )

                    // Pause at dialogue line
                    return snapshot()
                }
                is ScenarioNode.Include -> {
                    // Includes are skipped here
                }
            }
        }

        // Reached when the script runs out; the dialogue fields still hold the last line shown.
        return snapshot()
    }

    /**
     * Sets the face shown beside the dialogue from the speaker name, and clears it for a blank
     * speaker. Candidate keys are tried first against visible sprites that have a face, then
     * against the face cache, so an on-screen sprite wins over an older remembered face.
     */
    private fun updateSpeakerFace(speaker: String?) {
        // The speaker name may carry a parenthesised suffix; strip it and try the resolved character keys,
        // then fixed fallback keys.
        if (speaker.isNullOrBlank()) {
            currentFaceVfsPath = null
            currentFaceOffsetX = 0
            return
        }
        // Example: a name followed by a full-width or ASCII parenthesised note keeps only the text
        // before the parenthesis, trimmed.
        val cleanSpeaker = speaker.substringBefore('（').substringBefore('(').trim()
        // Nulls from an absent resolver are dropped and duplicates removed, so each key is checked
        // once, in this order; one fixed speaker name adds two extra keys after the resolved ones.
        val candidates = listOfNotNull(
            aliasResolver?.resolveCharKey(cleanSpeaker),
            aliasResolver?.resolveCharKey(speaker.trim()),
            if (cleanSpeaker == "美桜") "mi2" else null,
            if (cleanSpeaker == "美桜") "mio" else null,
        ).distinct()
        // Prefer a visible sprite of the speaker that has a face image
        for (key in candidates) {
            val slot = spriteSlots[key]
            if (slot?.faceVfsPath != null) {
                currentFaceVfsPath = slot.faceVfsPath
                currentFaceOffsetX = slot.faceOffsetX
                return
            }
        }
        // Sprite not visible; fall back to the last face shown for this speaker.
        for (key in candidates) {
            val last = lastCharFacePath[key]
            if (last != null) {
                currentFaceVfsPath = last.first
                currentFaceOffsetX = last.second
                return
            }
        }
        // Neither a visible sprite nor a cached face matched, so no face is shown instead of
        // keeping the previous speaker's face.
        currentFaceVfsPath = null
        currentFaceOffsetX = 0
    }

    /**
     * Resolves user choice index on the current stop point.
     */
    fun selectChoice(index: Int, onChoiceSelected: ((String) -> Unit)? = null): VmSnapshot {
        // Throws IllegalArgumentException for an index outside the pending list, including when no
        // choice is pending.
        require(index in choices.indices) { "Choice index $index out of bounds" }
        val chosen = choices[index]
        // Choices are cleared before jumping, so the following stepToNextStop does not return
        // early on them.
        choices.clear()

        // The callback receives the raw target label, including any @@ prefix, before the VM
        // moves.
        onChoiceSelected?.invoke(chosen.targetLabel)

        // The label is looked up in the current script first; a miss is treated as a target in
        // another script.
        if (!jumpToLabel(chosen.targetLabel)) {
            // Label not found in the current script, so it's a cross-script route jump
            lastTriggeredRouteJumpLabel = chosen.targetLabel
            // Moving to the end makes isFinished true. The caller must read
            // triggeredRouteJumpLabel from this returned snapshot, because the next stepToNextStop
            // clears it.
            instructionPointer = currentScript.nodes.size
            return snapshot()
        }

        // Runs from the label to the next stop, so the returned snapshot already shows the first
        // stop after the choice.
        return stepToNextStop()
    }

    fun jumpToLabel(labelName: String): Boolean {
        // Example: "@@ day01_sel1_0" becomes day01_sel1_0 before the lookup.
        val targetLabel = labelName.removePrefix("@@").trim()
        val labelMap = currentScript.labelMap()
        // An exact match wins; otherwise the first key that is equal ignoring case is used, in the
        // map's iteration order.
        val targetIdx = labelMap[targetLabel] ?: labelMap.entries.firstOrNull {
            it.key.equals(targetLabel, ignoreCase = true)
        }?.value ?: return false

        // Only the pointer moves. When no label matches, the function returns false and leaves the
        // pointer unchanged.
        instructionPointer = targetIdx
        return true
    }

    /**
     * Continues execution at the start of a new script.
     */
    fun continueWithScript(newScript: ScenarioScript) {
        // Only the script position, pending choices and per-step events are reset. Background,
        // overlays, sprites, music, date, route, face and backlog carry over into the new script.
        currentScript = newScript
        instructionPointer = 0
        currentLineNumber = 1
        choices.clear()
        lastTriggeredSeVfsPath = null
        lastTriggeredSeLoop = false
        lastStopSeRequested = false
        lastTriggeredMovieFile = null
        lastTriggeredRouteJumpLabel = null
        lastTriggeredDayEyeCatch = null
        lastTriggeredActionCharKey = null
        lastTriggeredActionName = null
        lastScreenShakeDurationSec = 0f
        lastFlashTriggered = false
        lastTransitionSpec = null
    }

    /**
     * Restores VM state from previously captured values.
     */
    fun loadSnapshot(
        script: ScenarioScript,
        ip: Int,
        bgSymbol: String?,
        bgPath: String?,
        sprites: Map<String, SpriteSlotState>,
        bgmSymbol: String?,
        bgmPath: String?,
        dateStr: String = "04/16",
        routeStr: String = "通常"
    ) {
        currentScript = script
        // A saved pointer beyond the new script's length is clamped to its end, which leaves the
        // VM finished rather than out of range.
        instructionPointer = ip.coerceIn(0, script.nodes.size)
        inGameDate = dateStr
        routeName = routeStr
        backgroundSymbol = bgSymbol
        backgroundVfsPath = bgPath
        // The loaded background is the base; no abg or sp group of the earlier session stays open.
        savedGroupBgSymbol = bgSymbol
        savedGroupBgVfsPath = bgPath
        isAbg0Active = false
        inSpGroup = false
        // The locate code uses the symbol when no path was saved; when the resolver is absent or
        // returns null, the previous locate code stays.
        aliasResolver?.resolveBgLocate(bgPath ?: bgSymbol)?.let { sceneBgLocate = it }

        // Overlays, weather, character parameter states and cached faces are not among the
        // restored values, so they start empty; sprites are replaced by the saved map.
        overlaySlots.clear()
        weatherSlots.clear()
        spriteSlots.clear()
        spriteSlots.putAll(sprites)
        charaParamStates.clear()
        lastCharFacePath.clear()

        // The face is recomputed at the next dialogue line; speaker, text and voice fields keep
        // whatever they held before the load.
        currentFaceVfsPath = null
        currentFaceOffsetX = 0
        currentBgm = bgmSymbol
        currentBgmVfsPath = bgmPath
        choices.clear()
    }

    fun snapshot(): VmSnapshot {
        // Sprites and choices are copied into new collections, so later execution does not change
        // a snapshot already handed out.
        return VmSnapshot(
            scriptPath = currentScript.path,
            instructionPointer = instructionPointer,
            currentLineNumber = currentLineNumber,
            inGameDate = inGameDate,
            routeName = routeName,
            backgroundSymbol = backgroundSymbol,
            backgroundVfsPath = backgroundVfsPath,
            overlayBgVfsPath = overlayBgVfsPath,
            weatherEffect = weatherEffect,
            flashTriggered = lastFlashTriggered,
            activeSprites = spriteSlots.toMap(),
            currentFaceVfsPath = currentFaceVfsPath,
            currentFaceOffsetX = currentFaceOffsetX,
            currentBgmSymbol = currentBgm,
            currentBgmVfsPath = currentBgmVfsPath,
            triggeredSeVfsPath = lastTriggeredSeVfsPath,
            triggeredSeLoop = lastTriggeredSeLoop,
            stopSeRequested = lastStopSeRequested,
            triggeredMovieFile = lastTriggeredMovieFile,
            triggeredRouteJumpLabel = lastTriggeredRouteJumpLabel,
            triggeredDayEyeCatch = lastTriggeredDayEyeCatch,
            triggeredActionCharKey = lastTriggeredActionCharKey,
            triggeredActionName = lastTriggeredActionName,
            screenShakeDurationSec = lastScreenShakeDurationSec,
            transitionSpec = lastTransitionSpec,
            currentSpeaker = currentSpeaker,
            currentText = currentText,
            currentVoiceId = currentVoiceId,
            currentVoiceVfsPath = currentVoiceVfsPath,
            pendingChoices = choices.toList()
        )
    }

    // ─── internal execution commands ───────────────────────────────────────

    /** Maps a weather overlay symbol to its effect name ("sakura" / "rain"). */
    private fun classifyWeatherEffect(symbolOrPath: String): String? {
        // Takes the file name after the last backslash and drops its extension, so a bare symbol
        // and a resolved path like dir\name.png classify the same way.
        val base = symbolOrPath.substringAfterLast('\\').substringBeforeLast('.').lowercase()
        return when (base) {
            "桜", "桜s", "桜ss" -> "sakura"
            "雨", "雨弱" -> "rain"
            else -> null
        }
    }

    /** Whether the symbol names a white flash effect. */
    private fun isFlashEffectSymbol(symbolOrPath: String): Boolean {
        val base = symbolOrPath.substringAfterLast('\\').substringBeforeLast('.').lowercase()
        // Only these exact base names match after lowercasing.
        return base == "フラッシュ" || base == "フラッシュmh" || base == "フラッシュmh2" ||
            base == "白加算" || base == "白加算アウト" || base == "ホワイトアウト"
    }

    /**
     * Sets the base background (slot 0) and records its transition spec.
     * An empty/消去/off symbol restores the saved base inside a group, or falls back to bg_bk.
     */
    private fun updateBgSlot0(baseSymbol: String?, fadeName: String?, fadeMs: Float, fromAbgOrMbg: Boolean = false, fadeParam: String? = null) {
        // Quotes around the fade name are removed, and the name is passed through the resolver's
        // fade alias table before classification.
        val rawFadeName = fadeName?.trim()?.trim('"') ?: ""
        val rawFade = resolveFadeAlias(rawFadeName)
        val isCut = rawFade.equals("cut", true) || rawFade.equals("カット", true)
        val isMosaic = rawFade.equals("モザイク", true) || rawFade.equals("mosaic", true)
        // A transition counts as wfade when its aliased name starts with wfade or motion, or ends
        // with .b.
        val isWFade = rawFade.startsWith("wfade", ignoreCase = true) ||
                rawFade.startsWith("motion", ignoreCase = true) ||
                rawFade.endsWith(".b", ignoreCase = true)

        // Feather: explicit parameter, then the registered fade strength, then the settings default
        val featherVal = fadeParam?.trim()?.toIntOrNull()?.coerceIn(0, 7)
            ?: fadeStrengthFor(rawFadeName) ?: avgSettings.fadeParamDef

        // Example: a 5000 ms crossfade is capped at 2.5 s, a 200 ms wfade is raised to 0.4 s, and
        // a cut always lasts 0.01 s whatever fadeMs is.
        val effDuration = when {
            isCut -> 0.01f
            isWFade -> (fadeMs / 1000f).coerceIn(0.4f, 3.5f)
            else -> (fadeMs / 1000f).coerceIn(0.1f, 2.5f)
        }
        // An empty fade name becomes crossfade; any other unrecognised name is passed on as the
        // aliased name.
        val effName = when {
            isMosaic -> "モザイク"
            isCut -> "cut"
            rawFade.isNotEmpty() -> rawFade
            else -> "crossfade"
        }
        // Mode 4 marks mosaic, as in resolveFade; every other background transition uses mode 0.
        val effMode = if (isMosaic) 4 else 0
        // Only wfade/mosaic transitions replace a spec already set during this step
        val replacesSpec = isWFade || isMosaic || lastTransitionSpec == null
        // Example: a ^fdi earlier in the step sets a spec; a following crossfade bg keeps it,
        // while a wfade or mosaic bg replaces it.
        if (replacesSpec) lastTransitionSpec = TransitionSpec(effName, effDuration, effMode, featherVal)
        if (EngineTrace.enabled) {
            EngineTrace.log("VM bg ${currentScript.path}:${currentLineNumber} base=\"$baseSymbol\" fade=\"$fadeName\"->\"$rawFade\" fadeMs=$fadeMs eff=$effName dur=${effDuration}s feather=$featherVal mode=$effMode spec=${if (replacesSpec) "REPLACED" else "KEPT-STICKY"} ${EngineTrace.id(lastTransitionSpec)}")
        }

        // The symbol is unquoted and anything after the first colon is dropped, so name:extra is
        // handled as name.
        val cleanSym = baseSymbol?.trim()?.trim('"')?.substringBefore(':') ?: ""
        if (cleanSym.isEmpty() || cleanSym.equals("消去", true) || cleanSym.equals("off", true)) {
            // Inside an abg/sp group, clearing returns to the saved base background
            if (!isWFade && (isAbg0Active || inSpGroup) && savedGroupBgVfsPath != null) {
                // The base is restored only when the clear is not a wfade, an abg or sp group is
                // active, and a base path was saved; a wfade clear therefore always goes to black.
                backgroundSymbol = savedGroupBgSymbol
                backgroundVfsPath = savedGroupBgVfsPath
                isAbg0Active = false
            } else {
                // Outside a group, or without a saved base, clearing shows black and forgets the
                // saved base, so later group clears also go to black.
                backgroundSymbol = "bg_bk"
                backgroundVfsPath = null
                savedGroupBgSymbol = null
                savedGroupBgVfsPath = null
                isAbg0Active = false
            }
        } else if (cleanSym.equals("bg_bk", true) || cleanSym.equals("bg_wh", true)) {
            // Solid black or white backgrounds are stored in lower case and drop the saved base;
            // their path is null when no resolver is set.
            backgroundSymbol = cleanSym.lowercase()
            backgroundVfsPath = aliasResolver?.resolveBackgroundPath(cleanSym)
            savedGroupBgSymbol = null
            savedGroupBgVfsPath = null
            isAbg0Active = false
        } else {
            val resolved = aliasResolver?.resolveBackgroundPath(cleanSym)
            backgroundSymbol = cleanSym
            // Without a resolver match, the symbol itself is used as the path.
            backgroundVfsPath = resolved ?: cleanSym
            // Backgrounds from abg/mbg are temporary; others become the saved base
            if (fromAbgOrMbg) {
                // The saved base is left untouched, so a later clear in the group returns to the
                // background shown before this one.
                isAbg0Active = true
            } else {
                isAbg0Active = false
                savedGroupBgSymbol = backgroundSymbol
                savedGroupBgVfsPath = backgroundVfsPath
            }
            // Sprite resolution receives the scene locate, so it is refreshed from the new
            // background; a null result keeps the previous code.
            aliasResolver?.resolveBgLocate(resolved ?: cleanSym)?.let { sceneBgLocate = it }
        }
    }

    /**
     * Handles background slots above 0. A clear symbol removes both the image and the weather of
     * the slot, and weather or flash symbols become states rather than images. Any other symbol is
     * stored only when the resolver returns a path, so without a resolver the slot is left
     * unchanged.
     */
    private fun updateOverlaySlot(slotIdx: Int, symbol: String?) {
        val cleanSym = symbol?.trim()?.trim('"')?.substringBefore(':') ?: ""
        if (cleanSym.isEmpty() || cleanSym.equals("消去", true) || cleanSym.equals("off", true)) {
            overlaySlots.remove(slotIdx)
            weatherSlots.remove(slotIdx)
            return
        }
        // Weather symbols become an effect state instead of an image layer
        classifyWeatherEffect(cleanSym)?.let { effect ->
            weatherSlots[slotIdx] = effect
            overlaySlots.remove(slotIdx)
            return
        }
        // Flash symbols (and bg_wh on slot 7 and above) trigger a flash instead of an image layer
        if (isFlashEffectSymbol(cleanSym) || (slotIdx >= 7 && cleanSym.equals("bg_wh", true))) {
            // Example: bg7,bg_wh fires a flash, while bg2,bg_wh is resolved as an ordinary overlay
            // image.
            lastFlashTriggered = true
            overlaySlots.remove(slotIdx)
            return
        }
        // The resolved path is checked again, so an alias that points at a weather or flash image
        // is treated like that symbol itself.
        aliasResolver?.resolveBackgroundPath(cleanSym)?.let { resolved ->
            val resolvedWeather = classifyWeatherEffect(resolved)
            if (resolvedWeather != null) {
                // Symbol resolves to a known weather image
                weatherSlots[slotIdx] = resolvedWeather
                overlaySlots.remove(slotIdx)
            } else if (isFlashEffectSymbol(resolved)) {
                // Symbol resolves to a flash image
                lastFlashTriggered = true
                overlaySlots.remove(slotIdx)
            } else {
                // Only a resolved path is stored; an unresolved symbol leaves the slot as it was.
                overlaySlots[slotIdx] = resolved
                // Slot 1 also updates the scene locate
                if (slotIdx == 1) aliasResolver?.resolveBgLocate(resolved)?.let { sceneBgLocate = it }
            }
        }
    }

    // ─ fade resolution
    private fun resolveFadeAlias(effectOrCode: String): String =
        aliasResolver?.resolveFadeAlias(effectOrCode) ?: effectOrCode

    /**
     * An empty identifier never reaches the resolver, so the settings default feather applies.
     */
    private fun fadeStrengthFor(effectOrCode: String): Int? =
        if (effectOrCode.isEmpty()) null else aliasResolver?.fadeStrength(effectOrCode)

    /**
     * The result is in milliseconds. It falls back to fadeTimeDef also when the resolver is absent
     * or has no time for that fade.
     */
    private fun defaultFadeMsFor(effectOrCode: String): Float {
        // Per-fade default times are used only when the settings enable them
        val effKey = if (avgSettings.fadeDefaltList && effectOrCode.isNotEmpty()) effectOrCode else null
        return (effKey?.let { key -> aliasResolver?.fadeDefaultTimeMs(key) }) ?: avgSettings.fadeTimeDef.toFloat()
    }

    /**
     * identifier keeps the name as written in the script, separate from the effect name chosen for
     * rendering.
     */
    private data class ResolvedFade(val identifier: String, val effectName: String, val mode: Int)

    /** Normalises a fade identifier and render mode into an effect name and mode. */
    private fun resolveFade(identifier: String, renderMode: Int?): ResolvedFade {
        val aliased = resolveFadeAlias(identifier)
        /**
         * Render mode 4 forces mosaic even when the identifier names another fade.
         */
        val isMosaic = renderMode == 4 || aliased.equals("モザイク", true) || aliased.equals("mosaic", true)
        return when {
            isMosaic -> ResolvedFade(identifier, "モザイク", 4)
            aliased.equals("cut", true) || aliased.equals("カット", true) ->
                ResolvedFade(identifier, "cut", renderMode ?: 0)
            // Empty and generic fade names become crossfade, or colorfade when the render mode is
            // 2; the mode defaults to 0 when none was given.
            aliased.isEmpty() || aliased.equals("overlap", true) || aliased.equals("crossfade", true) ||
                aliased.equals("fade", true) || aliased.equals("none", true) ->
                // Plain fade; mode 2 is a color fade
                ResolvedFade(identifier, if (renderMode == 2) "colorfade" else "crossfade", renderMode ?: 0)
            else -> ResolvedFade(identifier, aliased, renderMode ?: 0)
        }
    }

    /**
     * Records the transition spec for `^fdi` / `^fade`.
     * Feather comes from the argument, then the registered fade strength, then the settings default.
     */
    private fun applyFdiOrFade(isFdi: Boolean, args: List<String>) {
        // Arguments are unquoted. For ^fdi a numeric first argument is the render mode; otherwise
        // the call is read in the ^fade layout.
        val raw0 = args.getOrNull(0)?.trim()?.trim('"') ?: ""
        // `^fdi`,mode,time,identifier,...,feather  |  `^fade`,identifier,time,feather
        val renderMode = if (isFdi) raw0.toIntOrNull() else null
        // Example: ^fdi,2,500,fadeA,x,5 gives mode 2, identifier fadeA, 500 ms and feather 5;
        // ^fade,fadeA,1200,4 gives identifier fadeA, 1200 ms and feather 4.
        val identifier = if (renderMode != null) args.getOrNull(2)?.trim()?.trim('"') ?: "" else raw0
        val explicitMs = args.getOrNull(1)?.trim()?.toFloatOrNull()
        // For ^fdi the fifth argument is used when present, else the fourth; a non-numeric value
        // falls back to the fade strength rather than to the other argument.
        val explicitFeather = (if (renderMode != null) args.getOrNull(4) ?: args.getOrNull(3) else args.getOrNull(2))
            ?.trim()?.toIntOrNull()
        val fade = resolveFade(identifier, renderMode)
        val ms = explicitMs ?: defaultFadeMsFor(identifier)
        // Example: 500 ms gives 0.5 s, 5 ms or a cut gives 0.01 s, and 8000 ms is capped at 3.5 s.
        val dur = if (fade.effectName == "cut" || ms <= 10f) 0.01f else (ms / 1000f).coerceIn(0.05f, 3.5f)
        val feather = explicitFeather?.coerceIn(0, 7) ?: fadeStrengthFor(identifier) ?: avgSettings.fadeParamDef
        // Unlike updateBgSlot0, this always replaces any spec already set in the step.
        lastTransitionSpec = TransitionSpec(fade.effectName, dur, fade.mode, feather)
        if (EngineTrace.enabled) {
            EngineTrace.log("VM ${if (isFdi) "^fdi" else "^fade"} ${currentScript.path}:${currentLineNumber} args=$args identifier=\"$identifier\" -> spec=${EngineTrace.id(lastTransitionSpec)} name=${fade.effectName} mode=${fade.mode} dur=${dur}s feather=$feather timeSource=${if (explicitMs != null) "explicit" else "default"}")
        }
    }

    private fun handleEngineCall(call: ScenarioNode.EngineCall) {
        // Directive names are compared in lower case with a fixed locale, so the case used in the
        // script does not matter.
        val dir = call.directive.lowercase(Locale.ROOT)
        when {
            // ^fdi / ^fade set the transition spec
            dir == "fdi" || dir == "fade" -> {
                val body = call.rawBody.trim()
                // Example: a body (,2,500,fadeA) loses its parentheses and leading comma, then
                // splits into 2, 500 and fadeA.
                val argText = if (body.startsWith("(") && body.endsWith(")")) body.substring(1, body.length - 1) else body
                applyFdiOrFade(dir == "fdi", argText.removePrefix(",").split(',').map { it.trim() })
            }
            // ^sub with EyeCatchDay updates the in-game date
            dir == "sub" && call.rawBody.contains("EyeCatchDay", true) -> {
                // Parts are trimmed and unquoted. The date is the fourth part, then the third,
                // then the last non-blank part that is neither self nor the sub name; otherwise
                // the date stays as it was.
                val parts = call.rawBody.split(',').map { it.trim().trim('"') }
                val dateArg = parts.getOrNull(3)?.takeIf { it.isNotBlank() }
                    ?: parts.getOrNull(2)?.takeIf { it.isNotBlank() }
                    ?: parts.lastOrNull { it.isNotBlank() && it != "self" && !it.contains("EyeCatchDay") }
                    ?: inGameDate
                inGameDate = dateArg
                // The eye-catch field tells the caller to show the day change for this step.
                lastTriggeredDayEyeCatch = dateArg
            }
        }
    }

    private fun handleCommand(cmd: ScenarioNode.Command) {
        // The first matching branch wins. The bg, abg, mbg, select, branch and se rules match name
        // prefixes, and for several of them the suffix is read as a slot or sequence number.
        val nameLower = cmd.name.lowercase(Locale.ROOT)
        when {
            nameLower == "savedate" -> {
                // A blank or missing argument leaves the date unchanged and fires no eye-catch.
                val dateArg = cmd.args.firstOrNull()?.takeIf { it.isNotBlank() }
                if (dateArg != null) { lastTriggeredDayEyeCatch = dateArg; inGameDate = dateArg }
            }
            // ^sub,"...EyeCatchDay...",... updates the in-game date
            nameLower == "sub" -> {
                val subName = cmd.args.firstOrNull()?.trim()?.trim('"') ?: ""
                if (subName.contains("EyeCatchDay", true)) {
                    // Unlike the engine-call form, arguments are taken by index only: the third,
                    // else the second. An argument that is present but blank is still used.
                    val dateArg = cmd.args.getOrNull(2)?.trim()?.trim('"')
                        ?: cmd.args.getOrNull(1)?.trim()?.trim('"')
                        ?: inGameDate
                    inGameDate = dateArg
                    lastTriggeredDayEyeCatch = dateArg
                }
            }
            nameLower == "saveroute" -> {
                val routeArg = cmd.args.firstOrNull()?.takeIf { it.isNotBlank() }
                if (routeArg != null) routeName = routeArg
            }
            nameLower == "jmp" -> {
                // Prefers the first @@ argument, else the first argument; an unknown label leaves
                // the pointer where it was, and execution continues after the command.
                val target = cmd.args.firstOrNull { it.startsWith("@@") } ?: cmd.args.firstOrNull()
                if (!target.isNullOrBlank()) {
                    jumpToLabel(target)
                }
            }
            nameLower.startsWith("branch") && nameLower != "branchjmp" -> {
                // Example: branch2 in day01.txt asks the evaluator about day01_Branch2; a plain
                // branch, or one with a non-numeric suffix, uses 1.
                val branchNum = nameLower.removePrefix("branch").toIntOrNull() ?: 1
                val branchLabel = scriptStem() + "_Branch$branchNum"
                // Without an evaluator, or with a null outcome, execution continues past the
                // command.
                val outcome = branchEvaluator?.invoke(branchLabel)
                if (outcome != null) {
                    if (outcome.isExternalRouteJump) {
                        lastTriggeredRouteJumpLabel = outcome.targetLabel
                        // An external outcome ends the script like an unmatched choice, and the
                        // step then stops because the route jump label is set.
                        instructionPointer = currentScript.nodes.size
                    } else {
                        // An internal target that is not found is ignored, and execution continues
                        // after the branch command.
                        jumpToLabel(outcome.targetLabel)
                    }
                }
            }

            nameLower == "movie" -> {
                val movieArg = cmd.args.firstOrNull()?.trim()?.trim('"')
                if (!movieArg.isNullOrEmpty()) {
                    // Any argument without the .ogv extension is replaced by the fixed file
                    // VR_OP.ogv; an empty argument triggers nothing.
                    lastTriggeredMovieFile = if (movieArg.endsWith(".ogv", true)) movieArg else "VR_OP.ogv"
                }
            }
            nameLower == "clear" -> {
                // ^clear[,scope[,effect[,ms]]] clears music and/or graphics
                val typeRaw = cmd.args.getOrNull(0)?.trim()?.lowercase(Locale.ROOT) ?: ""
                // Defaults are effect fade and 800 ms, giving a 0.8 s transition; durations are
                // clamped to 0.15–3.5 s.
                val effectName = cmd.args.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: "fade"
                val ms = cmd.args.getOrNull(2)?.trim()?.toFloatOrNull() ?: 800f
                // An empty scope clears both music and graphics, the same as all.
                val isMusic = typeRaw.isEmpty() || typeRaw == "all" || typeRaw == "music" || typeRaw == "mus" || typeRaw == "音楽"
                val isGraphic = typeRaw.isEmpty() || typeRaw == "all" || typeRaw == "graphic" || typeRaw == "gra" || typeRaw == "画像"
                if (isMusic) {
                    currentBgm = null
                    currentBgmVfsPath = null
                    // Clearing music also requests a stop of sound effects and drops any sound
                    // triggered earlier in this step.
                    lastStopSeRequested = true
                    lastTriggeredSeVfsPath = null
                    lastTriggeredSeLoop = false
                }
                if (isGraphic) {
                    // This spec always replaces one set earlier in the step, using the default
                    // mode and feather.
                    lastTransitionSpec = TransitionSpec(effectName, (ms / 1000f).coerceIn(0.15f, 3.5f))
                    spriteSlots.clear()
                    lastCharFacePath.clear()
                    currentFaceVfsPath = null
                    currentFaceOffsetX = 0
                    overlaySlots.clear()
                    weatherSlots.clear()
                    // Graphics end on black with no saved base and no open group, so a later clear
                    // inside a group cannot restore an older background.
                    backgroundSymbol = "bg_bk"
                    backgroundVfsPath = null
                    savedGroupBgSymbol = null
                    savedGroupBgVfsPath = null
                    isAbg0Active = false
                    inSpGroup = false
                }
                // This scope value only closes the sp group and clears nothing else.
                if (typeRaw == "グループ") {
                    inSpGroup = false
                }
            }
            nameLower == "spgroup" || nameLower == "group" -> {
                val arg0 = cmd.args.firstOrNull()?.trim() ?: ""
                // Any other argument opens a group, and an empty, 消去 or off argument closes it;
                // only the open state is tracked, not which group is open.
                val isBegin = arg0.isNotEmpty() && arg0 != "消去" && !arg0.equals("off", true)
                inSpGroup = isBegin
            }
            nameLower == "abg" || nameLower.startsWith("abg") -> {
                // Example: abg3 targets overlay slot 3; abg, or a non-numeric suffix, targets slot
                // 0.
                val slotIdx = nameLower.removePrefix("abg").toIntOrNull() ?: 0
                val motionFile = cmd.args.getOrNull(0)?.trim() ?: ""
                val imageFileArg = cmd.args.getOrNull(1)?.trim() ?: ""
                // abg reads speed from the fourth argument (default 250 ms) and sound from the
                // fifth; mbg takes sound third and speed fourth.
                val speedMs = cmd.args.getOrNull(3)?.trim()?.toFloatOrNull() ?: 250f
                 // The fifth argument optionally names a sound effect
                val soundFileArg = cmd.args.getOrNull(4)?.trim()?.substringBefore(':') ?: ""
                if (soundFileArg.isNotEmpty()) {
                    val sePath = aliasResolver?.resolveSePath(soundFileArg)
                    if (sePath != null) {
                        lastTriggeredSeVfsPath = sePath
                        lastTriggeredSeLoop = false
                        lastStopSeRequested = false
                    }
                }

            // A 戦闘瞬間 motion sets both a flash and a 0.25 s shake, and both slot branches below
            // then return without changing any background.
            if (isFlashEffectSymbol(motionFile) || motionFile.startsWith("戦闘瞬間")) {
                lastFlashTriggered = true
                if (motionFile.startsWith("戦闘瞬間")) {
                    lastScreenShakeDurationSec = 0.25f
                }
            }

                val captureImage = "キャプチャ"
                // Example: the image argument キャプチャ:bg01 selects bg01; a value made only of キャプチャ
                // or blanks yields null.
                val primaryImage = imageFileArg.split(':')
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() && it != captureImage }

                if (slotIdx == 0) {
                    // Slot 0 is the base background. A 戦闘瞬間 effect leaves it untouched.
                    if (motionFile.startsWith("戦闘瞬間")) return

                    if (primaryImage != null) {
                        // The image becomes a temporary group background with a fixed crossfade,
                        // and speedMs sets the fade time.
                        updateBgSlot0(primaryImage, "crossfade", speedMs, fromAbgOrMbg = true)
                        return
                    }
                    if (motionFile.isEmpty() || motionFile == "消去" || motionFile.equals("off", true)) {
                        // Clearing through abg0 restores the saved base when a group is active and
                        // otherwise goes to black; a named motion without an image leaves slot 0
                        // unchanged.
                        updateBgSlot0("", "crossfade", speedMs)
                        return
                    }
                } else {
                    if (motionFile.startsWith("戦闘瞬間")) return
                    if (primaryImage != null) {
                        updateOverlaySlot(slotIdx, primaryImage)
                        return
                    }
                    // Without an image, the motion symbol itself goes to the overlay slot, where a
                    // clear, weather or flash symbol is handled as such.
                    updateOverlaySlot(slotIdx, motionFile)
                }
            }

            nameLower == "mbg" || nameLower.startsWith("mbg") -> {
                val slotIdx = nameLower.removePrefix("mbg").toIntOrNull() ?: 0
                val motionFile = cmd.args.getOrNull(0)?.trim() ?: ""
                val imageFileArg = cmd.args.getOrNull(1)?.trim() ?: ""
                val soundFileArg = cmd.args.getOrNull(2)?.trim()?.substringBefore(':') ?: ""
                // The default speed for mbg is 300 ms, against 250 ms for abg.
                val speedMs = cmd.args.getOrNull(3)?.trim()?.toFloatOrNull() ?: 300f
                if (soundFileArg.isNotEmpty()) {
                    val sePath = aliasResolver?.resolveSePath(soundFileArg)
                    if (sePath != null) {
                        lastTriggeredSeVfsPath = sePath
                        lastTriggeredSeLoop = false
                        lastStopSeRequested = false
                    }
                }

                // Unlike abg, mbg has no 戦闘瞬間 handling and never sets a shake.
                if (isFlashEffectSymbol(motionFile)) {
                    lastFlashTriggered = true
                }

                val captureImage = "キャプチャ"
                val primaryImage = imageFileArg.split(':')
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() && it != captureImage }

                // On slot 0, mbg can only set a temporary background and never clears it; without
                // an image nothing changes.
                if (slotIdx == 0) {
                    if (primaryImage != null) {
                        updateBgSlot0(primaryImage, "crossfade", speedMs, fromAbgOrMbg = true)
                    }
                    return
                }
                if (primaryImage != null) {
                    updateOverlaySlot(slotIdx, primaryImage)
                    return
                }

                updateOverlaySlot(slotIdx, motionFile)
            }

            nameLower == "fdi" || nameLower == "fade" -> {
                // Same handling as the engine-call form, but with arguments already split by the
                // parser.
                applyFdiOrFade(nameLower == "fdi", cmd.args)
            }

            nameLower == "bg" || nameLower == "bg0" || (nameLower.startsWith("bg") && !nameLower.startsWith("bgm")) -> {
                // Example: bg2 targets overlay slot 2, while bg, bg0 and names with a non-numeric
                // suffix target the base background.
                val slotIdx = nameLower.removePrefix("bg").toIntOrNull() ?: 0
                val baseFile = cmd.args.getOrNull(0)?.trim() ?: ""
                val fadeName = cmd.args.getOrNull(1)?.trim() ?: ""
                // Duration: third argument in ms, then a FadeTime= parameter, then the fade's default time.
                // The fourth argument is the feather parameter.
                val durationArg = cmd.args.getOrNull(2)?.trim()?.toFloatOrNull()
                val fadeParam = cmd.args.getOrNull(3)?.trim()
                val fadeTimeParam = cmd.args.firstOrNull { it.contains("FadeTime=", ignoreCase = true) }
                // Example: bg,bg01,crossfade,,,FadeTime=600;x has no numeric third argument, so
                // the duration is 600 ms taken from the parameter.
                val durationMs = durationArg
                    ?: fadeTimeParam?.substringAfter("FadeTime=", "")?.substringBefore(';')?.toFloatOrNull()
                    ?: defaultFadeMsFor(fadeName.trim('"'))
                if (slotIdx == 0) {
                    updateBgSlot0(baseFile, fadeName, durationMs, false, fadeParam)
                } else {
                    // Overlay slots ignore the fade name, duration and feather; only the symbol is
                    // used.
                    updateOverlaySlot(slotIdx, baseFile)
                }
            }

        nameLower == "achara" -> {
            val rawChar = cmd.args.getOrNull(0)?.trim() ?: ""
            val action = cmd.args.getOrNull(1)?.trim() ?: ""
            if (rawChar.isNotEmpty() && action.isNotEmpty()) {
                // Falls back to the lower-cased argument when there is no resolver or no match.
                // The action is only reported to the caller and does not change sprite state.
                val charKey = aliasResolver?.resolveCharKey(rawChar) ?: rawChar.lowercase(Locale.ROOT)
                lastTriggeredActionCharKey = charKey
                lastTriggeredActionName = action
            }
        }

            nameLower.startsWith("effect") -> {
                // ^effect,quake[,ms] shakes the screen
                val firstArg = cmd.args.firstOrNull()?.trim() ?: ""
                if (firstArg.equals("quake", true)) {
                    // Determine shake duration
                    val ms = cmd.args.getOrNull(1)?.toFloatOrNull() ?: 250f
                    lastScreenShakeDurationSec = (ms / 1000f).coerceIn(0.15f, 1.5f)
                }
            }

            nameLower.startsWith("chara") || nameLower.startsWith("ch") -> {
                val firstArg = cmd.args.firstOrNull()?.trim() ?: ""
                if (firstArg.isEmpty() || firstArg == "消去" || firstArg.equals("off", true)) {
                    // No character given: remove all sprites
                    spriteSlots.clear()
                    // The face cache is emptied too, so the next dialogue shows no face until a
                    // sprite with a face appears; character parameter states are kept.
                    lastCharFacePath.clear()
                } else {
                    val charKey = aliasResolver?.resolveCharKey(firstArg) ?: firstArg.lowercase(Locale.ROOT)
                    val existingSlot = spriteSlots[charKey]
                    val existingParam = charaParamStates[charKey]

                    // The existing parameter state, the centre and distance code, and the scene
                    // locate are all passed to the resolver; without a resolver, or when it
                    // returns null, nothing changes.
                    val resolved = aliasResolver?.resolveSprite(
                        cmd.args,
                        existingParam,
                        existingSlot?.centerX,
                        existingSlot?.distCode,
                        sceneBgLocate
                    )
                    if (resolved != null) {
                        // The parameter state is stored under the key the resolver returns, and it
                        // is kept even for a hidden sprite.
                        charaParamStates[resolved.charKey] = resolved.updatedParamState
                        if (!resolved.visible) {
                            // Hidden sprite: remove its slot
                            spriteSlots.remove(resolved.charKey)
                        } else {
                            // Keep the face image for the dialogue box
                            if (resolved.faceVfsPath != null) {
                                // The face stays cached after the sprite later hides, for
                                // updateSpeakerFace's fallback; a sprite without a face keeps any
                                // older cached face.
                                lastCharFacePath[resolved.charKey] = resolved.faceVfsPath to resolved.faceOffsetX
                            }
                            spriteSlots[resolved.charKey] = SpriteSlotState(
                                charKey = resolved.charKey,
                                vfsPath = resolved.vfsPath,
                                centerX = resolved.centerX,
                                distCode = resolved.distCode,
                                faceVfsPath = resolved.faceVfsPath,
                                faceOffsetX = resolved.faceOffsetX
                            )
                        }
                    }
                }
            }

        nameLower.startsWith("music") || nameLower.startsWith("bgm") -> {
            // Picks the first argument containing any non-digit character; if every argument is
            // numeric, or there is none, the music stops.
            val track = cmd.args.firstOrNull { it.any { c -> !c.isDigit() } }
            if (track != null && track != "消去" && !track.equals("off", true) && !track.equals("stop", true)) {
                currentBgm = track
                // Without a resolver match, the path is built from the track name under 音楽.
                currentBgmVfsPath = aliasResolver?.resolveBgmPath(track) ?: "音楽\\$track.ogg"
            } else {
                currentBgm = null
                currentBgmVfsPath = null
            }
        }

            nameLower.startsWith("select") && nameLower != "selectjmp" -> {
                // A new select replaces any earlier pending options, and the step ends after this
                // command because choices are now non-empty.
                choices.clear()
                val hasExplicitLabels = cmd.args.any { it.startsWith("@@") }
                if (hasExplicitLabels) {
                    var i = 0
                    // Arguments are read as text,label pairs; an odd trailing argument is ignored,
                    // and pairs with an empty part are skipped.
                    while (i + 1 < cmd.args.size) {
                        val text = cmd.args[i].replace('_', ' ')
                        val label = cmd.args[i + 1]
                        if (text.isNotEmpty() && label.isNotEmpty()) {
                            choices.add(ChoiceOption(text, label))
                        }
                        i += 2
                    }
                } else {
                    // Without explicit labels the targets are built as
                    //   @@{scriptStem}_sel{selNum}_{index}
                    // where index counts the non-blank options in order.
                    val selNum = nameLower.removePrefix("select").toIntOrNull() ?: 1
                    val stem = scriptStem()
                    // Example: select2,A,,B in day01 gives @@day01_sel2_0 for A and @@day01_sel2_1
                    // for B, because the blank argument is not counted.
                    cmd.args.filter { it.isNotBlank() }.forEachIndexed { idx, rawOption ->
                        val displayText = rawOption.replace('_', ' ').trim()
                        val targetLabel = "@@${stem}_sel${selNum}_$idx"
                        choices.add(ChoiceOption(displayText, targetLabel))
                    }
                }
            }

            // Matches se itself and any name starting with se0, se1 or se2.
            nameLower == "se" || nameLower.startsWith("se0") || nameLower.startsWith("se1") || nameLower.startsWith("se2") -> {
                val seArg = cmd.args.firstOrNull()?.trim()
                // Looping is requested when any argument contains loop=1, ignoring case.
                val isLoop = cmd.args.any { it.contains("loop=1", true) }
                if (seArg != null && seArg.isNotEmpty() && seArg != "消去" && !seArg.equals("off", true) && !seArg.equals("stop", true)) {
                    // Such arguments change nothing, and the sound fields stay as they were
                    // cleared at the start of the step.
                    if (seArg.all { it.isDigit() } || seArg.contains('=')) {
                        // Numeric or key=value arguments are not sound names
                    } else {
                        // Without a resolver or a match this stays null while the stop flag stays
                        // false, so the snapshot carries no sound to play.
                        lastTriggeredSeVfsPath = aliasResolver?.resolveSePath(seArg)
                        lastTriggeredSeLoop = isLoop
                        lastStopSeRequested = false
                    }
                } else {
                    // A missing, empty, 消去, off or stop argument requests that sound effects stop.
                    lastStopSeRequested = true
                    lastTriggeredSeVfsPath = null
                    lastTriggeredSeLoop = false
                }
            }
        }
    }

    // ─── Data read structs ─────────────────────────────────────────────────

    data class ChoiceOption(
        val text: String,
        val targetLabel: String
    )

    /**
     * One executed dialogue line, with the voice path as it was resolved when the line ran.
     */
    data class BacklogEntry(
        val scriptPath: String,
        val lineNumber: Int,
        val speaker: String?,
        val text: String,
        val voiceId: String?,
        val voiceVfsPath: String?
    )

    /**
     * Copy of the VM state at a stop; the triggered fields, flashTriggered, screenShakeDurationSec
     * and transitionSpec describe only the step that produced it.
     */
    data class VmSnapshot(
        val scriptPath: String,
        val instructionPointer: Int,
        val currentLineNumber: Int,
        val inGameDate: String,
        val routeName: String,
        val backgroundSymbol: String?,
        val backgroundVfsPath: String?,
        val overlayBgVfsPath: String?,
        val weatherEffect: String? = null, // "sakura" | "rain"
        val flashTriggered: Boolean = false,
        val activeSprites: Map<String, SpriteSlotState>,
        val currentFaceVfsPath: String? = null,
        val currentFaceOffsetX: Int = 0,
        val currentBgmSymbol: String?,
        val currentBgmVfsPath: String?,
        val triggeredSeVfsPath: String?,
        val triggeredSeLoop: Boolean,
        val stopSeRequested: Boolean,
        val triggeredMovieFile: String?,
        val triggeredRouteJumpLabel: String?,
        val triggeredDayEyeCatch: String? = null,
        val triggeredActionCharKey: String?,
        val triggeredActionName: String?,
        val screenShakeDurationSec: Float,
        val transitionSpec: TransitionSpec?,
        val currentSpeaker: String?,
        val currentText: String,
        val currentVoiceId: String?,
        val currentVoiceVfsPath: String?,
        val pendingChoices: List<ChoiceOption>
    )

    /**
     * Describes how the renderer should switch scenes. updateBgSlot0 and applyFdiOrFade fill every
     * field but fadeColorRgb, while the clear command sets only the name and duration.
     */
    data class TransitionSpec(
        /** Resolved effect name (crossfade / cut / モザイク / colorfade / an aliased fade name). */
        val effectName: String,
        val durationSec: Float,
        /** Render mode; 4 = mosaic. */
        val mode: Int = 0,
        /** Feather amount 0..7. */
        val feather: Int = 3,
        /** Optional fade colour. */
        val fadeColorRgb: String? = null,
    )

    /**
     * One visible character sprite as returned by the resolver; its centerX and distCode are
     * passed back to the resolver on the next chara command for that character.
     */
    data class SpriteSlotState(
        val charKey: String,
        val vfsPath: String,
        val centerX: Int,
        val distCode: String = "u",
        // Face image shown in the dialogue box for this character
        val faceVfsPath: String? = null,
        val faceOffsetX: Int = 0,
    )
}
