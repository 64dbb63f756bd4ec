/*
 * Runs the real play command on a background thread and steers its LibGDX window through the OS
 * with java.awt.Robot. The route goes from the title into gameplay, quick-saves, returns to the
 * title, quick-loads and finally quits. Inputs are given in the game's UI coordinates and
 * converted to screen pixels from the window's top-left corner, which is read on the LibGDX thread
 * once the app exists. Progress is checked by polling one pixel's colour against a predicate. The
 * test ends when main returns, and fails if the run threw or the log mentions an exception.
 */
package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import java.awt.Color
import java.awt.Point
import java.awt.Robot
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import lanlavia.TestGame
import lanlavia.main
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Plays the LibGDX window of `play` with real mouse and key events (needs a display with OpenGL). */
class LanlaviaGdxGameTest {
    @TempDir
    lateinit var dir: File

    /**
     * autoDelay pauses 40 ms after every Robot event, so the window can process each press and
     * release.
     */
    private val robot = Robot().apply { autoDelay = 40 }
    /**
     * Set once the window position is known; screen, click and waitForScreen must not run before
     * that.
     */
    private lateinit var origin: Point

    /** A point in the game's 1024x768 UI space, whose y grows upward. */
    private fun screen(ux: Int, uy: Int) = Point(origin.x + ux, origin.y + 768 - uy)

    /**
     * Presses and releases the left button at a UI point. For example, (350, 66) lands 702 pixels
     * below the window's top edge, since 768 - 66 = 702.
     */
    private fun click(ux: Int, uy: Int) {
        val p = screen(ux, uy)
        robot.mouseMove(p.x, p.y)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
    }

    /**
     * The extra 150 ms after each key gives the game time to react before the next event.
     */
    private fun key(code: Int) {
        robot.keyPress(code)
        robot.keyRelease(code)
        robot.delay(150)
    }

    /**
     * Polls the pixel at UI point (60, 700), near the top-left, every 100 ms for up to ten
     * seconds. It returns as soon as test accepts the colour, and otherwise fails with the
     * description.
     */
    private fun waitForScreen(what: String, test: (Color) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val p = screen(60, 700)
            if (test(robot.getPixelColor(p.x, p.y))) return
            robot.delay(100)
        }
        error("Timed out waiting for $what")
    }

    /**
     * Colour predicates for the sampled pixel: the test uses dark for the title, red for the first
     * line over the ABMP background and yellow for the PNG background.
     */
    private val dark = { c: Color -> c.red < 40 && c.green < 40 && c.blue < 50 }
    private val red = { c: Color -> c.red > 100 && c.green < 60 && c.blue < 80 }
    private val yellow = { c: Color -> c.red > 180 && c.green > 150 && c.blue < 90 }

    @Test
    fun `the LibGDX window plays from the title into gameplay and back, then quits`() {
        val game = TestGame.playableGame(File(dir, "game"))
        val finished = CompletableFuture<Unit>()
        // main blocks until the game ends, so it runs on its own thread and reports success or
        // failure through finished.
        thread(name = "gdx-main") {
            runCatching { main(arrayOf("play", "--game-dir", game.path)) }
                .onSuccess { finished.complete(Unit) }.onFailure { finished.completeExceptionally(it) }
        }
        // Gdx.app exists only once the LibGDX application has started, and postRunnable below
        // needs it.
        while (Gdx.app == null) Thread.sleep(50)
        val position = CompletableFuture<Point>()
        // The window is read on the LibGDX thread, and its position becomes the origin for every
        // UI-to-screen conversion.
        Gdx.app.postRunnable { (Gdx.graphics as Lwjgl3Graphics).window.let { position.complete(Point(it.positionX, it.positionY)) } }
        origin = position.get(20, TimeUnit.SECONDS)

        // The logo movie plays first; Escape skips it or the title intro after it.
        robot.delay(2500)
        key(KeyEvent.VK_ESCAPE)
        key(KeyEvent.VK_ESCAPE)
        click(350, 66) // START
        waitForScreen("the first line over the ABMP background", red)
        key(KeyEvent.VK_ENTER)
        waitForScreen("the PNG background", yellow)
        key(KeyEvent.VK_F5)
        // F5 is expected to write slot 0 as a properties file, with the second common line as its
        // preview and instruction pointer 4.
        val quick = File(game, "SaveData/slot_00.properties")
        val props = Properties().apply { quick.inputStream().use { load(it) } }
        assertEquals("Second common line." to "4", props.getProperty("dialoguePreview") to props.getProperty("ip"))

        // The script ends, the opening movie plays, and its missing next scenario leads to the title.
        key(KeyEvent.VK_ENTER)
        robot.delay(2500)
        click(500, 400) // skips the title intro
        click(350, 66)
        waitForScreen("gameplay started again", red)
        key(KeyEvent.VK_F9)
        key(KeyEvent.VK_ENTER) // confirms the quick load
        waitForScreen("the quick save restored", yellow)

        key(KeyEvent.VK_ESCAPE)
        waitForScreen("the title", dark)
        click(500, 400)
        click(750, 66) // QUIT asks first
        robot.delay(300)
        click(427, 343) // YES
        // Waiting for main to return shows that the YES click ended the app; an exception from the
        // run is rethrown here.
        finished.get(20, TimeUnit.SECONDS)
        assertFalse(File(game, "lanlavia.log").readText().contains("Exception"))
    }
}
