package lanlavia.script

/**
 * Parsed scenario script.
 *
 * @property path  Virtual entry path of the script.
 * @property nodes Parsed nodes in order. Labels are emitted as [ScenarioNode.Label] inline.
 */
data class ScenarioScript(
    val path: String,
    val nodes: List<ScenarioNode>
) {
    fun dialogueNodes(): List<ScenarioNode.Dialogue> = nodes.filterIsInstance<ScenarioNode.Dialogue>()

    fun commandNodes(): List<ScenarioNode.Command> = nodes.filterIsInstance<ScenarioNode.Command>()

    /** Map of label names to node index (the index of the [ScenarioNode.Label] entry). */
    fun labelMap(): Map<String, Int> = buildMap {
        nodes.forEachIndexed { index, node ->
            if (node is ScenarioNode.Label) {
                // A repeated label name keeps the index of its last occurrence, because put
                // overwrites the earlier entry.
                put(node.name, index)
            }
        }
    }
}
