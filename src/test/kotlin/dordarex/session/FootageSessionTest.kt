/*
 * Drives FootageSession through its footage workflow with in-memory stores and scripted fakes for
 * speech, shot detection and the model. Only "talk" yields a transcript, "beach" is cut into three
 * 2-second shots and every other source into two. The fake model builds its answers from the
 * catalog the session puts in the prompt. The first test walks the happy path: start, choose a
 * diagnosis option, approve the brief, and get a plan that is also saved as the document's current
 * version. The second test makes diagnosis fail and checks that the session falls back to a
 * free-text goal.
 */
package dordarex.session

import dordarex.brain.ContactSheetBuilder
import dordarex.protocol.FootageDocument
import dordarex.protocol.Shot
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FootageSessionTest {
    /**
     * Keeps documents in a map keyed by projectID, so saving a document for the same project
     * replaces the earlier one.
     */
    private class Documents : FootageDocumentStore {
        val saved = mutableMapOf<String, FootageDocument>()
        override fun load(projectID: String) = saved[projectID]
        override fun save(document: FootageDocument) { saved[document.projectID] = document }
        override fun delete(projectID: String) { saved.remove(projectID) }
    }

    /** "talk" speaks three lines; every source is cut into 2-second shots. */
    private val ear = object : PerceptionRunner {
        // Any source other than "talk", here "beach", throws NoSpeech, so the session has to carry
        // on with only one transcript.
        override suspend fun run(source: Source, workDirectory: String, onProgress: (PerceptionProgress) -> Unit): Transcript =
            if (source.id == "talk") transcript("talk", listOf("这里 是 海边", "风 很 大", "我们 出发 吧")) else throw PerceptionError.NoSpeech
    }
    private val eye = object : ShotPerception {
        override suspend fun analyze(source: Source, workDirectory: String, onProgress: (ShotProgress) -> Unit): ShotAnalysis {
            // "beach" gets 3 shots and other sources 2, and progress is reported once per captured
            // frame, from 1 up to n.
            val n = if (source.id == "beach") 3 else 2
            (1..n).forEach { onProgress(ShotProgress.CapturingFrames(it, n)) }
            return ShotAnalysis(2.0 * n, (0 until n).map { Shot(it, 2.0 * it, 2.0 * it + 2, "shots/shot-$it.jpg") })
        }
    }

    /** Diagnosis, brief and plan built from the catalog the prompt shows (sources ⟦shots⟧ and seconds). */
    private fun model(failDiagnosis: Boolean = false) = FakeModel { tool, prompt ->
        val sources = Regex("=== 源 (S\\d+)").findAll(prompt).map { it.groupValues[1] }.toList()
        // Adds up the seconds printed on every shot line, so the diagnosis, brief and plan all
        // echo the whole catalog's length as their target.
        val seconds = Regex("⟦\\d+⟧ \\[[^]]+] (\\d+)s").findAll(prompt).sumOf { it.groupValues[1].toInt() }
        when (tool) {
            "diagnose_footage" -> if (failDiagnosis) error("看不了") else
                """{"summary":"海边画面加一段口播","options":[{"title":"回忆向","targetDurationSeconds":$seconds,""" +
                    """"usesSources":${sources.map { "\"$it\"" }},"musicMood":"温暖"},{"title":"快剪向","musicMood":"轻快"}]}"""
            "propose_brief" -> """{"brief":{"coreMessage":"${Regex("按这种剪法：(.*?)。").find(prompt)?.groupValues?.get(1) ?: "自由"}",""" +
                """"targetDurationSeconds":$seconds,"captionStyle":"clean","musicMood":"温暖"},"note":"按回忆的顺序剪"}"""
            "propose_plan" -> {
                // Splits the catalog into per-source blocks; endShot is the block's shot count
                // minus one, so each segment spans all of its source's shots.
                val segments = prompt.substringAfter("素材目录：").split("=== 源 ").drop(1).map { block ->
                    """{"sourceID":"${block.substringBefore("「")}","startShot":0,"endShot":${Regex("⟦(\\d+)⟧").findAll(block).count() - 1}}"""
                }
                """{"plan":{"segments":$segments,"captionStyleID":"clean","musicMood":"温暖","targetDurationSeconds":$seconds},"note":"剪好了"}"""
            }
            else -> """{"passed":true,"summary":"顺"}"""
        }
    }

    private fun session(model: FakeModel) = FootageSession(
        project("beach", "talk", kind = "footage"), MemoryProjects(), Documents(), MemoryBlobs(), ear, eye,
        object : ContactSheetBuilder { override suspend fun build(entries: List<dordarex.brain.ContactSheetEntry>) = null },
        model, Accounts(),
    )

    @Test
    fun `diagnose, choose, brief, plan`() = runBlocking {
        val s = session(model())
        s.start()
        // Expects shot-1, the last of the two fake shots for "talk", as the preview frame.
        assertEquals("/work/p/talk/shots/shot-1.jpg", s.previewFrame.value)
        val options = assertIs<FootageSession.State.OptionsReady>(s.state.value).diagnosis.options
        assertEquals(listOf("回忆向", "快剪向"), options.map { it.title })
        s.chooseOption(options[0])
        assertEquals("回忆向", assertIs<FootageSession.State.BriefReady>(s.state.value).brief.coreMessage)
        s.approveBrief()
        val plan = assertIs<FootageSession.State.Ready>(s.state.value).plan
        // Beach has 3 shots, so its endShot is 2; talk has 2 shots, so its endShot is 1.
        assertEquals(listOf("beach" to 2, "talk" to 1), plan.segments.map { it.sourceID to it.endShot })
        // The fake plan's musicMood "温暖" is expected to come back as this library track.
        assertEquals("library:warm", plan.music?.fileName)
        assertEquals(plan, s.document.value.currentVersion?.plan)
    }

    @Test
    fun `a failed diagnosis leaves the user a free goal`() = runBlocking {
        val s = session(model(failDiagnosis = true))
        s.start()
        assertEquals(FootageSession.State.AwaitingGoal, s.state.value)
        // The notice embeds "看不了", the message the fake model throws when failDiagnosis is set.
        assertEquals("编导没看成素材（出了点问题：看不了），你直接说想怎么剪也行。", s.notice.value)
        s.submitGoal("剪个海边小片")
        // With no chosen option, the prompt has no "按这种剪法：" phrase, so the fake brief falls back
        // to "自由".
        assertEquals("自由", assertIs<FootageSession.State.BriefReady>(s.state.value).brief.coreMessage)
    }
}
