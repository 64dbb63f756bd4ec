/*
 * Holds one save slot's captured state, including script positions, dates, dialogue preview,
 * background and music references, route flags and a thumbnail file. Sprite layout is kept as one
 * serialized string, which parseSprites turns back into sprite states keyed by slot.
 */
package lanlavia.save

import java.io.File

import lanlavia.script.ScenarioVm

data class SaveSlotMetadata(
    val slotNumber: Int,
    val scriptPath: String,
    val instructionPointer: Int,
    val routeScriptPath: String,
    val routeInstructionPointer: Int,
    val inGameDate: String,
    val routeName: String,
    val realTimestamp: String,
    val speaker: String?,
    val dialoguePreview: String,
    val backgroundSymbol: String?,
    val backgroundVfsPath: String?,
    val bgmSymbol: String?,
    val bgmVfsPath: String?,
    val spritesSerialized: String,
    val routeFlags: Map<String, Int>,
    val thumbnailFile: File?
) {
    // Entries are separated by ';', each entry is "slot|path|x"; malformed entries are skipped.
    fun parseSprites(): Map<String, ScenarioVm.SpriteSlotState> {
        if (spritesSerialized.isBlank()) return emptyMap()
        val result = mutableMapOf<String, ScenarioVm.SpriteSlotState>()
        spritesSerialized.split(';').forEach { item ->
            val p = item.split('|')
            if (p.size == 3) {
                val slot = p[0]
                val path = p[1]
                // An x offset that is empty or not numeric falls back to 512, so the entry is kept
                // rather than dropped.
                val dx = p[2].toIntOrNull() ?: 512
                // A repeated slot name overwrites the earlier entry, so the last one wins.
                result[slot] = ScenarioVm.SpriteSlotState(slot, path, dx)
            }
        }
        return result
    }
}
