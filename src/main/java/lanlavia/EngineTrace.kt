/*
 * Gives process-wide timing helpers and a trace logger whose settings are read from system
 * properties once, when the object is first used. log prints through println, so its lines go to
 * whatever System.out is at that time.
 */
package lanlavia

import java.lang.management.ManagementFactory

object EngineTrace {
    /**
     * Tracing stays on for any value except "off", in any case.
     */
    val enabled: Boolean = !System.getProperty("lanlavia.trace", "on").equals("off", ignoreCase = true)
    val nestedTraceEnabled: Boolean = System.getProperty("lanlavia.trace.nested", "off").equals("on", ignoreCase = true)
    /**
     * A value that is not a number, such as "fast", falls back to 25.
     */
    private val slowFrameMs: Long = System.getProperty("lanlavia.trace.slowFrameMs", "25")?.toLongOrNull() ?: 25L
    private val startNanos: Long = System.nanoTime()
    private val lock = Any()

    fun nowNanos(): Long = System.nanoTime()

    /**
     * Integer division truncates, so 1.9 ms elapsed gives 1.
     */
    fun msSince(sinceNanos: Long): Long = (System.nanoTime() - sinceNanos) / 1_000_000L

    fun msSinceProcessStart(): Long = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().startTime

    fun elapsedMs(): Long = (System.nanoTime() - startNanos) / 1_000_000L

    fun slowFrameThresholdMs(): Long = slowFrameMs

    fun id(target: Any?): String = target?.let { "@${Integer.toHexString(System.identityHashCode(it))}" } ?: "null"

    fun log(message: String) {
        if (!enabled) return
        synchronized(lock) {
            println("[trace +${elapsedMs()}ms] $message")
        }
    }
}
