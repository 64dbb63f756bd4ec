package lanlavia.script

/** Sealed AST node for a parsed scenario script. */
sealed interface ScenarioNode {
    /**
     * 1-based source line. For Dialogue it is the line of the voice or speaker tag that opened the
     * block, or else of its first text line.
     */
    val lineNumber: Int

    /** @@label — branch target. */
    data class Label(override val lineNumber: Int, val name: String) : ScenarioNode

    /** @@@path — include of another script file. */
    data class Include(override val lineNumber: Int, val targetPath: String) : ScenarioNode

    /** ^command,arg1,arg2 — control flow and engine command. */
    data class Command(
        override val lineNumber: Int,
        val name: String,
        val args: List<String>,
    ) : ScenarioNode

    /** \function(args) — engine/runtime directive. */
    data class EngineCall(
        override val lineNumber: Int,
        val directive: String,
        val rawBody: String,
    ) : ScenarioNode

    /** Plain dialogue / narration block. */
    data class Dialogue(
        override val lineNumber: Int,
        val voiceId: String?,
        val speaker: String?,
        val text: String,
    ) : ScenarioNode
}
