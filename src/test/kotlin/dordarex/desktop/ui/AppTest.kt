/*
 * Drives the desktop app through the Compose UI test API and through AppEnv directly, using a
 * fresh profile in a temp home. The first test walks through first start, projects of each kind,
 * the creation dialog and the footage and editor screens. The second checks the quit guard's count
 * of busy projects and the error message for a video that cannot be opened. The third checks that
 * a silent VideoPlayer follows the wall clock and holds its position while paused. Test clips are
 * generated by ffmpeg into the temp home.
 */
package dordarex.desktop.ui

import dordarex.desktop.AppDirs
import dordarex.protocol.Project
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AppTest {
    companion object {
        // AppDirs falls back to user.home when APPDATA is unset, so a temp home is a fresh profile.
        private val home: File = Files.createTempDirectory("dordarex-ui").toFile().also {
            // This runs when the companion object is first used, before freshEnv creates any
            // AppEnv, so the profile lands in the temp home.
            if (System.getenv("APPDATA") == null) System.setProperty("user.home", it.path)
        }

        /** A short clip with picture and sound, made by FFmpeg. */
        private fun clip(name: String): File = File(home, name).also { out ->
            val p = ProcessBuilder(
                "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-pix_fmt", "yuv420p", out.path,
            ).inheritIO().start()
            // inheritIO sends ffmpeg's output to the test console, and a non-zero exit fails the
            // test with the clip's name.
            assertEquals(0, p.waitFor(), "ffmpeg could not make $name")
        }

        /** A fresh profile: no projects, first-run guide not yet seen. */
        private fun freshEnv(): AppEnv {
            UiPrefs.onboardingShown = false
            // Deleting every stored project leaves the list empty, whatever earlier tests left
            // behind.
            return AppEnv().also { env -> env.store.load().forEach { env.store.delete(it.id) } }
        }
    }

    @Test
    fun `first start shows the guide, then the list, projects open by kind and the guide stays away`() = runComposeUiTest {
        val env = freshEnv()
        // Profile data must live under APPDATA when it is set, and under the temp home otherwise.
        assertTrue(AppDirs.appData.path.startsWith(System.getenv("APPDATA") ?: home.path))
        // Switching shown off and on removes App from the composition and adds it back, which acts
        // as a restart in the same process.
        var shown by mutableStateOf(true)
        setContent { if (shown) App(env) }

        // First start: the guide, skipped; then the empty list offers to pick a video.
        onNodeWithText("跳过").performClick()
        assertTrue(UiPrefs.onboardingShown)
        onNodeWithText("选一段你说话的视频").assertExists()

        // A second start does not show the guide again.
        val talk = runBlocking { env.newProject(listOf(clip("talk.mp4"))) }
        val vlog = runBlocking { env.newFootageProject(listOf(clip("a.mp4"), clip("b.mp4"))) }
        shown = false
        // Waiting for idle between the two switches ensures App is really disposed before it is
        // composed again.
        waitForIdle()
        shown = true
        onNodeWithText("跳过").assertDoesNotExist()
        onNodeWithText(talk.name).assertExists()

        // An idea from the creation dialog opens the creation screen.
        onNodeWithText("AI 创作").performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("一分钟讲清楚手冲咖啡")
        onNodeWithText("下一步").performClick()
        onNodeWithText("你的想法").assertExists()
        onNodeWithText("‹ 项目").performClick()
        // After returning to the list, the store must hold a project of kind "creation".
        assertTrue(env.store.load().any { it.kind == "creation" })

        // A vlog project opens the footage screen; leaving it stops its work for the quit guard.
        onNodeWithText(vlog.name).performClick()
        onAllNodesWithText("vlog").onFirst().assertExists()
        onNodeWithText("返回").performClick()
        waitForIdle()
        // Leaving the footage screen must leave no project counted as busy.
        assertEquals(0, env.busyProjectCount())

        // A talk project opens the editor, leaving the list.
        onNodeWithText(talk.name).performClick()
        // A label from the list screen is gone, which shows that the editor replaced it.
        onNodeWithText("爱剪").assertDoesNotExist()
        env.close()
    }

    @Test
    fun `quit guard counts each busy project once, and a video that cannot be opened says which`() {
        val env = freshEnv()
        // p1 is busy with two kinds of page work and a running export, and p10 with one kind. p2's
        // export is already done.
        env.setPageWork("p1", "compose", true)
        env.setPageWork("p1", "export", true)
        env.setPageWork("p10", "compose", true)
        env.exportStates["p1"] = ExportState.Running(0.5)
        env.exportStates["p2"] = ExportState.Done(File("x.mp4"), "")
        // p1 counts once despite its three sources of work, p10 counts once, and p2's finished
        // export does not count.
        assertEquals(2, env.busyProjectCount())
        env.clearPageWork("p1")
        assertEquals(2, env.busyProjectCount()) // p1 still exporting, p10 untouched
        // Forgetting p1 removes what still kept it busy, its running export.
        env.forget("p1")
        env.clearPageWork("p10")
        assertEquals(0, env.busyProjectCount())

        // A running slice batch counts even when nothing else does.
        val batch = SliceBatch("母带", listOf(Project("c1", "c1", "", emptyList(), emptyMap(), emptyList(), null, emptyList()))) {
            awaitCancellation()
        }
        env.activeBatch = batch
        assertTrue(batch.start())
        // Every page job and export has been cleared, yet the running batch still counts as one.
        assertEquals(1, env.busyProjectCount())

        val bad = File(home, "bad.mp4").apply { writeText("not a video") }
        // The good clip is listed first, so the message must name the file that actually failed.
        val error = assertFailsWith<IllegalStateException> { runBlocking { env.probeAll(listOf(clip("ok.mp4"), bad)) } }
        assertTrue(error.message!!.startsWith("《bad.mp4》打不开"), error.message)
        env.close()
    }

    @Test
    fun `a player with no sound keeps to the wall clock, and a pause does not skip ahead`() = runBlocking {
        // With sound off there is no audio clock, so position can only follow elapsed time.
        val player = VideoPlayer.open(clip("play.mp4"), silent = true)
        player.play()
        delay(500)
        // After 0.5 s of play the position stays below 1.2 s, so it does not run ahead.
        assertTrue(player.position.value < 1.2, "played to ${player.position.value} s in 0.5 s")
        player.pause()
        delay(800)
        player.play()
        delay(300)
        val at = player.position.value
        // About 0.8 s has been played in total (0.5 + 0.3). The range allows scheduling slack but
        // rules out counting the 0.8 s pause as play.
        assertTrue(at in 0.2..1.4, "at $at s after 0.8 s of play around a pause")
        player.close()
    }
}
