/*
 * Drives three render paths and checks their output files. FfmpegRenderer.export renders edit
 * plans, CreationFfmpegComposer renders storyboard scenes, and FootageFfmpegComposer renders
 * placed footage ranges after a title card. Each output is decoded in full and probed for duration
 * and audio. Frames are then grabbed and their bright or coloured pixels counted. The sources are
 * solid dark colours, so any title, caption or overlay text shows up as bright pixels. The shared
 * word list gives the captions timed speech to draw from.
 */
package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.TestMedia
import dordarex.protocol.Clip
import dordarex.protocol.EditPlan
import dordarex.protocol.FootageIndex
import dordarex.protocol.OpeningSpec
import dordarex.protocol.PlacedRange
import dordarex.protocol.SceneAsset
import dordarex.protocol.StoryboardScene
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import dordarex.protocol.VisualTier
import dordarex.protocol.VoiceAsset
import dordarex.protocol.WordToken
import dordarex.session.CreationSceneInput
import dordarex.session.SceneProducer
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The three final renders, through Debian's FFmpeg and the stubs/ffmpeg stand-in. */
class RendersTest {
    @TempDir lateinit var tmp: Path
    private val dir get() = tmp.toFile()

    /** Decodes to the end without an error, lasts [seconds], and shows caption text at [captionAt]. */
    private suspend fun assertPlayable(file: File, seconds: Double, captionAt: Double) {
        // At error level ffmpeg prints only errors, so empty output means the whole file decoded
        // cleanly into the null muxer.
        assertEquals("", TestMedia.ffmpeg("-i", file.path, "-f", "null", "-").trim())
        val info = Ffmpeg.probe(file.path)
        assertEquals(seconds, info.duration, 0.15)
        assertTrue(info.hasAudio)
        assertTrue(TestMedia.brightPixels(file, captionAt) > 50, "no caption at $captionAt s")
    }

