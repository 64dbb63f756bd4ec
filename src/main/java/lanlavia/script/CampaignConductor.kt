/*
 * Tracks campaign flags and decides which scenario script or movie plays next, using route and
 * select scripts read through the virtual file system. Construction parses the common route, four
 * heroine routes and the select file once into stage lists and label maps that are not changed
 * afterwards; only routeFlags changes at runtime. Callers pass each chosen label to
 * applyChoiceLabelEffect, which updates routeFlags. evaluateBranch then reads those flags to pick
 * a target label, and resolveRouteJumpLabel turns an external label into a stage. nextStageAfter
 * tries fixed transitions first, then the parsed sequences, then the next scenario file in path
 * order.
 */
package lanlavia.script

import lanlavia.pack.QlieVirtualFileSystem

/**
 * Centralized authority for campaign progress flags (mioflag, suiflag, noeflag, risflag),
 * branch evaluations during common routes, and dynamic scenario-transition mapping.
 */
class CampaignConductor(val vfs: QlieVirtualFileSystem) {

    /**
     * A unit of playable narrative progress within the game flow.
     */
    sealed interface CampaignStage {
        data class ScenarioFile(val vfsPath: String) : CampaignStage
        data class MoviePlayback(val movieFileName: String) : CampaignStage
        /**
         * A placeholder that is swapped for the first stage of that heroine's parsed route by
         * unwrapStage; nextStageAfter never treats it as the current stage.
         */
        data class HeroineRouteEntry(val heroineKey: String) : CampaignStage // mio, sui, noe, ris
    }

    /**
     * Predicted jump target from a branch evaluation.
     */
    data class BranchOutcome(
        val targetLabel: String,
        val isExternalRouteJump: Boolean
    )

    // Conductor Flag States
    val routeFlags: LinkedHashMap<String, Int> = linkedMapOf(
        "mioflag" to 0,
        "suiflag" to 0,
        "noeflag" to 0,
        "risflag" to 0,
        "game_routeflag_0" to 0,
        "game_routeflag_10" to 0
    )

    // Pre-parsed metadata
    val commonRouteSequence: List<CampaignStage>
    /**
     * Keyed by the same short keys that parseRouteSequence puts into HeroineRouteEntry. A route
     * whose file is missing maps to an empty list.
     */
    val heroineRoutes: Map<String, List<CampaignStage>>
    /**
     * Keys are lowercase label names with "@@" removed; values are lowercase keys that match
     * routeFlags.
     */
    val selectChoiceEffects: Map<String, String> // maps label name -> flag key to increment
    /**
     * Keys take the form "game_routeflag_N" built from the index in the script, so an index other
     * than 0 or 10 adds a new entry to routeFlags when it is applied.
     */
    val selectFlagAssignments: Map<String, Pair<String, Int>> // label name -> (flag key, absolute assignment value)

    /**
     * A missing script file gives an empty list or map instead of failing, so the conductor still
     * builds with partial data.
     */
    init {
        // Parse sequence files at startup
        commonRouteSequence = parseRouteSequence("シナリオ\\route.s")
        
        heroineRoutes = mapOf(
            "mio" to parseHeroineRoute("シナリオ\\route美桜.s", "VR_ED_MIO.ogv"),
            "sui" to parseHeroineRoute("シナリオ\\routeスィーリア.s", "VR_ED_Sui.ogv"),
            "noe" to parseHeroineRoute("シナリオ\\routeノエル.s", "VR_ED_Noel.ogv"),
            "ris" to parseHeroineRoute("シナリオ\\routeリサ.s", "VR_ED_Risa.ogv")
        )

        val parsedSelect = parseSelectEffects("シナリオ\\select.s")
        selectChoiceEffects = parsedSelect.first
        selectFlagAssignments = parsedSelect.second
    }

