/*
 * Exercises the project's HTTP clients and LLM jobs end to end against StubServer on a free local
 * port. The areas covered are account probing, model listing, director-to-editor planning,
 * storyboards, and image, video, speech and music generation. One server, one OkHttp client and
 * one streaming transport with a plain fallback are shared by all tests, which the per-class
 * lifecycle allows, and stop closes them. Media checks read the downloaded bytes with ImageIO, or
 * write them to temp files measured by ffprobe, which must be on the PATH.
 */
package dordarex.brain.clients

import dordarex.brain.CreationDirector
import dordarex.brain.CreationDirectorOutcome
import dordarex.brain.CreationPrompts
import dordarex.brain.Director
import dordarex.brain.DirectorOutcome
import dordarex.brain.DirectorProfile
import dordarex.brain.Editor
import dordarex.brain.KtorTransport
import dordarex.brain.MotionCatalog
import dordarex.brain.ProviderConfig
import dordarex.brain.ResilientTransport
import dordarex.brain.StreamingTransport
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.AccountProber
import dordarex.brain.capabilities.AuthStyle
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.ServiceSpec
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.Pause
import dordarex.protocol.PlanDuration
import dordarex.protocol.Transcript
import dordarex.protocol.VisualTier
import dordarex.protocol.WordToken
import dordarex.stubs.server.StubServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The project's own clients against the stand-in server (stubs/server), started here on a free port. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServiceClientsTest {
    private val server = StubServer()
    /**
     * listen(0) binds any free port, and its return value is used as the port, so base is fixed
     * before any test runs.
     */
    private val base = "http://127.0.0.1:${server.listen(0)}"
    private val key = "sk-local-test"
    /**
     * Requests may run for up to 120 s before HttpTimeout aborts them.
     */
    private val client = HttpClient(OkHttp) { install(HttpTimeout) { requestTimeoutMillis = 120_000 } }
    private val text = ProviderConfig.custom("本机", "$base/v1", "stub-model")
    /**
     * Deltas are discarded, and a broken stream falls back to one plain request.
     */
    private val transport = ResilientTransport(StreamingTransport(client, text, key) {}, KtorTransport(client, text, key))

    @AfterAll fun stop() { client.close(); server.stop() }

    /** Twelve 6-word sentences, 0.5 s a word, 1 s pause after each: 48 s of talk. */
    private fun transcript(id: String): Transcript {
        val chars = "今天我们来聊一聊怎么在家里做出一杯好喝的咖啡首先要选新鲜的豆子然后磨得细一点水温九十度左右慢慢地绕圈注水"
        // Word i sits in sentence i/6 at slot i%6, starting at (i/6)·4 + (i%6)·0.5 s. For example,
        // word 13 runs 8.5–9.0 s. The characters cycle through chars.
        val words = (0 until 72).map { i -> WordToken(i, chars[i % chars.length].toString(), i / 6 * 4.0 + i % 6 * 0.5, i / 6 * 4.0 + i % 6 * 0.5 + 0.5) }
        // Each pause follows its sentence's last word, at index s·6+5, and fills the fourth
        // second; sentence 0, for example, pauses from 3.0 to 4.0 s.
        val pauses = (0 until 12).map { s -> Pause(s * 6 + 5, s * 4.0 + 3.0, s * 4.0 + 4.0) }
        return Transcript(id, "zh-CN", 48.0, words, pauses, emptyList())
    }

    /**
     * nw=1:nk=1 drops the section wrappers and keys, leaving only values, one per line. stdout is
     * read to its end.
     */
    private fun probe(file: File, entry: String): String = ProcessBuilder(
        "ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.path,
    ).start().inputStream.readBytes().decodeToString().trim()

    /**
     * Temp files are removed when the JVM exits.
     */
    private fun media(bytes: ByteArray, ext: String) = File.createTempFile("stub", ".$ext").apply { deleteOnExit(); writeBytes(bytes) }

    @Test
    fun `the account test answers one character, and an unknown key is unauthorized`() = runBlocking<Unit> {
        val account = Account("local", VendorID.CUSTOM, "本机", textBaseURL = "$base/v1")
        val ok = AccountProber(account, key, listOf("stub-model"), client).probe(Capability.TEXT)
        assertEquals(ProbeResult.Status.OK, ok.status)
        // The detail joins the model name and the one-character reply.
        assertEquals("stub-model：好", ok.detail)
        val bad = AccountProber(account, "sk-other", listOf("stub-model"), client).probe(Capability.TEXT)
        // A key the server does not know yields the UNAUTHORIZED status rather than an exception.
        assertEquals(ProbeResult.Status.UNAUTHORIZED, bad.status)
    }

    @Test
    fun `fetching models lists text, image and video models, and a bad key is refused`() = runBlocking<Unit> {
        val models = ModelListClient(client, "$base/api/v3", key).fetch()
        assertEquals(setOf(Capability.TEXT, Capability.IMAGE, Capability.VIDEO), models.map { it.capability }.toSet())
        assertTrue(models.any { it.capability == Capability.TEXT && it.vision })
        // A refused key surfaces here as BadResponse.
        assertFailsWith<dordarex.brain.LLMError.BadResponse> { ModelListClient(client, "$base/v1", "sk-other").fetch() }
    }

    @Test
    fun `a director brief becomes an editor plan that passes the validator near the target`() = runBlocking<Unit> {
        val transcripts = mapOf("clip-a" to transcript("clip-a"))
        val profile = DirectorProfile.load()
        val outcome = Director(transport, profile, "stub-model").proposeBrief(transcripts.values.toList(), "剪一条20秒的咖啡教程", emptyList())
        val brief = assertIs<DirectorOutcome.BriefReady>(outcome).brief
        // The request names 20 seconds, and the brief must carry exactly that target.
        assertEquals(20, brief.targetDurationSeconds)
        assertEquals("clip-a", brief.scriptDraft.single().sourceID)
        val result = Editor(transport, profile, "stub-model").proposePlan(brief, transcripts, setOf("clean", "bar"))
        // attempts equal to 1 means the first plan was accepted without a retry.
        assertEquals(1, result.attempts)
        assertEquals("clip-a", result.plan.clips.first().sourceID)
        // Within ±5 s of the 20 s target, as measured by PlanDuration over the transcripts.
        assertTrue(PlanDuration.total(result.plan, transcripts) in 15.0..25.0)
        // Asking for topics by name gives at least one topic, its lines mapped back to real ids.
        val topics = Director(transport, profile, "stub-model").proposeBrief(transcripts.values.toList(), "分成几条 propose_topics", emptyList())
        assertEquals("clip-a", assertIs<DirectorOutcome.Topics>(topics).topics.first().brief.scriptDraft.first().sourceID)
    }

    @Test
    fun `an idea becomes a storyboard of at least three scenes`() = runBlocking<Unit> {
        val director = CreationDirector(transport, CreationPrompts.load(), "stub-model", VisualTier.IMAGE, MotionCatalog.promptText())
        val ready = assertIs<CreationDirectorOutcome.StoryboardReady>(director.propose("做一个40秒的早起习惯短片", emptyList(), allowQuestion = true))
        assertTrue(ready.storyboard.scenes.size >= 3)
        // Each scene lasts 5 or 10 s and carries narration.
        assertTrue(ready.storyboard.scenes.all { it.durationSeconds in setOf(5, 10) && it.narration.isNotEmpty() })
    }

    @Test
    fun `an image comes back at the requested size in the prompt's colour`() = runBlocking<Unit> {
        // The size is width x height, so 90x160 gives a 90-wide, 160-tall portrait image.
        val url = ImageClient(client, ServiceSpec("$base/api/v3", "seedream"), key, "seedream").generate("一个红色的圆，竖构图，不要文字", "90x160")
        val image = ImageIO.read(client.get(url).bodyAsBytes().inputStream())
        assertEquals(90 to 160, image.width to image.height)
        // The centre pixel at (45, 80) must be mostly red, with the red channel above 150 and the
        // blue below 100.
        val rgb = image.getRGB(45, 80)
        assertTrue((rgb shr 16 and 0xFF) > 150 && (rgb and 0xFF) < 100)
    }

    @Test
    fun `a video task is polled until it yields an MP4 of the requested ratio and length`() = runBlocking<Unit> {
        val video = VideoClient(client, ServiceSpec("$base/api/v3", "seedance"), key, "seedance", pollIntervalMillis = 300)
        // At 9:16 and 480p the width is 480, and the height must be exactly 852, while 480·16/9 is
        // 853.3.
        val file = media(video.generate("蓝色的海面", ratio = "9:16", seconds = 5, resolution = "480p"), "mp4")
        assertEquals("480\n852", probe(file, "stream=width,height").lines().take(2).joinToString("\n"))
        // Within 0.2 s of the requested 5 s.
        assertEquals(5.0, probe(file, "format=duration").toDouble(), 0.2)
    }

    @Test
    fun `a voice line and a music track come back as MP3`() = runBlocking<Unit> {
        // Speech authenticates through AuthStyle.XApiKey with the model name.
        val tts = ServiceSpec("$base/api/v3/tts/unidirectional", "seed-tts-2.0", AuthStyle.XApiKey("seed-tts-2.0"))
        val voice = media(SpeechClient(client, tts, key).synthesize("你好，欢迎使用爱剪"), "mp3")
        assertEquals("mp3", probe(voice, "stream=codec_name"))
        assertTrue(probe(voice, "format=duration").toDouble() > 0.5)
        val music = MusicClient(client, "$base/v1", key).generateInstrumental("舒缓，12秒，无人声背景音乐，适合口播视频垫底")
        // The reported length must be exactly 12 s, and the MP3 itself within 0.5 s of it.
        assertEquals(12.0, music.durationSeconds)
        assertEquals(12.0, probe(media(music.mp3, "mp3"), "format=duration").toDouble(), 0.5)
        // A link that has expired answers with an error page, which is refused rather than kept as the MP3.
        val expired = HttpClient(OkHttp) {
            // An OkHttp interceptor rewrites every response under /files/ to status 403 while
            // keeping its body, so the download step sees a failing link.
            engine { addInterceptor { chain -> chain.proceed(chain.request()).let { if ("/files/" in chain.request().url.encodedPath) it.newBuilder().code(403).build() else it } } }
        }
        assertFailsWith<dordarex.brain.LLMError.BadResponse> { MusicClient(expired, "$base/v1", key).generateInstrumental("舒缓，3秒") }
        expired.close()
    }
}
