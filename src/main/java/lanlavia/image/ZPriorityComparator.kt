/*
 * Orders evaluated layer states by ascending zPriority through compareValues, so lower values come
 * before higher ones.
 */
package lanlavia.image

import java.util.Comparator
import kotlin.comparisons.compareValues

class ZPriorityComparator : Comparator<AbmotionParser.EvaluatedLayerState> {
    override fun compare(a: AbmotionParser.EvaluatedLayerState, b: AbmotionParser.EvaluatedLayerState): Int {
        return compareValues(a.zPriority, b.zPriority)
    }
}