    /**
     * Evaluates a known branch label based on conductor flags.
     */
    fun evaluateBranch(branchName: String): BranchOutcome? {
        // For example "@@Kyo_011_08_Branch1 " becomes "kyo_011_08_branch1". The returned labels
        // keep their mixed case and "@@" prefix.
        val clean = branchName.removePrefix("@@").trim().lowercase()
        return when (clean) {
            "kyo_011_08_branch1" -> {
                val flag = routeFlags["mioflag"] ?: 0
                // For example mioflag 3 gives the external Branch1_0, and mioflag 2 stays internal
                // with Branch1_1.
                if (flag >= 3) {
                    BranchOutcome("@@kyo_011_08_Branch1_0", isExternalRouteJump = true)
                } else {
                    BranchOutcome("@@kyo_011_08_Branch1_1", isExternalRouteJump = false)
                }
            }
            "kyo_013_06_branch1" -> {
                val flag = routeFlags["game_routeflag_0"] ?: 0
                // Only an exact 0 leads to the external jump; any other value, negative included,
                // stays internal.
                if (flag == 0) {
                    BranchOutcome("@@kyo_013_06_Branch1_0", isExternalRouteJump = true)
                } else {
                    BranchOutcome("@@kyo_013_06_Branch1_1", isExternalRouteJump = false)
                }
            }
            else -> null // Unknown branch
        }
    }

    /**
     * Maps an external jump target label to its respective CampaignStage scenario/movie.
     */
    fun resolveRouteJumpLabel(labelName: String): CampaignStage? {
        val clean = labelName.removePrefix("@@").trim().lowercase()
        return when (clean) {
            "kyo_013_06_branch1_0", "kyo_013_06_sel1_1" -> {
                CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_013_09.s")
            }
            "kyo_011_08_branch1_0" -> {
                // Gives null when the mio route list is empty.
                heroineRoutes["mio"]?.firstOrNull()
            }
            "kyo_014a_04_sel1_0" -> {
                CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_014c_00.s")
            }
            "kyo_014a_04_sel1_1" -> {
                CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_014b_00.s")
            }
            else -> null
        }
    }

    /**
     * Returns the subsequent stage of the campaign progression pipeline after the given file/movie is completed.
     */
    fun nextStageAfter(currentScriptOrMovie: String): CampaignStage? {
        // For example "シナリオ/共通/KYO_013_08.s" gives normCurrent "シナリオ\共通\kyo_013_08.s" and fileOnly
        // "kyo_013_08.s".
        val normCurrent = currentScriptOrMovie.replace('/', '\\').lowercase()
        val fileOnly = normCurrent.substringAfterLast('\\')
        
        // Fixed transitions that bypass the parsed sequences
        when (fileOnly) {
            "kyo_013_08.s" -> return heroineRoutes["sui"]?.firstOrNull()
            "kyo_014c_09.s" -> return heroineRoutes["ris"]?.firstOrNull()
            "kyo_014b_02.s" -> return heroineRoutes["noe"]?.firstOrNull()
            "vr_op.ogv" -> return CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_002_00.s")
            "kyo_013_06.s" -> return CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_013_07.s")
            "kyo_013_07.s" -> return CampaignStage.ScenarioFile("シナリオ\\共通\\kyo_013_08.s")
        }

        // A scenario stage matches on its full path or on its file name alone, so a bare file name
        // also works. A movie stage matches on its file name without regard to case.
        fun matches(stage: CampaignStage): Boolean {
            return when (stage) {
                is CampaignStage.ScenarioFile -> stage.vfsPath.lowercase() == normCurrent || stage.vfsPath.lowercase().endsWith("\\" + fileOnly)
                is CampaignStage.MoviePlayback -> stage.movieFileName.equals(fileOnly, ignoreCase = true)
                is CampaignStage.HeroineRouteEntry -> false
            }
        }

        // 1. Search common sequence
        val commonIdx = commonRouteSequence.indexOfFirst { matches(it) }
        // A match on the last common stage does not return here; the search goes on to the heroine
        // lists.
        if (commonIdx >= 0) {
            if (commonIdx + 1 < commonRouteSequence.size) {
                // Returns null, without trying later searches, when the next stage is a heroine
                // placeholder whose route is empty.
                return commonRouteSequence[commonIdx + 1].unwrapStage()
            }
        }

        // 2. Search heroine specific sequences
        for ((_, heroineStages) in heroineRoutes) {
            val heroIdx = heroineStages.indexOfFirst { matches(it) }
            if (heroIdx >= 0) {
                if (heroIdx + 1 < heroineStages.size) {
                    return heroineStages[heroIdx + 1].unwrapStage()
                }
            }
        }

        // 3. Fallback: next scenario file in path order under "シナリオ\"
        val allScenarios = vfs.listEntries("シナリオ\\")
            .filter { it.path.endsWith(".s", ignoreCase = true) && it.path.count { c -> c == '\\' } >= 2 }
            .sortedBy { it.normalizedPath }

        // The lookup succeeds only when normalizedPath has the same lowercase, backslash form as
        // normCurrent.
        val curIdx = allScenarios.indexOfFirst { it.normalizedPath == normCurrent }
        if (curIdx >= 0 && curIdx + 1 < allScenarios.size) {
            val nextEntry = allScenarios[curIdx + 1]
            // Returns the entry's stored path, not the lowercased form.
            return CampaignStage.ScenarioFile(nextEntry.path)
        }

        return null
    }

