/*
 * Launches the legacy Swing player through main and works its window with java.awt.Robot. Results
 * are checked through the status label text, modal dialogs and sampled screen pixels. Every Swing
 * read goes through onEdt, which runs it on the event dispatch thread and waits. waitFor polls
 * such a read until it gives a non-null value or eight seconds pass. The run covers stepping,
 * quick save and load, auto mode, the backlog, switching scripts, clicking the canvas and wrapping
 * a long Japanese line.
 */
package lanlavia.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import lanlavia.TestGame
import lanlavia.main
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Drives the Swing window of `play --legacy-swing` with real mouse and key events (needs a display). */
class LanlaviaDesktopAppTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each Robot event is followed by a 30 ms pause.
     */
    private val robot = Robot().apply { autoDelay = 30 }

    /**
     * Runs block on the event dispatch thread and waits for it; a block that returns null gives
     * null through the unchecked cast.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Probes every 50 ms; the first non-null result is returned, and after 8 seconds the test
     * fails with the description.
     */
    private fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < deadline) {
            onEdt(probe)?.let { return it }
            Thread.sleep(50)
        }
        error("Timed out waiting for $what")
    }

    /**
     * Yields the component itself, then all its descendants depth first.
     */
    private fun all(c: Component): Sequence<Component> =
        sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())

    /**
     * Clicks at an offset inside the component, its centre by default, using a screen position
     * read on the EDT.
     */
    private fun click(c: Component, x: Int = c.width / 2, y: Int = c.height / 2) {
        val at = onEdt { c.locationOnScreen }
        robot.mouseMove(at.x + x, at.y + y)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
    }

    private fun key(code: Int) {
        robot.keyPress(code)
        robot.keyRelease(code)
    }

    /**
     * Compares red, green and blue separately, each within 12; for example, an expected red of
     * 0x40 accepts 0x34 to 0x4C.
     */
    private fun near(expected: Int, actual: Color) = assertTrue(
        listOf(16, 8, 0).all { kotlin.math.abs(((expected shr it) and 0xFF) - ((actual.rgb shr it) and 0xFF)) <= 12 },
        "expected %06x, got %06x".format(expected, actual.rgb and 0xFFFFFF),
    )

    @Test
    fun `the Swing window plays a scenario by mouse and keyboard`() {
        val game = TestGame.demoGame(File(dir, "game"))
        // Adds data5.pack with a script of 40 repeats of a four-character line without spaces,
        // used for the wrapping check at the end.
        TestGame.writePack(File(game, "GameData/data5.pack"), listOf(TestGame.text("シナリオ\\long.s", "長い台詞".repeat(40))))
        // The font copied in as LanlaviaCustomV4.ttf is expected in the backlog, so this DejaVu
        // Sans file must exist on the machine.
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(File(game, "LanlaviaCustomV4.ttf"))
        // main returns while the window keeps running, so the test next waits for the frame to
        // show.
        main(arrayOf("play", "--legacy-swing", "--game-dir", game.path))

        val frame = waitFor("the window") { Window.getWindows().filterIsInstance<JFrame>().firstOrNull { it.isShowing } }
        val parts = onEdt { all(frame).toList() }
        // The parts are collected once, so later lookups only find components present at this
        // point.
        val canvas = parts.filterIsInstance<LanlaviaDesktopApp.StageCanvas>().single()
        // The status label is the JLabel placed directly on the content pane.
        val status = parts.filterIsInstance<JLabel>().first { it.parent == frame.contentPane }
        fun button(prefix: String) = parts.filterIsInstance<JButton>().first { onEdt { it.text }.startsWith(prefix) }
        fun waitStatus(text: String) = waitFor("status '$text'") { status.text.takeIf { text in it } }
        fun modal(title: String?) = waitFor("dialog $title") {
            Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && (title == null || it.title == title) }
        }

        // Node 4 of 13 is the first stop; after it, pixels are sampled near the top-left and near
        // the bottom centre of the canvas.
        waitStatus("Node: 4/13 | BG: bg_room | BGM: theme")
        robot.delay(300)
        near(0x406080, robot.getPixelColor(onEdt { canvas.locationOnScreen.x } + 100, onEdt { canvas.locationOnScreen.y } + 100))
        near(0xC02020, robot.getPixelColor(onEdt { canvas.locationOnScreen.x + canvas.width / 2 }, onEdt { canvas.locationOnScreen.y + canvas.height - 8 }))

        click(button("Next"))
        waitStatus("Node: 5/13")
        // F9 before any quick save opens a message saying none was found, and Enter closes it.
        key(KeyEvent.VK_F9)
        val noSave = modal(null)
        assertContains(onEdt { all(noSave).filterIsInstance<JOptionPane>().single().message.toString() }, "No QuickSave found")
        key(KeyEvent.VK_ENTER)
        waitFor("the message to close") { noSave.takeUnless { it.isShowing } }
        // F5 saves the current node, 5, to kotlin_quicksave.properties.
        key(KeyEvent.VK_F5)
        waitStatus("QuickSaved to kotlin_quicksave.properties (line/node 5)")

        key(KeyEvent.VK_SPACE)
        waitStatus("Node: 6/13")
        robot.delay(200)
        // The click at y 268 (180 + 64 + 24) and Enter carry the scenario on, so that the backlog
        // holds four full-stop lines.
        click(canvas, canvas.width / 2, 180 + 64 + 24)
        key(KeyEvent.VK_ENTER)
        key(KeyEvent.VK_L)
        val backlog = modal("Dialogue Backlog")
        val area = onEdt { all(backlog).filterIsInstance<JTextArea>().single() }
        assertEquals(listOf("Good morning.", "A quiet day.", "You leave.", "The end."), onEdt { area.text }.lines().filter { it.endsWith(".") })
        // The backlog uses the font file copied in above.
        assertEquals("DejaVu Sans", onEdt { area.font.family })
        onEdt { backlog.dispose() }

        // Q.Load returns to node 5. Clicking Auto: OFF turns auto mode on, the script reaches node
        // 6 by itself, and the button then reads Auto: ON.
        click(button("Q.Load"))
        waitStatus("Node: 5/13")
        click(button("Q.Save"))
        waitStatus("QuickSaved")
        click(button("Auto: OFF"))
        waitStatus("Node: 6/13")
        click(button("Auto: ON"))
        click(button("Backlog"))
        modal("Dialogue Backlog").let { onEdt { it.dispose() } }

        // Selecting a script in the combo box loads it at node 2 of 4 with background ev01.
        onEdt { parts.filterIsInstance<JComboBox<*>>().single().selectedItem = "シナリオ\\共通\\kyo_001_00.s" }
        waitStatus("Script: シナリオ\\共通\\kyo_001_00.s | Node: 2/4 | BG: ev01")
        robot.delay(300)
        near(0x3366CC, robot.getPixelColor(onEdt { canvas.locationOnScreen.x } + 100, onEdt { canvas.locationOnScreen.y } + 100))
        // A click near the canvas corner advances to a line whose background is bg_sky.
        click(canvas, 20, 20)
        waitStatus("BG: bg_sky")
        robot.delay(300)
        near(0xE0C020, robot.getPixelColor(onEdt { canvas.locationOnScreen.x } + 100, onEdt { canvas.locationOnScreen.y } + 100))

        // A Japanese line without spaces breaks into a second line inside the dialogue box.
        onEdt { parts.filterIsInstance<JComboBox<*>>().single().selectedItem = "シナリオ\\long.s" }
        waitStatus("Script: シナリオ\\long.s")
        robot.delay(300)
        // The strip is 800 by 18 pixels, starting 64 px in and 136 px above the canvas bottom (220
        // - 84), where a second text line should be drawn. Any pixel there with a blue byte over
        // 200 counts as text.
        val secondLine = onEdt { Rectangle(canvas.locationOnScreen.x + 64, canvas.locationOnScreen.y + canvas.height - 220 + 84, 800, 18) }
        val shot = robot.createScreenCapture(secondLine)
        assertTrue((0 until shot.width).any { x -> (0 until shot.height).any { y -> (shot.getRGB(x, y) and 0xFF) > 200 } })
        onEdt { frame.dispose() }
    }
}
