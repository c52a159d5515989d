/*
 * Checks a CreationSession from idea to finished film and then through a one-scene revision. It
 * uses in-memory stores, a renderer that can only make text cards, and a model that builds
 * storyboards from the prompt. start yields a storyboard for approval, and approve renders every
 * scene. revise then reuses the rendered scenes that the rewrite left unchanged.
 */
package dordarex.session

import dordarex.protocol.CreationDocument
import dordarex.protocol.Storyboard
import dordarex.protocol.StoryboardScene
import dordarex.protocol.dordarexJson
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CreationSessionTest {
    /**
     * Keeps one document per project ID; a save replaces the earlier one.
     */
    private class Documents : CreationDocumentStore {
        val saved = mutableMapOf<String, CreationDocument>()
        override fun load(projectID: String) = saved[projectID]
        override fun save(document: CreationDocument) { saved[document.projectID] = document }
        override fun delete(projectID: String) { saved.remove(projectID) }
    }

    /** Renders into the blob store; a clip's length is written in the clip. */
    private class Renderer(val blobs: BlobStore) : SceneRenderer {
        val cards = mutableListOf<String>()
        override val canvas = "1080x1920"
        /**
         * Ken Burns and clip normalization throw if called, so the test passes only if every scene
         * is made as a text card.
         */
        override suspend fun kenBurns(imagePath: String, seconds: Double, zoomIn: Boolean, outputPath: String) = error("没有出图")
        override suspend fun normalizeClip(inputPath: String, outputPath: String) = error("没有视频")
        override suspend fun textCard(scene: StoryboardScene, style: String, seconds: Double, outputPath: String) {
            cards += scene.narration
            // The clip's bytes are its length in seconds as text, which durationSeconds parses
            // back. A missing or unparsable blob gives null.
            blobs.write(outputPath, "$seconds".toByteArray())
        }
        override suspend fun durationSeconds(path: String) = blobs.read(path)?.decodeToString()?.toDoubleOrNull()
    }

    /** One scene per clause of the idea; a revision rewrites the named scene of the storyboard shown. */
    private val model = FakeModel { _, prompt ->
        val board = if ("当前分镜" in prompt) {
            // A revision prompt shows the current storyboard as JSON after the marker, from the
            // line after "：" up to the first blank line. Only scene 1 is rewritten.
            val shown = dordarexJson.decodeFromString<Storyboard>(prompt.substringAfter("当前分镜").substringAfter("：\n").substringBefore("\n\n"))
            shown.copy(scenes = shown.scenes.mapIndexed { i, s -> if (i == 1) s.copy(narration = "改用手冲") else s })
        } else {
            // A first prompt's idea follows its first "：", and each "，"-separated clause becomes
            // one scene with that narration.
            val clauses = prompt.substringAfter("：").split("，")
            Storyboard(title = "咖啡", scenes = clauses.map { StoryboardScene("讲解", it, "$it 特写") })
        }
        """{"storyboard":${dordarexJson.encodeToString(Storyboard.serializer(), board)},"note":"${board.scenes.size} 场"}"""
    }

    @Test
    fun `storyboard, approve, produce`() = runBlocking {
        val blobs = MemoryBlobs()
        val renderer = Renderer(blobs)
        // The three trailing lambdas throw when invoked, and the downloader finds nothing. The
        // approved film therefore warns that it has captions but no voice.
        val s = CreationSession(
            project(kind = "creation").copy(creationIdea = "磨豆，冲泡，品尝"), MemoryProjects(), Documents(), blobs,
            renderer, object : AssetDownloader { override suspend fun get(url: String): ByteArray? = null },
            model, Accounts(), { _, _ -> error("未绑定") }, { _, _ -> error("未绑定") }, { _, _ -> error("未绑定") },
        )
        s.start()
        val draft = assertIs<CreationSession.State.StoryboardReady>(s.state.value).version
        assertEquals(listOf("磨豆", "冲泡", "品尝"), draft.storyboard.scenes.map { it.narration })
        s.approve()
        val first = assertIs<CreationSession.State.Ready>(s.state.value).version
        assertEquals(List(3) { "已完成" }, s.sceneStatus.value)
        assertEquals(3, s.composerInputs(first)?.size)
        assertTrue("没有绑定配音能力，这条片只出字幕不出声" in first.warnings)

        // A rewrite of one scene remakes that scene only; the cached two are reported done too.
        s.revise("第二场改成手冲")
        val second = assertIs<CreationSession.State.Ready>(s.state.value).version
        assertEquals(List(3) { "已完成" }, s.sceneStatus.value)
        // Four cards are made in all: the three first renders and the rewritten scene 1. Scenes 0
        // and 2 keep their keys and are not drawn again.
        assertEquals(listOf("磨豆", "冲泡", "品尝", "改用手冲"), renderer.cards)
        assertEquals(listOf(first.sceneKeys[0], first.sceneKeys[2]), listOf(second.sceneKeys[0], second.sceneKeys[2]))
        assertEquals(4, s.document.value.scenes.size)
        assertEquals(second.id, s.document.value.currentVersionID)
    }
}
