/*
 * Turns scenario script text into a flat list of nodes in one pass over trimmed lines. Includes,
 * labels, commands, engine directives and voice cues each become a node or cue at once, while
 * other lines build up a pending dialogue block with an optional voice and speaker. A blank line,
 * or any include, label, command, directive or voice line, flushes that block into a Dialogue
 * node, and a last flush after the loop catches a block that runs to the end of input. Comment
 * lines are skipped without flushing, so a block can continue past them.
 */
package lanlavia.script

/**
 * Parses scenario text into [ScenarioScript].
 *
 * Handles command lines (`^name,arg`), engine directives (`\name(...)`),
 * includes (`@@@path`), branch labels (`@@name`), and dialogue blocks in
 * both `[...]` and `【...】` form.
 */
object ScenarioParser {
    /**
     * Matches only a line that is a single bracketed tag; "[a]b" does not match.
     */
    private val bracketTagRegex = Regex("""^\[([^\]]+)\]$""")
    /**
     * Captures the speaker inside 【】 and the rest of the line as text, which may be empty.
     */
    private val jpSpeakerRegex = Regex("""^【([^】]+)】(.*)$""")
    /**
     * Example: "aa01,Eve,「Hi」" gives voice "aa01", speaker "Eve" and text "「Hi」"; the speaker
     * field cannot contain a comma, 「 or a double quote.
     */
    private val inlineVoiceSpeakerRegex =
        Regex("""^([A-Za-z0-9_]+),([^,「"]+),(.*)$""")