    /**
     * Unwraps only one level and gives null for an unknown key or an empty route.
     */
    private fun CampaignStage.unwrapStage(): CampaignStage? {
        return when (this) {
            is CampaignStage.HeroineRouteEntry -> heroineRoutes[heroineKey]?.firstOrNull()
            else -> this
        }
    }

    /**
     * Increment/assign flag values when a choice label is chosen.
     */
    fun applyChoiceLabelEffect(labelName: String) {
        val clean = labelName.removePrefix("@@").trim().lowercase()
        val flag = selectChoiceEffects[clean]
        if (flag != null) {
            // A key missing from the map counts as 0, so an unseen flag becomes 1; for example
            // suiflag 2 becomes 3.
            routeFlags[flag] = (routeFlags[flag] ?: 0) + 1
        }

        // Check for absolute flag assignments (like Game_RouteFlag[0] = 1)
        val pair = selectFlagAssignments[clean]
        if (pair != null) {
            // One label can both increment a heroine flag and set a route flag; the increment is
            // applied first.
            routeFlags[pair.first] = pair.second
        }
    }

    /**
     * Evaluates which heroine route receives the highest flag score.
     */
    fun selectWinningHeroine(): String {
        val keys = listOf("mioflag", "suiflag", "noeflag", "risflag")
        // On a tie, maxByOrNull keeps the earliest key in the list, so with all four flags at 0
        // the result is "mio".
        val best = keys.maxByOrNull { routeFlags[it] ?: 0 }
        return best?.removeSuffix("flag") ?: "sui" // returns "mio", "sui", "noe", "ris"
    }

    // ─── Private Parsing Helpers ──────────────────────────────────────────────────

