/*
 * Sets up a runtime log file: it creates the parent directory if needed, writes a start header,
 * then replaces System.out and System.err with tee streams. Both tee streams share one buffered
 * file stream and one lock. A shutdown hook flushes that buffer at exit.
 */
package lanlavia

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.charset.Charset
import java.time.Instant

internal object DesktopFileLogging {
    fun install(logFile: File) {
        val parent = logFile.absoluteFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("Could not create log directory: ${parent.absolutePath}")
        }

        // Passing false truncates any earlier log, and the 256 KiB buffer means file contents can
        // lag behind until a flush.
        val buffered = BufferedOutputStream(FileOutputStream(logFile, false), 256 * 1024)
        val header = "=== Lanlavia Romanze runtime log started ${Instant.now()} ===\n"
        buffered.write(header.toByteArray(Charset.defaultCharset()))
        // Flushing straight away puts the header on disk even if the process dies before more
        // output.
        buffered.flush()

        // Both tee streams get this one lock because they write into the same buffered stream.
        val lock = Any()
        val console = Charset.defaultCharset()
        System.setOut(PrintStream(TeeOutputStream(System.out, buffered, lock), true, console))
        System.setErr(PrintStream(TeeOutputStream(System.err, buffered, lock), true, console))

        Runtime.getRuntime().addShutdownHook(
            Thread {
                // runCatching keeps a failing flush from throwing inside the shutdown hook.
                runCatching { buffered.flush() }
            }
        )
    }
}
