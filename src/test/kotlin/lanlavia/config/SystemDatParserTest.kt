/*
 * Checks that SystemDatParser reads the game's configuration text files out of mounted packs. Each
 * test writes a game directory with TestGame.writeGame, then mounts it with QlieVirtualFileSystem
 * inside use, so the packs are closed afterward. Each parse result is then compared with an
 * expected config object. One test supplies every file, with edge cases such as a non-numeric
 * value, comment lines and blank voice channels. The other packs only an unrelated file and
 * expects defaults, empty lists and empty maps.
 */
package lanlavia.config

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import lanlavia.TestGame
import lanlavia.pack.QlieVirtualFileSystem
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SystemDatParserTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and the whole game is written into
     * it.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `reads the system files from the packs`() {
        // Shared folder prefix of the fade and image settings files; it ends in a backslash so
        // that file names append directly.
        val settings = "ライブラリ\\avgシステム\\設定\\"
        // ScreenHeight=abc is not a number, the semicolon line is a comment, act[2] holds only a
        // blank and a comma, and the album list mixes a quoted name, a // line and a trailing
        // newline.
        TestGame.writeGame(dir, listOf(
            TestGame.text("system\\etc\\game.dat", "GameTitle=Test Title\r\nScreenWidth=800\r\nScreenHeight=abc\r\n; comment\r\nCodeKey=\$123456"),
            TestGame.text("system\\etc\\message.dat", "APPCLOSE_Text=Quit%%%nnow?\nAPPCLOSE_Exit=Yes=Y"),
            TestGame.text("system\\font\\fontdata.dat", "Font[7]=Main Font\nFont[2].List[0]=Second"),
            TestGame.text("system\\voice\\voicedata.dat", "act[3]=Alice, Bob\nact[1]=Carol\nact[2]= , "),
            TestGame.text("${settings}フェード設定_デフォルト.txt", "FadeTime_def=500\nFadeParam_def=5\nFadeDefaltList=0"),
            TestGame.text("${settings}イメージ設定_立ち絵アクション.txt", "X_addS=7"),
            TestGame.text("スクリプト\\albummode\\list_mio.txt", "\"ev01\",ev01a,ev01b\n// skipped\nev02\n"),
        ))
        QlieVirtualFileSystem(dir).use { vfs ->
            val game = SystemDatParser.parseGameDat(vfs)
            // ScreenHeight is absent from the expected config, so the unparseable abc leaves the
            // default, and CodeKey keeps its leading dollar sign verbatim.
            assertEquals(GameDatConfig(screenWidth = 800, gameTitle = "Test Title", codeKey = "\$123456"), game)
            val messages = SystemDatParser.parseSystemMessages(vfs)
            // %%%n is expected to become one newline, and only the first = splits a line, so the
            // exit text keeps its own =Y.
            assertEquals("Quit\nnow?" to "Yes=Y", messages.appCloseText to messages.appCloseExit)
            // message.dat has no cancel line, so appCloseCancel takes its built-in value.
            assertEquals("Cancel(N)", messages.appCloseCancel)
            // Font[7] becomes the default font name, and the Font[2].List[0] line supplies the
            // name for index 2.
            assertEquals(FontDataConfig(mapOf(7 to "Main Font", 2 to "Second"), "Main Font"), SystemDatParser.parseFontData(vfs))
            // Channels come back sorted by number with names split at commas and trimmed, and
            // channel 2, whose names are all blank, is dropped.
            assertEquals(
                listOf(VoiceActorChannel(1, listOf("Carol")), VoiceActorChannel(3, listOf("Alice", "Bob"))),
                SystemDatParser.parseVoiceChannels(vfs),
            )
            // fadeDefaltList is read from 0 as false, and X_addS from the standing-picture action
            // file feeds slideAnimXAdd.
            assertEquals(
                AvgSystemSettings(fadeTimeDef = 500, fadeParamDef = 5, fadeDefaltList = false, slideAnimXAdd = 7),
                SystemDatParser.parseAvgSettings(vfs),
            )
            // The key Mio comes from list_mio.txt with its first letter capitalised. The first
            // field of a line, quotes stripped, names the group and the rest are its CGs. A line
            // with a single name is its own CG, and the // line is skipped.
            assertEquals(
                mapOf("Mio" to listOf(AlbumCgGroup("Mio", "ev01", listOf("ev01a", "ev01b")), AlbumCgGroup("Mio", "ev02", listOf("ev02")))),
                SystemDatParser.parseAlbumLists(vfs),
            )
        }
    }

    @Test
    fun `missing files give the defaults`() {
        // Only an unrelated file is packed, so every parser below must cope with its source being
        // missing.
        TestGame.writeGame(dir, listOf(TestGame.text("other.txt", "x=1")))
        QlieVirtualFileSystem(dir).use { vfs ->
            assertEquals(GameDatConfig(), SystemDatParser.parseGameDat(vfs))
            assertEquals(AvgSystemSettings(), SystemDatParser.parseAvgSettings(vfs))
            assertNull(SystemDatParser.parseFontData(vfs).defaultFontName)
            assertEquals(emptyList(), SystemDatParser.parseVoiceChannels(vfs))
            assertEquals(emptyMap(), SystemDatParser.parseAlbumLists(vfs))
        }
    }
}
