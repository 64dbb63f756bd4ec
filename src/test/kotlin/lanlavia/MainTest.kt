/*
 * Runs the command-line entry point in-process against a demo game built in a temporary folder,
 * capturing System.out as UTF-8 and checking the printed text and any files written. The game
 * directory is built lazily, after JUnit has filled the @TempDir field, and each test gets a fresh
 * instance and folder. One test launches a separate JVM on the same class path instead, so that
 * the no-argument path can run with GameData as its working directory.
 */
package lanlavia

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @TempDir
    lateinit var dir: File

    /**
     * This must be lazy because dir is injected after construction.
     */
    private val game by lazy { TestGame.demoGame(File(dir, "game")) }

    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // Autoflush and UTF-8 keep Japanese output intact; finally restores the real stdout even
        // if main throws.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            main(arrayOf(*args))
        } finally {
            System.setOut(saved)
        }
        return out.toString("UTF-8")
    }

    @Test
    fun `verify prints the pack table, the mounted count, the config and the parsed scenario`() {
        val out = run("verify", "--game-dir", game.path)
        // data1's signature was altered, so it shows INVALID; data2 is version 2 with no key
        // block, so it shows key 0 and N/A.
        assertContains(out, Regex("""data0\.pack\s+\| FilePackVer3\.1\s+\|\s+7 \| 0x[0-9a-f]{8} \| VALID"""))
        assertContains(out, Regex("""data1\.pack\s+\| FilePackVer3\.1\s+\|\s+1 \| 0x[0-9a-f]{8} \| INVALID"""))
        assertContains(out, Regex("""data2\.pack\s+\| FilePackVer2\.0\s+\|\s+1 \| 0x00000000 \| N/A \(v1\.0\)"""))
        // 7 entries in data0, 1 in data1 and 1 in data2 give 9.
        assertContains(out, "Total unique virtual files mounted: 9")
        assertContains(out, "System Config  : 'Demo' (1024x768, 0 voice channels, 0 CG groups)")
        assertContains(out, "Parsed ${TestGame.SCRIPT} : 13 AST nodes, 5 dialogue blocks")
    }

    @Test
    fun `list filters and limits`() {
        val out = run("list", "--filter", "画像", "--limit", "1", "--game-dir", game.path)
        // Three entries match but only one is printed, so ev01.b must be absent.
        assertContains(out, "Matched 3 entries (showing up to 1):")
        assertContains(out, Regex("""\[data0\.pack\s*] 画像\\bg_room\.argb\s+\| stored=\s+\d+ \| comp=0 \| enc=1"""))
        assertFalse(out.contains("ev01.b"))
    }

    @Test
    fun `extract writes raw files, decoded images, and skips an escaping path`() {
        val outDir = File(dir, "out")
        // The query "." matches every entry.
        val out = run("extract", ".", outDir.path, "--decode-images", "--game-dir", game.path)
        assertContains(out, "Extracting 9 matching entries")
        // Backslashes in the VFS path become folders; the script was stored in Shift_JIS, read
        // here as MS932.
        assertEquals(TestGame.SCRIPT_TEXT, File(outDir, TestGame.SCRIPT.replace('\\', '/')).readText(charset("MS932")))
        // With --decode-images the .argb file is replaced by a PNG, while the .b container is kept
        // and its layers are added as PNGs.
        assertFalse(File(outDir, "画像/bg_room.argb").exists())
        assertEquals(8, ImageIO.read(File(outDir, "画像/bg_room.png")).width)
        assertTrue(File(outDir, "画像/ev01.b").isFile)
        assertEquals(2, ImageIO.read(File(outDir, "画像/ev01_0_base.png")).width)
        assertEquals(4, ImageIO.read(File(outDir, "画像/ev01_1_face.png")).width)
        assertContains(out, "Skipped entry outside output directory: ..\\..\\escape.txt")
        // Neither the temp folder nor its parent may receive the skipped file.
        assertFalse(File(dir, "escape.txt").exists() || File(dir.parentFile, "escape.txt").exists())
    }

    @Test
    fun `inspect-script counts nodes and prints the first VM steps, or the raw source`() {
        val out = run("inspect-script", "sue_001_00.s", "--game-dir", game.path)
        assertContains(out, "Total AST Nodes : 13")
        assertContains(out, "Dialogue Blocks : 5")
        assertContains(out, "AVG Commands    : 5")
        assertContains(out, "Jump Labels     : [stay, leave, end]")
        assertContains(out, "1. [スィーリア] Good morning. [bgm=音楽\\theme.ogg]")
        assertContains(out, "3. A quiet day.")
        // Only the text after the marker is compared, with CRLF normalized to LF.
        assertEquals(TestGame.SCRIPT_TEXT.trim(), run("inspect-script", "sue_001_00.s", "--raw", "--game-dir", game.path)
            .substringAfter("--- Raw Script Content ---").trim().replace("\r\n", "\n"))
    }

    @Test
    fun `export-keys writes the portable key file`() {
        val out = run("export-keys", "--game-dir", game.path)
        val keys = File(game, "GameData/lanlavia.keys")
        assertContains(out, "Exported portable 512-byte key file -> ${keys.absolutePath} (512 bytes)")
        // The key file is fkey followed by icon, 256 bytes each, for 512 in all.
        assertTrue((TestGame.fkey + TestGame.icon).contentEquals(keys.readBytes()))
    }

    @Test
    fun `flushing play's log tee writes the log at once`() {
        val logFile = ByteArrayOutputStream()
        // BufferedOutputStream holds the bytes until flush, so the assertion shows that flush
        // reaches the log.
        TeeOutputStream(ByteArrayOutputStream(), BufferedOutputStream(logFile), Any()).apply { write("line\n".toByteArray()); flush() }
        assertEquals("line\n", logFile.toString())
    }

    @Test
    fun `no command runs verify in the game folder, an unknown one prints the usage`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // A separate JVM lets the working directory be GameData; stderr is merged so all output is
        // captured.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "lanlavia.MainKt")
            .directory(File(game, "GameData")).redirectErrorStream(true).start()
        val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
        // readBytes has already blocked until the stream ended, so this wait only checks that the
        // process exited within 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertContains(out, "Game Directory : ${game.canonicalPath}")
        assertContains(out, "Total unique virtual files mounted: 9")

        // The help text must list the inspect-script usage line.
        assertContains(run("help", "--game-dir", game.path), "inspect-script <vfs-query>")
    }
}
