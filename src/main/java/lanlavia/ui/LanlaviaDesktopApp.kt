/*
 * A Swing player for the scenario scripts in a packed game archive. The constructor picks a
 * script, parses it, gives it to a ScenarioVm and runs it to its first stop. Each advance (button,
 * Enter or Space, left click, or the auto timer) calls stepToNextStop, loads that snapshot's
 * background and sprite images through a small LRU cache, updates the status line and repaints.
 * StageCanvas then draws everything from the current vm state, and its click handling uses the
 * same choice-box geometry as its painting. Quick save writes a Properties file under the game
 * directory, and quick load puts the existing VM back at the saved position.
 */
package lanlavia.ui

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer
import lanlavia.image.AbmpDecoder
import lanlavia.image.ArgbDecoder
import lanlavia.pack.QliePackEntry
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.script.AssetAliasResolver
import lanlavia.script.ScenarioParser
import lanlavia.script.ScenarioVm

/**
 * initialScriptQuery is matched as a case-insensitive substring of each scenario path. If nothing
 * matches, the first path in sorted order is used. If there are no scenario entries at all,
 * first() throws NoSuchElementException during construction.
 */
class LanlaviaDesktopApp(
    private val vfs: QlieVirtualFileSystem,
    initialScriptQuery: String = "sue_001_00.s",
) {
    private val aliasResolver = AssetAliasResolver(vfs)
    /**
     * The third constructor argument makes this map access-ordered, so each get moves its entry to
     * the end. After every put, removeEldestEntry drops the least recently used image once size
     * exceeds 24. For example, the 25th distinct image evicts the one read longest ago.
     */
    private val imageCache = object : LinkedHashMap<String, BufferedImage>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BufferedImage>?): Boolean = size > 24
    }
    /**
     * The list is sorted by path, which sets the order of the scenario combo box and decides which
     * script the constructor falls back to.
     */
    private val scenarioEntries: List<QliePackEntry> = vfs.listEntries(".s")
        .filter { it.path.contains("シナリオ") || it.path.endsWith(".s", ignoreCase = true) }
        .sortedBy { it.path }

    /**
     * vm is first assigned in init. loadScenario replaces it, so code must always read it through
     * this field and never keep a copy.
     */
    internal var vm: ScenarioVm

    private var currentBackgroundImg: BufferedImage? = null
    private var currentSpriteImages: List<BufferedImage> = emptyList()

    private val frame = JFrame("Lanlavia Romanze — Kotlin Cross-Platform Engine")
    private val canvas = StageCanvas()
    private val statusLabel = JLabel("Ready")
    /**
     * This must be initialised before the two derived fonts below. Font.createFont returns a
     * 1-point font, so deriveFont sets the real sizes of 22 and 24.
     */
    private val customFont = loadCustomFont(vfs.gameDir)
    private val dialogueFont = customFont?.deriveFont(Font.PLAIN, 22f) ?: Font("SansSerif", Font.PLAIN, 22)
    private val speakerFont = customFont?.deriveFont(Font.BOLD, 24f) ?: Font("SansSerif", Font.BOLD, 24)

    private var autoTimer: Timer? = null

    /**
     * init runs after all the property initialisers above it. It needs that order because
     * advanceStep writes statusLabel and repaints canvas.
     */
    init {
        val entry = scenarioEntries.firstOrNull { it.path.contains(initialScriptQuery, ignoreCase = true) }
            ?: scenarioEntries.first()
        val initialScript = ScenarioParser.parse(entry.path, vfs.readTextShiftJis(entry.path))
        vm = ScenarioVm(initialScript, aliasResolver)
        advanceStep()
    }

    fun showWindow() {
        SwingUtilities.invokeLater {
            frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            frame.layout = BorderLayout()
            val topBar = buildControlBar()
            frame.add(topBar, BorderLayout.NORTH)
            frame.add(canvas, BorderLayout.CENTER)
            frame.add(statusLabel, BorderLayout.SOUTH)
            
            frame.pack()
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
            // The canvas must hold focus, because its KeyListener is the only place where keyboard
            // shortcuts are handled.
            canvas.requestFocusInWindow()
        }
    }

    private fun buildControlBar(): JPanel {
        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4))
        bar.background = Color(24, 26, 36)

        val scriptSelector = JComboBox(scenarioEntries.map { it.path }.toTypedArray())
        // The selection is set before the listener is attached, so building the bar does not
        // trigger a scenario reload.
        scriptSelector.selectedItem = vm.currentScript.path
        scriptSelector.addActionListener {
            // A null selection, or one that is not a String, ends the handler without loading
            // anything.
            val selectedPath = scriptSelector.selectedItem as? String ?: return@addActionListener
            loadScenario(selectedPath)
            canvas.requestFocusInWindow()
        }

        val nextBtn = JButton("Next [Space/Enter]").apply {
            // Each button hands focus back to the canvas after it runs. Clicking a button takes
            // focus, and without this step the key shortcuts would stop working.
            addActionListener { advanceStep(); canvas.requestFocusInWindow() }
        }
        val autoBtn = JButton("Auto: OFF").apply {
            addActionListener { toggleAutoMode(this); canvas.requestFocusInWindow() }
        }
        val backlogBtn = JButton("Backlog [L]").apply {
            addActionListener { showBacklogDialog(); canvas.requestFocusInWindow() }
        }
        val qSaveBtn = JButton("Q.Save [F5]").apply {
            addActionListener { quickSave(); canvas.requestFocusInWindow() }
        }
        val qLoadBtn = JButton("Q.Load [F9]").apply {
            addActionListener { quickLoad(); canvas.requestFocusInWindow() }
        }

        bar.add(JLabel("Scenario:").apply { foreground = Color.WHITE })
        bar.add(scriptSelector)
        bar.add(nextBtn)
        bar.add(autoBtn)
        bar.add(backlogBtn)
        bar.add(qSaveBtn)
        bar.add(qLoadBtn)
        return bar
    }

    /**
     * A new VM is built for the chosen path, replacing the old one together with its state and
     * backlog. It is then advanced to its first stop.
     */
    private fun loadScenario(vfsPath: String) {
        val text = vfs.readTextShiftJis(vfsPath)
        val parsed = ScenarioParser.parse(vfsPath, text)
        vm = ScenarioVm(parsed, aliasResolver)
        advanceStep()
    }

    internal fun advanceStep() {
        val snap = vm.stepToNextStop()
        syncVisualAssets(snap)
        // The node position is shown as instructionPointer out of the script's node count. Null
        // symbols display as "none".
        statusLabel.text = " Script: ${snap.scriptPath} | Node: ${snap.instructionPointer}/${vm.currentScript.nodes.size} " +
            "| BG: ${snap.backgroundSymbol ?: "none"} | BGM: ${snap.currentBgmSymbol ?: "none"}"
        canvas.repaint()
    }

    /**
     * A background that cannot be loaded becomes null, and the canvas then paints a gradient.
     * Sprites that fail to load are dropped by mapNotNull, so the remaining ones shift into fewer
     * slots.
     */
    internal fun syncVisualAssets(snap: ScenarioVm.VmSnapshot) {
        currentBackgroundImg = snap.backgroundVfsPath?.let { loadImageFromVfs(it) }
        currentSpriteImages = snap.activeSprites.values.mapNotNull { loadImageFromVfs(it.vfsPath) }
    }

    /**
     * The cache key is the query string exactly as given, not the resolved path. resolveEntry
     * returns a pair whose first element reads the entry named by its second element. A failed
     * read or decode is not cached, so it is retried on every sync.
     */
    private fun loadImageFromVfs(pathOrQuery: String): BufferedImage? {
        imageCache[pathOrQuery]?.let { return it }
        val resolved = vfs.resolveEntry(pathOrQuery) ?: return null
        val bytes = runCatching { resolved.first.readEntry(resolved.second) }.getOrNull() ?: return null
        
        // The decoders are tried in order: ARGB data, then the first ABMP sub-image that decodes,
        // then ImageIO, which returns null for formats it cannot read. Any exception becomes null.
        val decoded = runCatching {
            when {
                ArgbDecoder.isArgbData(bytes) -> ArgbDecoder.decode(bytes)
                AbmpDecoder.isAbmpData(bytes) -> AbmpDecoder.parse(bytes).images.firstNotNullOfOrNull { it.decodeBufferedImage() }
                else -> ImageIO.read(ByteArrayInputStream(bytes))
            }
        }.getOrNull()
        
        if (decoded != null) imageCache[pathOrQuery] = decoded
        return decoded
    }

    /**
     * A running timer means auto mode is on, so a click stops and clears it. Otherwise a repeating
     * Swing timer fires on the event thread every 2200 ms. It skips a tick while the script is
     * finished or choices are pending, but keeps running.
     */
    private fun toggleAutoMode(btn: JButton) {
        if (autoTimer != null) {
            autoTimer?.stop()
            autoTimer = null
            btn.text = "Auto: OFF"
        } else {
            btn.text = "Auto: ON"
            autoTimer = Timer(2200) {
                if (!vm.isFinished() && vm.pendingChoices().isEmpty()) {
                    advanceStep()
                }
            }
            autoTimer?.start()
        }
    }

    internal fun showBacklogDialog() {
        val dialog = JDialog(frame, "Dialogue Backlog", true)
        val area = JTextArea(24, 72).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            font = dialogueFont.deriveFont(16f)
            background = Color(20, 22, 30)
            foreground = Color(235, 238, 245)
            text = vm.backlog.joinToString("\n\n") { entry ->
                val speakerPrefix = entry.speaker?.let { "【$it】\n" } ?: ""
                val voiceSuffix = entry.voiceId?.let { " ($it)" } ?: ""
                "[Line ${entry.lineNumber}$voiceSuffix]\n$speakerPrefix${entry.text}"
            }
        }
        dialog.add(JScrollPane(area), BorderLayout.CENTER)
        dialog.pack()
        dialog.setLocationRelativeTo(frame)
        dialog.isVisible = true
    }

    /**
     * Properties cannot hold null, so null symbols are stored as empty strings. quickLoad turns
     * empty strings back into null. Active sprites are not written, and every save overwrites the
     * same file.
     */
    internal fun quickSave() {
        val snap = vm.snapshot()
        val props = Properties().apply {
            setProperty("scriptPath", snap.scriptPath)
            setProperty("ip", snap.instructionPointer.toString())
            setProperty("bgSymbol", snap.backgroundSymbol ?: "")
            setProperty("bgPath", snap.backgroundVfsPath ?: "")
            setProperty("bgm", snap.currentBgmSymbol ?: "")
            setProperty("speaker", snap.currentSpeaker ?: "")
            setProperty("text", snap.currentText)
        }
        val saveFile = File(vfs.gameDir, "SaveData/kotlin_quicksave.properties")
        saveFile.parentFile?.mkdirs()
        // use closes the stream even when store throws.
        FileOutputStream(saveFile).use { props.store(it, "Lanlavia Romanze Kotlin QuickSave") }
        statusLabel.text = "QuickSaved to ${saveFile.name} (line/node ${snap.instructionPointer})"
    }

    internal fun quickLoad() {
        val saveFile = File(vfs.gameDir, "SaveData/kotlin_quicksave.properties")
        if (!saveFile.exists()) {
            JOptionPane.showMessageDialog(frame, "No QuickSave found at ${saveFile.absolutePath}")
            return
        }
        val props = Properties()
        FileInputStream(saveFile).use { props.load(it) }

        // A file without scriptPath makes the load return silently, leaving the current VM as it
        // is.
        val scriptPath = props.getProperty("scriptPath") ?: return
        // A saved ip of 15 becomes 14. A missing or non-numeric ip becomes 1 - 1 = 0, and the
        // coerceAtLeast below clamps negative values to 0.
        val ip = (props.getProperty("ip")?.toIntOrNull() ?: 1) - 1
        val bgSym = props.getProperty("bgSymbol")?.takeIf { it.isNotEmpty() }
        val bgPath = props.getProperty("bgPath")?.takeIf { it.isNotEmpty() }
        val bgm = props.getProperty("bgm")?.takeIf { it.isNotEmpty() }

        val parsed = ScenarioParser.parse(scriptPath, vfs.readTextShiftJis(scriptPath))
        // The existing VM is reused with the freshly parsed script, and its sprites are reset to
        // an empty map.
        vm.loadSnapshot(parsed, ip.coerceAtLeast(0), bgSym, bgPath, emptyMap(), bgm, null)
        advanceStep()
    }

    /**
     * This returns null when the file is missing or cannot be parsed as TrueType. Callers then
     * fall back to SansSerif.
     */
    private fun loadCustomFont(gameDir: File): Font? {
        val ttf = File(gameDir, "LanlaviaCustomV4.ttf")
        if (!ttf.exists()) return null
        return runCatching { Font.createFont(Font.TRUETYPE_FONT, ttf) }.getOrNull()
    }

    /**
     * An inner class, so painting and input read the outer vm, the images and the fonts directly.
     */
    inner class StageCanvas : JPanel() {
        init {
            preferredSize = Dimension(1024, 768)
            background = Color(14, 16, 24)
            // A JPanel is not focusable by default, and it needs focus to receive key events.
            isFocusable = true
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    requestFocusInWindow()
                    // While choices are pending, clicks never advance the text. A click with any
                    // mouse button on a box selects that box, and clicks outside every box do
                    // nothing. Without choices, only the left button advances.
                    val choices = vm.pendingChoices()
                    if (choices.isNotEmpty()) {
                        val clickedIdx = findClickedChoiceIndex(e.x, e.y, choices.size)
                        if (clickedIdx >= 0) {
                            val snap = vm.selectChoice(clickedIdx)
                            // selectChoice returns its own snapshot. Unlike advanceStep, this path
                            // leaves the status label unchanged.
                            syncVisualAssets(snap)
                            repaint()
                        }
                    } else if (e.button == MouseEvent.BUTTON1) {
                        advanceStep()
                    }
                }
            })
            addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    when (e.keyCode) {
                        KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> advanceStep()
                        KeyEvent.VK_L -> showBacklogDialog()
                        KeyEvent.VK_F5 -> quickSave()
                        KeyEvent.VK_F9 -> quickLoad()
                    }
                }
            })
        }

        /**
         * This must match the choice layout in paintComponent, since both hard-code the same
         * numbers. Box i starts at y = 180 + i * 64. With a width of 1024, startX is 192, box 0
         * covers y 180..228 and box 1 covers 244..292. The ranges are inclusive, so a click in the
         * 229..243 gap returns -1.
         */
        internal fun findClickedChoiceIndex(mx: Int, my: Int, count: Int): Int {
            val boxW = 640
            val boxH = 48
            val startX = (width - boxW) / 2
            val startY = 180
            for (i in 0 until count) {
                val by = startY + i * (boxH + 16)
                if (mx in startX..(startX + boxW) && my in by..(by + boxH)) return i
            }
            return -1
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)

            // 1. Draw Background
            if (currentBackgroundImg != null) {
                // The background is stretched to the panel size, ignoring its aspect ratio.
                g2.drawImage(currentBackgroundImg, 0, 0, width, height, null)
            } else {
                g2.paint = GradientPaint(0f, 0f, Color(25, 32, 56), 0f, height.toFloat(), Color(12, 14, 24))
                g2.fillRect(0, 0, width, height)
            }

            // 2. Draw Active Sprites
            if (currentSpriteImages.isNotEmpty()) {
                val count = currentSpriteImages.size
                currentSpriteImages.forEachIndexed { idx, sprite ->
                    val slotCenterX = width * (idx + 1) / (count + 1)
                    val drawX = slotCenterX - (sprite.width / 2)
                    val drawY = height - sprite.height
                    g2.drawImage(sprite, drawX, drawY, null)
                }
            }

            // 3. Dialogue window
            val msgBoxX = 36
            // The box sits 220 px above the bottom and is 190 px tall, leaving a 30 px margin
            // below it.
            val msgBoxY = height - 220
            val msgBoxW = width - 72
            val msgBoxH = 190
            // The 0.84 alpha applies only to the fill. Resetting to SrcOver makes the border,
            // speaker and text draw opaque.
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.84f)
            g2.color = Color(16, 20, 34)
            g2.fillRoundRect(msgBoxX, msgBoxY, msgBoxW, msgBoxH, 18, 18)
            g2.composite = AlphaComposite.SrcOver
            
            g2.color = Color(196, 164, 104)
            g2.drawRoundRect(msgBoxX, msgBoxY, msgBoxW, msgBoxH, 18, 18)

            if (!vm.currentSpeaker.isNullOrBlank()) {
                g2.font = speakerFont
                g2.color = Color(245, 215, 130)
                g2.drawString(vm.currentSpeaker, msgBoxX + 26, msgBoxY + 36)
            }

            g2.font = dialogueFont
            g2.color = Color(242, 244, 250)
            // The first baseline is 72 px below the box top, and each further line adds 30 px.
            drawWrappedText(g2, vm.currentText, msgBoxX + 28, msgBoxY + 72, msgBoxW - 56, 30)

            // 4. Choice Menu
            val choices = vm.pendingChoices()
            if (choices.isNotEmpty()) {
                val boxW = 640
                val boxH = 48
                val startX = (width - boxW) / 2
                val startY = 180
                choices.forEachIndexed { i, choice ->
                    val by = startY + i * (boxH + 16)
                    // The fourth Color argument, 230, makes the choice boxes slightly translucent.
                    g2.color = Color(28, 36, 62, 230)
                    g2.fillRoundRect(startX, by, boxW, boxH, 14, 14)
                    g2.color = Color(220, 188, 118)
                    g2.drawRoundRect(startX, by, boxW, boxH, 14, 14)
                    
                    g2.font = dialogueFont
                    g2.color = Color.WHITE
                    val fm = g2.fontMetrics
                    // tx centres the text horizontally. ty places the baseline so the font's full
                    // height is centred vertically in the 48 px box.
                    val tx = startX + (boxW - fm.stringWidth(choice.text)) / 2
                    val ty = by + (boxH - fm.height) / 2 + fm.ascent
                    g2.drawString(choice.text, tx, ty)
                }
            }
        }

        /**
         * Lines break at '\n' and at spaces. A run of text without spaces that is wider than
         * maxWidth, such as a Japanese line, breaks between characters.
         */
        private fun drawWrappedText(g2: Graphics2D, text: String, x: Int, y: Int, maxWidth: Int, lineHeight: Int) {
            // curY is the baseline of the next line, and every drawn line adds lineHeight. An
            // empty paragraph, such as one between "\n\n", draws nothing and adds no height, so
            // blank lines collapse.
            val fm = g2.fontMetrics
            var curY = y
            text.split('\n').forEach { paragraph ->
                val words = paragraph.split(' ')
                val lineBuilder = StringBuilder()
                for (word in words) {
                    val candidate = if (lineBuilder.isEmpty()) word else "${lineBuilder} $word"
                    // The isNotEmpty check makes a word wider than maxWidth start a line of its
                    // own instead of producing an empty line.
                    if (fm.stringWidth(candidate) > maxWidth && lineBuilder.isNotEmpty()) {
                        g2.drawString(lineBuilder.toString(), x, curY)
                        curY += lineHeight
                        lineBuilder.clear()
                        lineBuilder.append(word)
                    } else {
                        if (lineBuilder.isNotEmpty()) lineBuilder.append(' ')
                        lineBuilder.append(word)
                    }
                    // A line still wider than maxWidth is drawn as many characters as fit at a time.
                    while (lineBuilder.length > 1 && fm.stringWidth(lineBuilder.toString()) > maxWidth) {
                        // The fit is searched downward from length - 1 and never goes below 1
                        // character, so each pass removes at least one character and the loop
                        // ends. For example, if only 3 of "あいうえお" fit, fit drops from 4 to 3,
                        // "あいう" is drawn and "えお" remains.
                        var fit = lineBuilder.length - 1
                        while (fit > 1 && fm.stringWidth(lineBuilder.substring(0, fit)) > maxWidth) fit--
                        g2.drawString(lineBuilder.substring(0, fit), x, curY)
                        curY += lineHeight
                        lineBuilder.delete(0, fit)
                    }
                }
                // Whatever is left after the last word is drawn as the paragraph's final line.
                if (lineBuilder.isNotEmpty()) {
                    g2.drawString(lineBuilder.toString(), x, curY)
                    curY += lineHeight
                }
            }
        }
    }
}
