/*
 * Tests ScenarioParser and ScenarioVm on small scripts. Covered are stepping from stop to stop,
 * resolving symbols to pack paths through AssetAliasResolver, choices, label jumps, jumps out of
 * the script and loading a snapshot. stepToNextStop advances to the next line, choice or end and
 * returns a snapshot of the state, and selectChoice continues from a pending choice. Scripts name
 * assets by short symbols, and the mounted test packs decide which paths they resolve to.
 */
package lanlavia.script

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import lanlavia.PackFile
import lanlavia.TestGame
import lanlavia.pack.QlieVirtualFileSystem
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ScenarioVmTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lines starting with ^ are commands, the % line names a voice, 【】 gives the speaker and @@
     * lines are labels.
     */
    private val source = """
        ^bg,bg_room,cut
        ^bgm,theme
        ^chara,アリス,smile
        %voice_a001
        【アリス】Hello there.

        ^select,Go_left,@@left,Go_right,@@right
        @@left
        Left path.
        ^jmp,@@end
        @@right
        Right path.
        @@end
        The end.
    """.trimIndent()

    @Test
    fun `steps through dialogue, a choice and a label jump with resolved assets`() {
        // The name alias maps アリス to alice, the name the sprite and face files use; asset contents
        // are never checked, only their paths.
        TestGame.writeGame(dir, listOf(
            TestGame.text("ライブラリ\\avgシステム\\リスト\\名前alias.txt", "アリス=alice"),
            PackFile("画像\\bg_room.png", ByteArray(8)),
            PackFile("音楽\\theme.ogg", ByteArray(8)),
            PackFile("ボイス\\voice_a001.ogg", ByteArray(8)),
            PackFile("立ち絵\\d\\u\\alice_d_u_a1a_smile_f.argb", ByteArray(8)),
            PackFile("フェイス\\alice_w_a1a_smile_f.argb", ByteArray(8)),
        ))
        val script = ScenarioParser.parse("シナリオ\\t.s", source)
        // Labels are kept without @@ and in script order.
        assertEquals(listOf("left", "right", "end"), script.labelMap().keys.toList())
        // Four dialogue lines: Hello there., Left path., Right path. and The end.
        assertEquals(4, script.dialogueNodes().size)

        QlieVirtualFileSystem(dir).use { vfs ->
            val vm = ScenarioVm(script, AssetAliasResolver(vfs))
            val first = vm.stepToNextStop()
            assertEquals("アリス" to "Hello there.", first.currentSpeaker to first.currentText)
            assertEquals("画像\\bg_room.png", first.backgroundVfsPath)
            assertEquals("cut", first.transitionSpec?.effectName)
            assertEquals("音楽\\theme.ogg", first.currentBgmVfsPath)
            assertEquals("ボイス\\voice_a001.ogg", first.currentVoiceVfsPath)
            // Sprites are keyed by the alias alice, and the smile expression is part of the chosen
            // file name.
            assertEquals("立ち絵\\d\\u\\alice_d_u_a1a_smile_f.argb", first.activeSprites.getValue("alice").vfsPath)
            assertEquals("フェイス\\alice_w_a1a_smile_f.argb", first.currentFaceVfsPath)

            val choice = vm.stepToNextStop()
            // Underscores in choice text are shown as spaces.
            assertEquals(listOf("Go left", "Go right"), choice.pendingChoices.map { it.text })
            // Stepping while a choice is pending stays on the same choices.
            assertEquals(choice.pendingChoices, vm.stepToNextStop().pendingChoices)

            // Choice 1 jumps to @@right, so Left path. is never shown.
            assertEquals("Right path.", vm.selectChoice(1).currentText)
            assertEquals("The end.", vm.stepToNextStop().currentText)
            vm.stepToNextStop()
            assertTrue(vm.isFinished())
            // The backlog holds only the three lines actually shown.
            assertEquals(3, vm.backlog.size)
        }
    }

    @Test
    fun `a choice whose label is not in the script becomes a route jump`() {
        // @@elsewhere has no label in this script, so choosing it ends the VM and reports the
        // label as a route jump.
        val vm = ScenarioVm(ScenarioParser.parse("a.s", "^select,Away,@@elsewhere\nnever shown"))
        vm.stepToNextStop()
        val snap = vm.selectChoice(0)
        assertEquals("@@elsewhere", snap.triggeredRouteJumpLabel)
        assertTrue(vm.isFinished())
    }

    @Test
    fun `a loaded snapshot leaves the earlier session's group, so clearing the background goes black`() {
        val vm = ScenarioVm(ScenarioParser.parse("a.s", "^bg,bg_a\n^group,on\nIn the group."))
        vm.stepToNextStop()
        // Loading a snapshot of another script drops the first script's ^group state, so clearing
        // the background with 消去 gives the black bg_bk.
        vm.loadSnapshot(ScenarioParser.parse("b.s", "^bg,消去\nCleared."), 0, "bg_b", "bg_b", emptyMap(), null, null)
        assertEquals("bg_bk", vm.stepToNextStop().backgroundSymbol)
    }

    @Test
    fun `an external branch outcome ends the script`() {
        val script = ScenarioParser.parse("シナリオ\\ch01.s", "^branch\nnot reached\n@@ch01_Branch1\nalso not")
        // The branch evaluator decides where ^branch goes; an external route jump ends the script
        // without reaching its label.
        val vm = ScenarioVm(script, branchEvaluator = { CampaignConductor.BranchOutcome("@@next_stage", isExternalRouteJump = true) })
        assertEquals("@@next_stage", vm.stepToNextStop().triggeredRouteJumpLabel)
        assertTrue(vm.isFinished())
    }
}
