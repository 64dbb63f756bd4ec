/*
 * Tests SaveManager against a temporary game directory: saving, loading and deleting slots,
 * reading a native .svd save written by QlieSaveInterop, and keeping settings and unlocks.
 * Snapshots come from a real ScenarioVm run over a short script, so the saved script path,
 * pointer, background and preview are the values the VM reached. Checks build a fresh SaveManager,
 * so what they read must have come from disk, not from the earlier instance's memory.
 */
package lanlavia.save

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import lanlavia.script.ScenarioParser
import lanlavia.script.ScenarioVm
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SaveManagerTest {
    @TempDir
    lateinit var gameDir: File

    /**
     * The first stop is Eve's line and the second is Second line.; the second snapshot is
     * returned, and the save test expects its instruction pointer to be 3.
     */
    private fun snapshot(): ScenarioVm.VmSnapshot {
        val vm = ScenarioVm(ScenarioParser.parse("シナリオ\\t.s", "^bg,bg_room\n【Eve】First line.\n\nSecond line."))
        vm.stepToNextStop()
        return vm.stepToNextStop()
    }

    @Test
    fun `a slot saves and loads back, also from its native file alone, and deletes`() {
        val manager = SaveManager(gameDir)
        val png = byteArrayOf(1, 2, 3)
        // The slot takes the script, pointer, background and last line from the snapshot, plus the
        // route flags and thumbnail passed in.
        val saved = manager.saveSlot(3, snapshot(), routeFlags = mapOf("mioflag" to 2), thumbnailPngBytes = png)
        assertEquals("シナリオ\\t.s" to 3, saved.scriptPath to saved.instructionPointer)
        assertEquals("bg_room" to "Second line.", saved.backgroundSymbol to saved.dialoguePreview)
        assertEquals(mapOf("mioflag" to 2), saved.routeFlags)

        val saveDir = File(gameDir, "SaveData")
        // With the properties file and PNG thumbnail deleted, only the native save remains, and
        // loading must rebuild an equal slot except for the thumbnail file.
        File(saveDir, "slot_03.properties").delete()
        File(saveDir, "slot_03.png").delete()
        val native = SaveManager(gameDir).loadSlot(3)!!
        assertEquals(saved.copy(thumbnailFile = native.thumbnailFile), native)

        manager.deleteSlot(3)
        assertNull(manager.loadSlot(3))
        // After deletion, page 0 lists 25 empty slots.
        assertEquals(List(25) { null }, manager.listPageSlots(0))
    }

    @Test
    fun `a native save with only its own records loads through the native path`() {
        // Slot 5 metadata with script x.s at pointer 7, the date 05/01, the preview Hi and one
        // route flag.
        val meta = SaveSlotMetadata(5, "シナリオ\\x.s", 7, "シナリオ\\route.s", 0, "05/01", "r", "2026/01/01 10:00:00",
            null, "Hi", null, null, null, null, "", mapOf("noeflag" to 1), null)
        // An older properties file of the slot gives way to the newer native save.
        File(gameDir, "SaveData").mkdirs()
        // The properties file gets an early modification time, so the native file written after it
        // is newer and is the one loaded.
        File(gameDir, "SaveData/slot_05.properties").apply { writeText("scriptPath=old.s\n") }.setLastModified(1_000_000_000_000)
        val saveDir = File(gameDir, "save").apply { mkdirs() }
        // The native file name carries the slot number in four digits.
        File(saveDir, "SaveData0005.svd").writeBytes(QlieSaveInterop.writeSaveFile(meta, byteArrayOf(9), null, 0xB5A346))
        val loaded = SaveManager(gameDir).loadSlot(5)!!
        assertEquals("シナリオ\\x.s" to 7, loaded.scriptPath to loaded.instructionPointer)
        assertEquals("05/01" to "Hi", loaded.inGameDate to loaded.dialoguePreview)
        assertEquals(mapOf("noeflag" to 1), loaded.routeFlags)
        // The thumbnail bytes stored in the native save are written to a file that the loaded slot
        // points to.
        assertEquals(listOf<Byte>(9), loaded.thumbnailFile!!.readBytes().toList())
        // A manager with codeKeySeed 1 cannot read this save and returns null.
        assertNull(SaveManager(gameDir).apply { codeKeySeed = 1 }.loadSlot(5))
    }

    @Test
    fun `settings and unlocks survive a new manager, and reset restores defaults`() {
        // Settings and unlocks change in memory, and the single saveSystemData call writes them
        // out.
        SaveManager(gameDir).apply {
            bgmVolume = 0.2f
            skipAllUnread = true
            aspectRatioMode = AspectRatioMode.FILL_WIDE_PAN
            mutedVoiceActors += 4
            markCgViewed("画像\\ev01a.png")
            markBgmPlayed("音楽\\theme.ogg")
            markRouteCleared("Mio")
            markLineRead("シナリオ\\T.s", 12)
            saveSystemData()
        }
        // With kotlin_sysdata.properties deleted, the values below must still come back, so
        // saveSystemData also stores them somewhere else in the game directory.
        File(gameDir, "SaveData/kotlin_sysdata.properties").delete()
        val reloaded = SaveManager(gameDir)
        assertEquals(0.2f to true, reloaded.bgmVolume to reloaded.skipAllUnread)
        assertEquals(AspectRatioMode.FILL_WIDE_PAN, reloaded.aspectRatioMode)
        assertEquals(setOf(4), reloaded.mutedVoiceActors)
        // Unlocks are looked up by bare name, without folder or extension.
        assertTrue(reloaded.isCgUnlocked("ev01a") && reloaded.isBgmUnlocked("theme"))
        // Route names are stored in lower case.
        assertEquals(setOf("mio"), reloaded.clearedRoutes)
        // Read lines match the script path regardless of case, and only the marked line number
        // counts.
        assertTrue(reloaded.isLineRead("シナリオ\\t.s", 12))
        assertFalse(reloaded.isLineRead("シナリオ\\t.s", 13))

        // Resetting is written through, so a new manager sees BGM volume 0.55, skip-all-unread
        // off, 4:3 aspect and no muted actors, while the special menu stays unlocked.
        reloaded.resetConfigToDefaults()
        val reset = SaveManager(gameDir)
        assertEquals(0.55f to false, reset.bgmVolume to reset.skipAllUnread)
        assertEquals(AspectRatioMode.ORIGINAL_4_3, reset.aspectRatioMode)
        assertTrue(reset.mutedVoiceActors.isEmpty())
        assertTrue(reset.isSpecialUnlocked)
    }
}
