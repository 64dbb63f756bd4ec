package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.math.Rectangle
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.min
import ktx.app.KtxApplicationAdapter
import lanlavia.config.SystemMessages
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.save.SaveManager

class LanlaviaGdxGame(private val vfs: QlieVirtualFileSystem) : KtxApplicationAdapter {

    private lateinit var batch: SpriteBatch

    /** Draws one animation frame from a vertical-strip texture or a grid-based texture. */
    private fun drawVerticalStripFrame(tex: Texture, x: Float, y: Float, drawW: Float, drawH: Float, animTime: Float, fps: Float = 24f, isPlaying: Boolean = true, frameWOverride: Int? = null, frameHOverride: Int? = null, cropInsetPx: Int = 0) {
        // An override outside 1..tex.width is ignored and the whole texture width is used as the
        // frame width.
        val frameW = (frameWOverride?.takeIf { it in 1..tex.width } ?: tex.width).coerceAtLeast(1)
        // Without an override the frame height equals the frame width, so frames are square. A
        // 64x512 strip gives eight 64x64 frames in one column.
        val frameH = (frameHOverride?.takeIf { it in 1..tex.height } ?: frameW).coerceAtLeast(1)
        
        // Integer division drops any leftover pixels on the right or bottom. At least one column
        // and row are kept, so the modulo below never divides by zero.
        val cols = (tex.width / frameW).coerceAtLeast(1)
        val rows = (tex.height / frameH).coerceAtLeast(1)
        val frameCount = (cols * rows).coerceAtLeast(1)
        
        // The index is clamped at 0 so a negative animTime can't give a negative remainder.
        // Example: animTime 0.5 at 24 fps gives 12, and 12 % 8 is frame 4.
        val frameIdx = if (!isPlaying) 0 else (animTime * fps).toInt().coerceAtLeast(0) % frameCount
        val col = frameIdx % cols
        val row = frameIdx / cols
        
        // The inset is capped at a third of the smaller side so the cropped area stays positive. A
        // 64px frame allows at most 21px, leaving 22px.
        val inset = cropInsetPx.coerceIn(0, min(frameW, frameH) / 3)
        val srcX = col * frameW + inset
        val srcY = row * frameH + inset
        val srcW = (frameW - inset * 2).coerceAtLeast(1)
        val srcH = (frameH - inset * 2).coerceAtLeast(1)
        
        // Compute fitted scale preserving aspect ratio (never enlarging frame)
        val scale = min(drawW / srcW.toFloat(), min(drawH / srcH.toFloat(), 1.0f))
        val renW = srcW * scale
        val renH = srcH * scale
        // The frame is centred in the draw box. A 64x64 source in a 200x200 box keeps scale 1 and
        // is offset by 68 on each axis.
        val renX = x + (drawW - renW) / 2f
        val renY = y + (drawH - renH) / 2f
        
        // srcX/srcY are texel offsets into the texture, so rows are counted from the top of the
        // image.
        batch.draw(tex, renX, renY, renW, renH, srcX, srcY, srcW, srcH, false, false)
    }

    private lateinit var hudFont: BitmapFont
    private lateinit var dialogueFont: BitmapFont
    private lateinit var speakerFont: BitmapFont
    private var fontGenerator: FreeTypeFontGenerator? = null
    private lateinit var audioManager: QlieAudioManager
    private lateinit var saveManager: SaveManager
    private lateinit var sysMessages: SystemMessages

    enum class EngineMode {
        TITLE, GAMEPLAY, SAVE_LOAD, CONFIG, ALBUM_MUSIC, VIDEO
    }

    private lateinit var mode: EngineMode
    private var previousMode: EngineMode = EngineMode.TITLE

    private lateinit var statusMessage: String

    private var configTab: Int = 0
    private var configPrevTab: Int = 0
    private var configTabExitTimerSec: Float = 0f
    private var configTabEnterTimerSec: Float = 0f

    private lateinit var currentAlbumTab: String
    private var currentAlbumPage: Int = 0

    private var titlePage: Int = 0
    private val titleNormalButtons = ArrayList<UiButton>()
    private val titleExtraButtons = ArrayList<UiButton>()

private fun initFonts() {
        val fontFile = when {
            File(vfs.gameDir, "LanlaviaCustomV4.ttf").exists() -> FileHandle(File(vfs.gameDir, "LanlaviaCustomV4.ttf"))
            File(vfs.gameDir, "GameData/LanlaviaCustomV4.ttf").exists() -> FileHandle(File(vfs.gameDir, "GameData/LanlaviaCustomV4.ttf"))
            // The first existing file wins: the game directory, then GameData, then the internal
            // assets. Gdx.files is null-checked in case the backend isn't ready yet.
            Gdx.files?.internal("LanlaviaCustomV4.ttf")?.exists() == true -> Gdx.files.internal("LanlaviaCustomV4.ttf")
            else -> null
        }

        if (fontFile != null) {
            val generator = FreeTypeFontGenerator(fontFile)
            // The generator is kept because incremental fonts create glyphs on demand and need it
            // alive.
            fontGenerator = generator

            dialogueFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 22
                    color = Color(0.96f, 0.97f, 1.0f, 1.0f)
                    borderWidth = 1.6f
                    borderColor = Color(0.06f, 0.07f, 0.14f, 0.92f)
                    shadowOffsetX = 1
                    shadowOffsetY = 1
                    shadowColor = Color(0.0f, 0.0f, 0.0f, 0.75f)
                    incremental = true
                }
            )

            speakerFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 24
                    color = Color(0.99f, 0.88f, 0.56f, 1.0f)
                    borderWidth = 1.8f
                    borderColor = Color(0.10f, 0.07f, 0.04f, 0.95f)
                    shadowOffsetX = 1
                    shadowOffsetY = 1
                    shadowColor = Color(0.0f, 0.0f, 0.0f, 0.80f)
                    incremental = true
                }
            )

            hudFont = generator.generateFont(
                FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                    size = 15
                    color = Color(0.92f, 0.94f, 0.99f, 1.0f)
                    borderWidth = 1.1f
                    borderColor = Color(0.04f, 0.05f, 0.12f, 0.92f)
                    incremental = true
                }
            )
        } else {
            // Both branches must assign all three lateinit fonts. The fallback scales the default
            // font to roughly match the generated sizes.
            dialogueFont = BitmapFont().apply { data.setScale(1.4f) }
            speakerFont = BitmapFont().apply { data.setScale(1.6f) }
            hudFont = BitmapFont()
        }
    }

    private fun getButtonTileColor(path: String?): Color {
        // Locale.ROOT keeps lowercasing the same on every system locale. A null path becomes
        // empty, so it matches nothing and falls through to white.
        val lower = path?.lowercase(Locale.ROOT) ?: ""
        return when {
            // The first matching keyword wins, so the order of these checks decides the colour
            // when a path contains several keywords.
            lower.contains("start") -> Color(0.90f, 0.71f, 0.30f, 1.0f)
            lower.contains("load") -> Color(0.39f, 0.63f, 0.76f, 1.0f)
            lower.contains("config") -> Color(0.42f, 0.51f, 0.78f, 1.0f)
            lower.contains("special") -> Color(0.38f, 0.72f, 0.32f, 1.0f)
            lower.contains("quit") -> Color(0.81f, 0.36f, 0.43f, 1.0f)
            lower.contains("memory") -> Color(0.83f, 0.47f, 0.30f, 1.0f)
            lower.contains("album") -> Color(0.32f, 0.68f, 0.65f, 1.0f)
            lower.contains("music") -> Color(0.61f, 0.69f, 0.43f, 1.0f)
            lower.contains("cancel") -> Color(0.77f, 0.34f, 0.53f, 1.0f)
            else -> Color.WHITE
        }
    }

    private val titleButtonAnimStates = HashMap<String, TitleButtonAnimState>()

    private var titlePageTransitionTimerSec = 0f
    private var titlePrevPage = 0

    private fun switchTitlePage(newPage: Int) {
        // Switching to the current page is a no-op, so the transition timer isn't restarted.
        if (titlePage == newPage) return
        titlePrevPage = titlePage
        titlePage = newPage
        titlePageTransitionTimerSec = 0f
        // Clean button states on page change
        titleButtonAnimStates.clear()
    }

    private fun openConfigScreen(prev: EngineMode) {
        // previousMode records where to return when the config screen closes.
        previousMode = prev
        mode = EngineMode.CONFIG
        configPrevTab = configTab
        configTabExitTimerSec = 1.0f
        configTabEnterTimerSec = 0f
        triggerUiOverlay("スクリプト\\config\\fadein01.b")
    }

    private fun initTitleButtons() {
        // Both lists are cleared first, so calling this again doesn't duplicate buttons.
        titleNormalButtons.clear()
        titleExtraButtons.clear()

        // Buttons are 80px wide and spaced 100px apart, leaving 20px gaps.
        val defaultY = 26f
        val sSize = 80f

        // Page 0: Main Menu
        titleNormalButtons.add(
            UiButton(
                { "START" },
                Rectangle(310f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_start.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                enterGameplayWithScript("シナリオ\\共通\\kyo_001_00.s")
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "LOAD" },
                Rectangle(410f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_load.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                openSaveLoadScreen(false)
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "CONFIG" },
                Rectangle(510f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_config.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                openConfigScreen(EngineMode.TITLE)
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "EXTRA" },
                Rectangle(610f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_special.b"
            ) {
                // When extras are locked, the menu stays on page 0 and only a message and the
                // cancel sound are given.
                if (saveManager.isSpecialUnlocked) {
                    audioManager.playSe("misc\\Click01.wav")
                    switchTitlePage(1)
                } else {
                    audioManager.playSe("misc\\Cancel01.WAV")
                    statusMessage = "Extras locked — view CGs, play BGM, or clear a route to unlock"
                }
            }
        )
        titleNormalButtons.add(
            UiButton(
                { "QUIT" },
                Rectangle(710f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_quit.b"
            ) {
                // Quitting happens only after the confirm modal is accepted.
                showConfirmModal(sysMessages.appCloseText, "スクリプト\\dialog\\english\\ゲ-ムを終了します。よろしいですか？.png") {
                    Gdx.app.exit()
                }
            }
        )

        // Page 1: Extra Tools Menu
        titleExtraButtons.add(
            UiButton(
                { "MEMORY" },
                Rectangle(350f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_memory.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                // These buttons set previousMode to TITLE so the album screen returns to the
                // title. The page resets to 0 so each tab opens on its first page.
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Memory"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "ALBUM" },
                Rectangle(450f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_album.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Celia"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "MUSIC" },
                Rectangle(550f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_music.b"
            ) {
                audioManager.playSe("misc\\Click01.wav")
                previousMode = EngineMode.TITLE
                currentAlbumTab = "Music Room"
                currentAlbumPage = 0
                mode = EngineMode.ALBUM_MUSIC
            }
        )
        titleExtraButtons.add(
            UiButton(
                { "CANCEL" },
                Rectangle(650f, defaultY, sSize, sSize),
                "スクリプト\\title\\button_cancel.b"
            ) {
                audioManager.playSe("misc\\Cancel01.WAV")
                switchTitlePage(0) // Back to Main Menu
            }
        )
    }

}
