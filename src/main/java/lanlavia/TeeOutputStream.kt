package lanlavia

import java.io.OutputStream

/**
 * Every write goes to both the console and the log under one lock. A lock shared by several tees
 * keeps their output from interleaving mid-write.
 */
internal class TeeOutputStream(
    private val console: OutputStream,
    private val log: OutputStream,
    private val lock: Any
) : OutputStream() {

    private var lastFileFlushMs = System.currentTimeMillis()

    override fun write(value: Int) {
        synchronized(lock) {
            console.write(value)
            log.write(value)
            maybeFlushFile()
        }
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        synchronized(lock) {
            console.write(bytes, offset, length)
            log.write(bytes, offset, length)
            maybeFlushFile()
        }
    }

    // The log stream is flushed at most once per interval
    private fun maybeFlushFile() {
        val now = System.currentTimeMillis()
        // With 250 ms, the writes flush the log at most four times per second. Bytes written after
        // the last flush stay buffered until a later write passes the interval or flush runs.
        if (now - lastFileFlushMs >= FLUSH_INTERVAL_MS) {
            lastFileFlushMs = now
            log.flush()
        }
    }

    /**
     * Flushes the console and the log, so what was written so far reaches the log file.
     */
    override fun flush() {
        synchronized(lock) {
            console.flush()
            log.flush()
        }
    }

    private companion object {
        const val FLUSH_INTERVAL_MS = 250L
    }
}
