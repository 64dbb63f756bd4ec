/*
 * Orders pack entries by the natural ascending order of their path values, unchanged.
 */
package lanlavia.gdx

import java.util.Comparator
import kotlin.comparisons.compareValues
import lanlavia.pack.QliePackEntry

class SortedByPathComparator : Comparator<QliePackEntry> {
    override fun compare(a: QliePackEntry, b: QliePackEntry): Int {
        return compareValues(a.path, b.path)
    }
}