    private fun parseRouteSequence(routeVfsPath: String): List<CampaignStage> {
        if (!vfs.exists(routeVfsPath)) return emptyList()
        val text = vfs.readTextShiftJis(routeVfsPath)
        val stages = mutableListOf<CampaignStage>()
        // Captures the quoted path of a \jmp or \sub command that targets the @@TOP label.
        val jmpRegex = Regex("""\\(?:jmp|sub)\s*,\s*@@TOP\s*,\s*"([^"]+)"""", RegexOption.IGNORE_CASE)

        text.lineSequence().forEach { line ->
            val trimmed = line.trim()
            // Heroine markers are checked before the jump pattern, so a marker line never adds a
            // scenario stage.
            if (trimmed.startsWith("@@@Route美桜", true)) {
                stages.add(CampaignStage.HeroineRouteEntry("mio"))
            } else if (trimmed.startsWith("@@@Routeスィーリア", true)) {
                stages.add(CampaignStage.HeroineRouteEntry("sui"))
            } else if (trimmed.startsWith("@@@Routeノエル", true)) {
                stages.add(CampaignStage.HeroineRouteEntry("noe"))
            } else if (trimmed.startsWith("@@@Routeリサ", true)) {
                stages.add(CampaignStage.HeroineRouteEntry("ris"))
            } else {
                val result = jmpRegex.find(trimmed)
                if (result != null) {
                    val target = result.groupValues[1].replace('/', '\\')
                    // A jump to the opening movie script becomes a movie stage. Other targets are
                    // kept only if they exist in the file system, so missing files drop out
                    // silently.
                    if (target.endsWith("OP_Movie.s", true)) {
                        stages.add(CampaignStage.MoviePlayback("VR_OP.ogv"))
                    } else if (vfs.exists(target)) {
                        stages.add(CampaignStage.ScenarioFile(target))
                    }
                }
            }
        }
        return stages
    }

    private fun parseHeroineRoute(routeVfsPath: String, edMovieName: String): List<CampaignStage> {
        if (!vfs.exists(routeVfsPath)) return emptyList()
        val text = vfs.readTextShiftJis(routeVfsPath)
        val stages = mutableListOf<CampaignStage>()
        val jmpRegex = Regex("""\\(?:jmp|sub)\s*,\s*@@TOP\s*,\s*"([^"]+)"""", RegexOption.IGNORE_CASE)

        text.lineSequence().forEach { line ->
            val trimmed = line.trim()
            val result = jmpRegex.find(trimmed)
            if (result != null) {
                val target = result.groupValues[1].replace('/', '\\')
                if (target.endsWith("ED_Movie.s", true)) {
                    stages.add(CampaignStage.MoviePlayback(edMovieName))
                } else if (vfs.exists(target)) {
                    stages.add(CampaignStage.ScenarioFile(target))
                }
            }
        }
        // Appends the ending movie when the script had no ED_Movie.s jump. A missing route file
        // still returns an empty list, with no movie.
        if (stages.none { it is CampaignStage.MoviePlayback }) {
            stages.add(CampaignStage.MoviePlayback(edMovieName))
        }
        return stages
    }

    private fun parseSelectEffects(selectVfsPath: String): Pair<Map<String, String>, Map<String, Pair<String, Int>>> {
        if (!vfs.exists(selectVfsPath)) return emptyMap<String, String>() to emptyMap()
        val text = vfs.readTextShiftJis(selectVfsPath)
        val incMap = HashMap<String, String>()
        val assignMap = HashMap<String, Pair<String, Int>>()
        
        var currentLabel: String? = null
        // Only "++" on the four heroine flags counts; other \cal lines are ignored.
        val flagIncRegex = Regex("""\\cal\s*,\s*(mioflag|suiflag|noeflag|risflag)\+\+""", RegexOption.IGNORE_CASE)
        val flagAssignRegex = Regex("""\\cal\s*,\s*Game_RouteFlag\[(\d+)\]\s*=\s*(\d+)""", RegexOption.IGNORE_CASE)

        text.lineSequence().forEach { line ->
            val trimmed = line.trim()
            // Each line that starts with "@@" begins a new label, and later effect lines attach to
            // it. Lines before the first label are ignored.
            if (trimmed.startsWith("@@")) {
                currentLabel = trimmed.removePrefix("@@").trim().lowercase()
            } else if (currentLabel != null) {
                val incResult = flagIncRegex.find(trimmed)
                if (incResult != null) {
                    // If a label has more than one increment line, the last one wins because later
                    // writes replace earlier ones.
                    incMap[currentLabel!!] = incResult.groupValues[1].lowercase()
                }
                val assignResult = flagAssignRegex.find(trimmed)
                if (assignResult != null) {
                    val idx = assignResult.groupValues[1]
                    // The pattern allows digits only, so toIntOrNull fails only on overflow, which
                    // gives 0.
                    val value = assignResult.groupValues[2].toIntOrNull() ?: 0
                    // For example "\cal,Game_RouteFlag[10]=1" under "@@Sel_A" stores "sel_a"
                    // mapped to ("game_routeflag_10", 1).
                    assignMap[currentLabel!!] = "game_routeflag_$idx" to value
                }
            }
        }
        return incMap to assignMap
    }
}
