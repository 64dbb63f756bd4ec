/*
 * Aspect-ratio modes with long and short labels, cycled in declaration order by next().
 */
package lanlavia.save

enum class AspectRatioMode(val displayName: String, val shortName: String) {
    ORIGINAL_4_3("4:3 Original (Fit)", "4:3"),
    FILL_WIDE_PAN("Wide Pan & Scan", "Pan"),
    EXTEND_WIDE("Extended Wide", "Extend"),
    STRETCH_FULL("Full Stretch", "Stretch");

    fun next(): AspectRatioMode {
        val vals = values()
        // STRETCH_FULL (ordinal 3) wraps to ORIGINAL_4_3, because 4 % 4 is 0.
        return vals[(this.ordinal + 1) % vals.size]
    }
}
