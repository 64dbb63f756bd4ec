/*
 * Orders pack entries by ascending normalizedPath, using the natural ordering that compareValues
 * applies to that value.
 */
package lanlavia.gdx

import java.util.Comparator
import kotlin.comparisons.compareValues
import lanlavia.pack.QliePackEntry

class SortedByNormalizedPathComparator : Comparator<QliePackEntry> {
    override fun compare(a: QliePackEntry, b: QliePackEntry): Int {
        return compareValues(a.normalizedPath, b.normalizedPath)
    }
}