    fun parse(scriptPath: String, content: String): ScenarioScript {
        val lines = content.lines()
        val nodes = mutableListOf<ScenarioNode>()

        var pendingVoice: String? = null
        var pendingSpeaker: String? = null
        // Line number given to the next Dialogue, set by the first voice, speaker or text line of
        // the block.
        var pendingLineNumber = 1
        val pendingDialogueLines = mutableListOf<String>()

        // A block of only whitespace adds no node, but its voice and speaker are still cleared, so
        // a cue with no text is dropped.
        fun flushPendingDialogue() {
            if (pendingDialogueLines.isEmpty()) return
            val text = pendingDialogueLines.joinToString("\n").trim()
            if (text.isNotEmpty()) {
                nodes += ScenarioNode.Dialogue(
                    lineNumber = pendingLineNumber,
                    voiceId = pendingVoice,
                    speaker = pendingSpeaker,
                    text = text,
                )
            }
            pendingVoice = null
            pendingSpeaker = null
            pendingDialogueLines.clear()
        }

        for ((idx, rawLine) in lines.withIndex()) {
            val lineNum = idx + 1
            val line = rawLine.trim()
            if (line.isEmpty()) {
                flushPendingDialogue()
                continue
            }

            if (line.startsWith("//") || line.startsWith(";")) {
                continue
            }
            // Checked before "@@" because every include line also starts with "@@".
            if (line.startsWith("@@@")) {
                flushPendingDialogue()
                nodes += ScenarioNode.Include(lineNum, line.removePrefix("@@@").trim())
                continue
            }
            if (line.startsWith("@@")) {
                flushPendingDialogue()
                nodes += ScenarioNode.Label(lineNum, line.removePrefix("@@").trim())
                continue
            }
            if (line.startsWith("^")) {
                flushPendingDialogue()
                // Example: `^jump, "x" ,y` gives name "jump" and args ["x", "y"], since each part
                // is trimmed and then stripped of surrounding quotes.
                val parts = line.removePrefix("^").trim().split(',')
                    .map { it.trim().trim('"') }
                val name = parts.firstOrNull().orEmpty()
                val args = if (parts.size > 1) parts.subList(1, parts.size) else emptyList()
                nodes += ScenarioNode.Command(lineNum, name, args)
                continue
            }
            if (line.startsWith("\\")) {
                flushPendingDialogue()
                val body = line.removePrefix("\\").trim()
                // The directive name ends at the first space, parenthesis or comma.
                val splitIdx = body.indexOfFirst { it == ' ' || it == '(' || it == ',' }
                // When no separator exists, or the body starts with one, the whole body is the
                // directive and rawBody is empty; "\bg(1,2)" gives "bg" and "(1,2)".
                val directive = if (splitIdx > 0) body.substring(0, splitIdx) else body
                val rawBody = if (splitIdx > 0) body.substring(splitIdx).trim() else ""
                nodes += ScenarioNode.EngineCall(lineNum, directive, rawBody)
                continue
            }
            if (line.startsWith("%")) {
                // Voice cue before a dialogue block.
                flushPendingDialogue()
                // The flush just above means a "%" cue always opens a new block.
                pendingVoice = line.removePrefix("%").trim()
                pendingLineNumber = lineNum
                continue
            }

                    val bracketTag = bracketTagRegex.matchEntire(line)
                    if (bracketTag != null) {
                        val content = bracketTag.groupValues[1].trim()
                        // Distinguish a voice ID ([voice_aa022]) from a speaker name
                        // ([イブ_ETRIA]).  Voice IDs contain an underscore and digits.
                        val isVoiceId = looksLikeVoiceId(content)
                        when {
                            // Tags are taken in order: a voice-like tag counts as the voice only
                            // before any text and while no voice is set, the next tag becomes the
                            // speaker, and any later tag is kept verbatim, brackets included, as
                            // dialogue text.
                            isVoiceId && pendingVoice == null && pendingDialogueLines.isEmpty() -> {
                                pendingVoice = content
                                pendingLineNumber = lineNum
                            }
                            pendingSpeaker == null && pendingDialogueLines.isEmpty() -> {
                                pendingSpeaker = content
                                pendingLineNumber = lineNum
                            }
                            else -> {
                                if (pendingDialogueLines.isEmpty() && pendingVoice == null && pendingSpeaker == null) pendingLineNumber = lineNum
                                pendingDialogueLines += line
                            }
                        }
                        continue
                    }

                    val jpMatch = jpSpeakerRegex.matchEntire(line)
                    val inlineMatch = inlineVoiceSpeakerRegex.matchEntire(line)
                    when {
                        // The inline form is tried before the 【】 form, and either one only starts
                        // a block while no text is buffered; mid-block such lines are appended as
                        // plain text.
                        inlineMatch != null && pendingDialogueLines.isEmpty() -> {
                            val voiceId = inlineMatch.groupValues[1].trim()
                            // A voice field of "none", in any case, leaves the block with no
                            // voice.
                            pendingVoice = voiceId.takeUnless { it.equals("none", ignoreCase = true) }
                            pendingSpeaker = inlineMatch.groupValues[2].trim()
                            pendingLineNumber = lineNum
                            pendingDialogueLines += inlineMatch.groupValues[3].trim()
                        }
                        jpMatch != null && pendingDialogueLines.isEmpty() -> {
                            pendingSpeaker = jpMatch.groupValues[1].trim()
                            pendingLineNumber = lineNum
                            val rest = jpMatch.groupValues[2].trim()
                            // With an empty remainder the buffer stays empty, so a following tag
                            // or speaker line can still replace this speaker.
                            if (rest.isNotEmpty()) pendingDialogueLines += rest
                        }
                        else -> {
                            // A voice or speaker tag before the text keeps its own line number.
                            if (pendingDialogueLines.isEmpty() && pendingVoice == null && pendingSpeaker == null) pendingLineNumber = lineNum
                            pendingDialogueLines += line
                        }
                    }
                }

        flushPendingDialogue()
        return ScenarioScript(scriptPath, nodes)
    }

    /**
     * Heuristic: a tag is a voice ID if it contains an underscore, at least
     * one digit and no spaces (e.g. "voice_aa022", "eve_aa001").
     */
    private fun looksLikeVoiceId(tag: String): Boolean {
        // Example: "eve_aa001" is a voice ID, but "name_x" is not because it has no digit.
        return tag.contains('_') && tag.any { it.isDigit() } && !tag.contains(' ')
    }
}
