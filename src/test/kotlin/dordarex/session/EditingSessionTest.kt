/*
 * Drives an EditingSession through its user-facing flow with a scripted listener and model:
 * listening, goal, brief, approval, cutting, revision and revert. It also covers topics that fan
 * out into slice child projects, and revision requests settled without the model. Finally it
 * covers quota, binding and no-speech failures that end in a Failed state with a message for the
 * user.
 */
package dordarex.session

import dordarex.brain.DirectorProfile
import dordarex.brain.capabilities.TrialQuota
import dordarex.protocol.Project
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EditingSessionTest {
    /**
     * Five lines of space-separated words; the first line has four words, so sentence 1 starts at
     * word 4.
     */
    private val lines = listOf("大家 好 我是 小林", "今天 聊聊 剪辑", "先 说 选题", "再 说 节奏", "最后 总结 一下")

    /** Hears [speech] per source (none → no speech); records what the session shows meanwhile. */
    private class Listening(var speech: Map<String, List<String>>) : PerceptionRunner {
        var runs = 0
        var probe: () -> Unit = {}
        // Each run counts itself and yields once, which lets a concurrently launched start
        // interleave. It then reports audio and keyframe progress and calls probe before
        // returning.
        override suspend fun run(source: Source, workDirectory: String, onProgress: (PerceptionProgress) -> Unit): Transcript {
            runs++
            yield()
            onProgress(PerceptionProgress.ExtractingAudio)
            onProgress(PerceptionProgress.ExtractingKeyframes(1, 1))
            probe()
            return transcript(source.id, speech[source.id] ?: throw PerceptionError.NoSpeech)
        }
    }

    /** Director and editor answers built from the sentence numbers in the prompt. */
    private fun model() = FakeModel { tool, prompt ->
        val ids = sentenceIDs(prompt.substringAfterLast("逐字稿："))
        fun brief(core: String) = """{"audience":"新手","coreMessage":"$core","hook":"大家好","structure":["开场","正文"],""" +
            """"targetDurationSeconds":${(ids.size * 1.8).toInt()},"musicMood":"不配乐","captionStyle":"clean"}"""
        // A brief prompt containing "切成" is answered by calling propose_topics with two topic
        // briefs. Any tool other than propose_brief and propose_plan gets a passing verdict.
        when (tool) {
            "propose_brief" -> if ("切成" in prompt) {
                """propose_topics {"topics":[{"brief":${brief("选题")},"note":"讲选题"},{"brief":${brief("节奏")},"note":"讲节奏"}],"note":"可以切两条"}"""
            } else """{"brief":${brief("剪辑入门")},"note":"先按原话顺序剪"}"""
            "propose_plan" -> {   // a revision starts from the current plan; a rework hands it back as it is
                // The first startSentence/endSentence pair in the prompt is the current plan.
                // Without one, the plan spans the first to the last sentence shown, and the
                // request "去掉第一句" moves the start one sentence on.
                val now = Regex("\"startSentence\":(\\d+),\"endSentence\":(\\d+)").find(prompt)?.groupValues
                val first = now?.get(1)?.toInt() ?: ids.first()
                val start = if ("用户的修改要求：\n去掉第一句" in prompt) first + 1 else first
                """{"plan":{"clips":[{"sourceID":"S1","startSentence":$start,"endSentence":${now?.get(2) ?: ids.last()},"purpose":"正文"}]},"note":"剪好了"}"""
            }
            else -> """{"passed":true,"summary":"节奏顺了"}"""
        }
    }

    private fun session(
        p: Project, perception: PerceptionRunner, model: FakeModel, store: ProjectStore = MemoryProjects(),
        blobs: BlobStore = MemoryBlobs(), accounts: AccountStore = Accounts(), quota: TrialQuota? = null,
    ) = EditingSession(p, store, blobs, perception, model, accounts, { _, _ -> null }, DirectorProfile.load(), quota)

    @Test
    fun `start, goal, brief, approve, cut, revise, revert`() = runBlocking {
        val ear = Listening(mapOf("s1" to lines))
        val s = session(project("s1"), ear, model())
        val seen = mutableListOf<Any?>()
        ear.probe = { seen += s.state.value; seen += s.previewFrame.value }
        s.start()
        // While listening, the probe saw the keyframe step as the state and that keyframe, under
        // the project's work directory, as the preview.
        assertEquals(listOf<Any?>(EditingSession.State.Perceiving("正在看画面 1/1"), "/work/p/s1/keyframes/kf-0.jpg"), seen)
        assertEquals(EditingSession.State.AwaitingGoal, s.state.value)
        assertTrue(s.hasTranscripts && s.project.value.messages.last().text.startsWith("听完了"))

        s.submitGoal("剪成一条讲剪辑的短片")
        assertEquals("剪辑入门", assertIs<EditingSession.State.BriefReady>(s.state.value).brief.coreMessage)
        s.approveBrief()
        val first = assertIs<EditingSession.State.Ready>(s.state.value).plan
        assertEquals(0, first.clips.first().startWordIndex)
        assertEquals(first, s.project.value.currentVersion?.plan)

        // The revision adds a version and makes it current.
        s.revise("去掉第一句")
        val second = assertIs<EditingSession.State.Ready>(s.state.value).plan
        assertEquals(4, second.clips.first().startWordIndex)
        assertEquals(listOf(first, second), s.project.value.versions.map { it.plan })
        assertEquals(second, s.project.value.currentVersion?.plan)

        // Revert makes the first plan current again, leaving a redo possible and nothing earlier
        // to revert to.
        s.revert()
        assertEquals(first, assertIs<EditingSession.State.Ready>(s.state.value).plan)
        assertEquals(first, s.project.value.currentVersion?.plan)
        assertTrue(s.canRedo && !s.canRevert)
    }

    @Test
    fun `topics become slice children that are cut once each`() = runBlocking {
        val store = MemoryProjects()
        val blobs = MemoryBlobs().apply { write("/work/p/s1/keyframes/kf-0.jpg", byteArrayOf(1)) }
        val ear = Listening(mapOf("s1" to lines))
        val model = model()
        val s = session(project("s1"), ear, model, store, blobs)
        // The app and the slice batch both start a session: only one start listens.
        launch { s.start() }
        s.start()
        s.submitGoal("切成几条短视频")
        val topics = assertIs<EditingSession.State.TopicsReady>(s.state.value).topics
        // Each approved topic becomes a child project numbered from 1 and carrying its topic's
        // brief. The parent's keyframe is copied into the child's work directory.
        val children = s.approveTopics(topics)
        assertEquals(listOf(1, 2), children.map { it.sliceIndex })
        assertEquals(listOf("选题", "节奏"), children.map { it.currentVersion?.brief?.coreMessage })
        assertTrue(blobs.exists("/work/${children[0].id}/s1/keyframes/kf-0.jpg"))

        val child = session(children[0], ear, model, store, blobs)
        val asked = model.requests.size
        launch { child.start() }
        child.start()
        yield()
        assertIs<EditingSession.State.BriefReady>(child.state.value)
        child.approveBrief()
        assertIs<EditingSession.State.Ready>(child.state.value)
        // The child starts at BriefReady with its topic's brief, so cutting it costs two model
        // requests. Across parent and child the listener ran only once.
        assertEquals(asked + 2, model.requests.size)
        assertEquals(1, ear.runs)
    }

    @Test
    fun `revision routes`() = runBlocking {
        val model = model()
        val s = session(project("s1"), Listening(mapOf("s1" to lines)), model)
        s.start(); s.submitGoal("剪一条"); s.approveBrief()
        val asked = model.requests.size

        s.revise("字幕换成黑底条")   // settings only: a new version, no model call
        assertEquals("bar", assertIs<EditingSession.State.Ready>(s.state.value).plan.captionStyleID)
        assertEquals("已把字幕换成黑底条，内容没动。", s.project.value.currentVersion?.aiNote)
        s.revise("片头换个样式")     // vague opening: advice only
        assertEquals("这条片现在没有片头。想加就说「片头换成大字标题」。", (s.state.value as EditingSession.State.Ready).note)
        s.revise("加个转场")         // cannot be done: said so, nothing cut
        assertTrue((s.state.value as EditingSession.State.Ready).note.startsWith("「转场」做不到。"))
        s.revise("加个MG动画")       // the same in capitals
        assertTrue((s.state.value as EditingSession.State.Ready).note.startsWith("「MG动画」做不到。"))
        // Only the caption-style change added a version; the advice and the refusals leave both
        // the plan and the model untouched.
        assertEquals(2, s.project.value.versions.size)
        assertEquals(asked, model.requests.size)
    }

    @Test
    fun `quota guard and errors reach the user`() = runBlocking {
        // A trial account is metered, and refused once the quota is used up, before any request.
        var used = 0
        val model = model()
        val metered = session(project("s1"), Listening(mapOf("s1" to lines)), model, accounts = Accounts(trial = true),
            quota = TrialQuota({ used }, { used = it }))
        metered.start(); metered.submitGoal("剪一条")
        // The one request so far reported Usage(100, 10), and the quota now reads 110.
        assertEquals(110, used)
        used = TrialQuota.LIMIT
        // With the quota at its limit, the next answer fails before any request is sent, so the
        // count stays at one.
        metered.answerQuestion("再想想")
        assertEquals(describe(SessionError.TrialExhausted), (metered.state.value as EditingSession.State.Failed).message)
        assertEquals(1, model.requests.size)

        // No editor bound: the brief cannot be cut, and the user is told where to fix it.
        val unbound = session(project("s1"), Listening(mapOf("s1" to lines)), model(), accounts = Accounts(editor = false))
        unbound.start(); unbound.submitGoal("剪一条"); unbound.approveBrief()
        assertEquals("剪辑师还没选模型。进「设置」，在「分工」里给剪辑师选一个。", (unbound.state.value as EditingSession.State.Failed).message)

        // Nothing heard: failed with advice; a retry listens again to the skipped source.
        val ear = Listening(emptyMap())
        val deaf = session(project("s1"), ear, model())
        deaf.start()
        assertTrue((deaf.state.value as EditingSession.State.Failed).message.startsWith("这些素材里都没有识别到人声"))
        ear.speech = mapOf("s1" to lines)
        deaf.retryPerception()
        assertEquals(EditingSession.State.AwaitingGoal, deaf.state.value)
        assertEquals(2, ear.runs)
    }
}
