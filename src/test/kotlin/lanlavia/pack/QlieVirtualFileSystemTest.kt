/*
 * Tests QlieVirtualFileSystem and the key loading it depends on, using packs and key files that
 * TestGame writes into a temporary game directory. The first test mounts several packs and checks
 * their order, signature state, lookup and overriding, every storage mode with hash checks, and
 * the HON variant of a pack. The other tests cover a corrupted byte, keys read from the executable
 * and from an exported key file, and the errors for a missing key or GameData folder. Every file
 * system is opened in use, so its pack files are closed at the end.
 */
package lanlavia.pack

import java.io.File
import java.io.RandomAccessFile
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import lanlavia.PackFile
import lanlavia.TestGame
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.QlieKeyExtractor
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QlieVirtualFileSystemTest {
    @TempDir
    lateinit var gameDir: File

    /**
     * The content has repeats and spans several blocks; most entries store it and are compared
     * byte for byte after reading.
     */
    private val text = "about a cabbage, abab ab and a long enough tail to span blocks".toByteArray()

    /**
     * Writes a pack under GameData with version 3 by default; tamper makes its signature check
     * fail, as the mount test expects.
     */
    private fun pack(name: String, files: List<PackFile>, version: Int = 3, tamper: Boolean = false) =
        TestGame.writePack(File(gameDir, "GameData/$name"), files, version, tamper)

    @Test
    fun `mounts packs in number order and reads every mode`() {
        TestGame.writeKeyFiles(gameDir)
        // data0 holds a plain entry, an entry that data2 overrides, a compressed mode 1 entry and
        // a mode 4 entry in the scenario folder.
        pack("data0.pack", listOf(
            PackFile("system\\plain.txt", text),
            PackFile("system\\shared.txt", "old".toByteArray()),
            PackFile("system\\mode1.txt", text, mode = 1, compressed = true),
            PackFile("シナリオ\\mode4.s", text, mode = 4),
        ))
        pack("data2.pack", listOf(PackFile("system\\shared.txt", "from data2".toByteArray(), mode = 4, compressed = true)))
        pack("data10.pack", listOf(PackFile("system\\honor.txt", "default".toByteArray())), tamper = true)
        pack("data10.pack_HON", listOf(PackFile("system\\honor.txt", "hon".toByteArray())), version = 2)

        QlieVirtualFileSystem(gameDir).use { vfs ->
            assertEquals(listOf("data0.pack", "data2.pack", "data10.pack"), vfs.packs.map { it.headerInfo.packName })
            assertEquals(listOf(true, true, false), vfs.packs.map { it.headerInfo.signatureValid })
            // Five distinct paths: data0's four plus the honor entry, with shared.txt counted once
            // because data2 overrides it.
            assertEquals(5, vfs.totalMountedFiles())
            // Lookup ignores case and accepts forward slashes, and verifyHash checks the content
            // read.
            assertContentEquals(text, vfs.readBytes("SYSTEM/plain.txt", verifyHash = true))
            assertContentEquals(text, vfs.readBytes("system\\mode1.txt", verifyHash = true))
            // A bare file name finds the entry whose path ends with it after a backslash, so
            // mode4.s resolves while ode4.s does not.
            assertContentEquals(text, vfs.readBytes("mode4.s", verifyHash = true))
            // With the same path in two packs, the later-mounted data2 wins.
            assertEquals("from data2", vfs.readTextShiftJis("shared.txt"))
            assertEquals("data2.pack", vfs.resolveEntry("system\\shared.txt")!!.second.packName)
            // The tampered pack fails its signature check, yet its entry is still read.
            assertEquals("default", vfs.readTextShiftJis("system\\honor.txt"))
            // listEntries matches its argument against entry paths without regard to case.
            assertEquals(listOf("system\\mode1.txt"), vfs.listEntries("MODE1").map { it.normalizedPath })
            assertNull(vfs.resolveEntry("ode4.s"))
        }
        // The packs above are written with the same keystream, so a known one checks the generator.
        assertEquals("1bcc4104d1667125857ac761c7436557", QlieCipher.decryptEntryMode4(ByteArray(16), "a.s".toByteArray(), 0x1234567,
            TestGame.fkey, TestGame.icon).joinToString("") { "%02x".format(it) })
        // In HON mode the _HON pack takes data10.pack's place as the last mount, and its version 2
        // header reports pack key 0.
        QlieVirtualFileSystem(gameDir, HonorificsMode.HON).use { vfs ->
            val info = vfs.packs.last().headerInfo
            assertEquals("data10.pack_HON" to 2, info.packName to info.version)
            assertEquals(0, info.packKey)
            assertEquals("hon", vfs.readTextShiftJis("system\\honor.txt"))
        }
    }

    @Test
    fun `a changed byte fails the hash check`() {
        TestGame.writeKeyFiles(gameDir)
        pack("data0.pack", listOf(PackFile("a.txt", text, mode = 1)))
        // Overwriting byte 2 corrupts the entry. Reading without verifyHash still returns bytes,
        // while the hash check throws IllegalStateException.
        RandomAccessFile(File(gameDir, "GameData/data0.pack"), "rw").use { it.seek(2); it.write(0x55) }
        QlieVirtualFileSystem(gameDir).use { vfs ->
            vfs.readBytes("a.txt")
            assertFailsWith<IllegalStateException> { vfs.readBytes("a.txt", verifyHash = true) }
        }
    }

    @Test
    fun `keys come from key fkey and the executable, then from the exported file`() {
        TestGame.writeKeyFiles(gameDir)
        // writeKeyFiles supplies key.fkey and the executable, from which both key arrays are read.
        val fromExe = QlieKeyExtractor.loadFromGameDirectory(gameDir)
        assertContentEquals(TestGame.fkey, fromExe.fkeyBytes)
        assertContentEquals(TestGame.icon, fromExe.iconBytes)

        // Exporting writes a 512-byte lanlavia.keys into GameData and returns that file.
        val exported = QlieKeyExtractor.exportPortableKeyFile(gameDir)
        assertEquals(File(gameDir, "GameData/lanlavia.keys"), exported)
        assertEquals(512L, exported.length())
        // With the DLL folder and the executable gone, loading must fall back to the exported file
        // and give the same keys.
        File(gameDir, "DLL").deleteRecursively()
        File(gameDir, "LANLAVIA_ROMANZE.exe").delete()
        val fromFile = QlieKeyExtractor.loadFromGameDirectory(gameDir)
        assertContentEquals(TestGame.fkey, fromFile.fkeyBytes)
        assertContentEquals(TestGame.icon, fromFile.iconBytes)
    }

    @Test
    fun `missing keys or GameData give their errors`() {
        // The key is checked before GameData, and a failed mount does not create the GameData
        // folder.
        val noKey = assertFailsWith<IllegalArgumentException> { QlieVirtualFileSystem(gameDir) }
        assertTrue(noKey.message!!.startsWith("Missing key.fkey"))
        TestGame.writeKeyFiles(gameDir)
        val noData = assertFailsWith<IllegalArgumentException> { QlieVirtualFileSystem(gameDir) }
        assertTrue(noData.message!!.startsWith("Missing GameData directory"))
        assertFalse(File(gameDir, "GameData").exists())
    }
}