    /**
     * Every clip carries a 440 Hz tone, so each render has an audio track to check.
     */
    private fun toneClip(name: String, seconds: Double, color: String) = TestMedia.clip(
        File(dir, name), seconds, color,
        File(dir, "$name.wav").also { TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=$seconds", it.path) },
    )

    /**
     * Four words with a gap between 1.5 s and 2.0 s; Clip word indices refer to these entries.
     */
    private val words = listOf(
        WordToken(0, "大家", 0.5, 1.0), WordToken(1, "好", 1.0, 1.5),
        WordToken(2, "今天", 2.0, 2.5), WordToken(3, "聊剪辑", 2.5, 3.2),
    )

    @Test
    fun `an edit plan exports with its title card and captions`(): Unit = runBlocking {
        val video = toneClip("talk.mp4", 4.0, "navy")
        val transcript = Transcript("s1", "zh-CN", 4.0, words, emptyList(), emptyList())
        // Word ranges 0..1 (0.5–1.5 s) and 2..3 (2.0–3.2 s) give 1.0 s and 1.2 s of speech, placed
        // after a 1 s title card.
        val plan = EditPlan(listOf(Clip("s1", 0, 1, "开场"), Clip("s1", 2, 3, "正题")), titleCard = TitleCard("剪辑入门", 1.0))
        val output = File(dir, "out/成片.mp4")
        // The work directory has an apostrophe in its path, and filter.txt must still be written
        // there.
        val request = FfmpegRenderer.Request(plan, mapOf("s1" to transcript), mapOf("s1" to video.path),
            mapOf("s1" to Ffmpeg.probe(video.path)), null, File(dir, "O'Neil/work"), output)

        val layout = FfmpegRenderer.export(request)

        assertTrue(layout.totalDuration > 2.5)
        // Captions are checked at the middle of the first placed segment.
        assertPlayable(output, layout.totalDuration, (layout.segments[0].start + layout.segments[0].end) / 2)
        assertTrue(TestMedia.brightPixels(output, 0.5) > 50, "no title on the held frame")
        // Besides the filter script in the work directory, no .part file may be left beside the
        // output.
        assertTrue(File(dir, "O'Neil/work/filter.txt").isFile && !File(dir, "out/成片.part.mp4").exists())
    }

    @Test
    fun `a headline opener draws its accent rule in cyan`(): Unit = runBlocking {
        val video = toneClip("plain.mp4", 4.0, "black")
        // Captions are turned off, so the only coloured pixels in the frame come from the opener.
        val plan = EditPlan(listOf(Clip("s1", 0, 3, "正题")), captionStyleID = "none", opening = OpeningSpec(headline = "剪辑入门"))
        val output = File(dir, "opener.mp4")
        FfmpegRenderer.export(FfmpegRenderer.Request(plan, mapOf("s1" to Transcript("s1", "zh-CN", 4.0, words, emptyList(), emptyList())),
            mapOf("s1" to video.path), mapOf("s1" to Ffmpeg.probe(video.path)), null, File(dir, "work"), output))

        val png = File(dir, "opener.png").also { TestMedia.ffmpeg("-ss", "2.0", "-i", output.path, "-frames:v", "1", it.path) }
        val image = javax.imageio.ImageIO.read(png)
        val rgb = (0 until image.height).flatMap { y -> (0 until image.width).map { x -> image.getRGB(x, y) } }
        // A pixel counts as cyan when red is under 160, green is over 180 and blue is over 200.
        val cyan = rgb.count { (it shr 16 and 255) < 160 && (it shr 8 and 255) > 180 && (it and 255) > 200 }
        assertTrue(cyan > 200, "rule pixels in cyan: $cyan")
    }

    @Test
    fun `creation scenes compose with their voice and captions`(): Unit = runBlocking {
        // The scene files are named as the SceneAssets below refer to them; only scene1 carries a
        // tone.
        toneClip("scene1.mp4", 2.0, "teal"); TestMedia.clip(File(dir, "scene2.mp4"), 1.5, "maroon")
        val voice = TestMedia.speech("大家好，今天聊剪辑", File(dir, "voice1.wav"))
        val spoken = StoryboardScene(narration = "大家好，今天聊剪辑", durationSeconds = 2)
        val card = StoryboardScene(overlayText = "第二场", durationSeconds = 2)
        val voiceSeconds = TestMedia.seconds(voice)
        val inputs = listOf(
            CreationSceneInput(spoken, SceneAsset("k1", "scene1.mp4", VisualTier.VIDEO, 2.0), VoiceAsset("v1", "voice1.wav", voiceSeconds)),
            CreationSceneInput(card, SceneAsset("k2", "scene2.mp4", VisualTier.IMAGE, 1.5), null),
        )
        val output = File(dir, "creation.mp4")

        // The output is 540x960, and dir.path is passed alongside the asset names, which are
        // relative to it.
        CreationFfmpegComposer(540, 960).compose(inputs, "clean", dir.path, null, output.path)

        // The first scene's length depends on its narration voice. The bright-pixel probe at first
        // + 0.5 lands 0.5 s into the second scene, where its overlay text is drawn.
        val first = SceneProducer.renderSeconds(spoken, voiceSeconds)
        assertPlayable(output, first + 2.0, first + 0.5)
    }

    @Test
    fun `footage ranges compose after the title card with speech and shot captions`(): Unit = runBlocking {
        val talk = toneClip("talk.mp4", 4.0, "navy")
        val beach = TestMedia.clip(File(dir, "beach.mp4"), 3.0, "olive")
        val transcript = Transcript("s1", "zh-CN", 4.0, words, emptyList(), emptyList())
        val ranges = listOf(
            PlacedRange(0, "s1", 0.4, 1.6, PlacedRange.Kind.SPEECH, clip = Clip("s1", 0, 1, "开场")),
            PlacedRange(1, "s2", 0.5, 2.5, PlacedRange.Kind.SHOT, overlayText = "海边"),
        )
        val output = File(dir, "footage.mp4")

        val timeline = FootageFfmpegComposer().compose(ranges, mapOf("s1" to talk.path, "s2" to beach.path),
            mapOf("s1" to FootageIndex("s1", 4.0, transcript)), "clean", TitleCard("海边一日", 1.0), null, dir.path, output.path)

        // The 1 s title comes first. The speech range 0.4–1.6 lasts 1.2 s and sits at 1.0–2.2; the
        // shot range 0.5–2.5 lasts 2 s and sits at 2.2–4.2.
        assertEquals(listOf(1.0 to 2.2, 2.2 to 4.2), timeline.map { it.start to it.end })
        // 1.6 s falls inside the speech range, so a caption should show there.
        assertPlayable(output, 4.2, 1.6)
        assertTrue(TestMedia.brightPixels(output, 0.5) > 50, "no title on the held frame")
        // 3.2 s falls inside the shot range, where its overlay text should show.
        assertTrue(TestMedia.brightPixels(output, 3.2) > 50)
    }
}
