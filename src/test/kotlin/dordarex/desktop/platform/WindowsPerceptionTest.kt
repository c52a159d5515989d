/*
 * Runs perception and shot detection end to end on media generated with ffmpeg and espeak-ng. The
 * tests cover several paths: speech must come out as timed sentences, and missing, silent and
 * soundless sources must fail with distinct errors. Rotation metadata must show up in the probe,
 * cancelling a decode must kill its ffmpeg process, and a hard cut must split two shots. Every
 * source is first registered with a SourcePaths, whose returned ID goes into the Source. The same
 * SourcePaths instance is handed to the component under test. Keyframe and shot images are
 * expected under the work directory passed in.
 */
package dordarex.desktop.platform

import dordarex.protocol.Source
import dordarex.protocol.TranscriptFormatter
import dordarex.session.PerceptionError
import java.io.File
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class WindowsPerceptionTest {
    @TempDir lateinit var tmp: Path
    private val dir get() = tmp.toFile()

    /**
     * The duration comes from ffprobe, so assertions compare against the real length of the media.
     */
    private fun source(paths: SourcePaths, file: File) = Source(paths.register(file), file.name, "", TestMedia.seconds(file))

    @Test
    fun `a spoken clip becomes sentences timed where the speech is`(): Unit = runBlocking {
        val first = TestMedia.speech("今天聊一聊剪辑", File(dir, "a.wav"))
        val second = TestMedia.speech("明天再去拍新的素材", File(dir, "b.wav"))
        val lengthA = TestMedia.seconds(first)
        // 0.5 s lead-in, sentence A, 1.2 s gap, sentence B, 0.5 s tail.
        val speech = File(dir, "speech.wav")
        // Sentence A is delayed 500 ms on all channels and padded 1.2 s, sentence B is padded 0.5
        // s, and the two are joined audio-only. Sentence B therefore starts at 0.5 + lengthA +
        // 1.2; for example, at lengthA 2.0 it starts at 3.7 s.
        TestMedia.ffmpeg("-i", first.path, "-i", second.path, "-filter_complex",
            "[0]adelay=500:all=1,apad=pad_dur=1.2[x];[1]apad=pad_dur=0.5[y];[x][y]concat=n=2:v=0:a=1", speech.path)
        val video = TestMedia.clip(File(dir, "talk.mp4"), TestMedia.seconds(speech), audio = speech)
        val paths = SourcePaths(File(dir, "sources.json"))
        val src = source(paths, video)

        val transcript = WindowsPerception(SherpaTranscriber(), paths).run(src, File(dir, "work").path) {}

        assertEquals(src.duration, transcript.duration, 0.05)
        val sentences = TranscriptFormatter.sentences(transcript)
        // The 1.2 s gap must split the speech into exactly two sentences; the message prints the
        // sentences and pauses to help diagnose a failure.
        assertEquals(2, sentences.size, "$sentences ${transcript.pauses}")
        val words = transcript.words
        assertEquals(0.5, words[sentences[0].startWordIndex].start, 0.15)
        assertEquals(0.5 + lengthA + 1.2, words[sentences[1].startWordIndex].start, 0.2)
        // The first sentence's last word must end within 0.1 s of where speech A really ends, so
        // silence from the gap is not attached to it.
        assertTrue(words[sentences[0].endWordIndex].end < 0.5 + lengthA + 0.1)
        // Some detected pause must span nearly the whole gap: it starts within 0.1 s of A's end
        // and runs past 1.1 s into the gap.
        assertTrue(transcript.pauses.any { it.start < 0.5 + lengthA + 0.1 && it.end > 0.5 + lengthA + 1.1 })
        // There is only one voice, so every speaker segment must carry the same speaker label.
        assertTrue(transcript.speakers.isNotEmpty() && transcript.speakers.all { it.speaker == transcript.speakers[0].speaker })
        assertEquals(10, transcript.keyframes.size)
        // Keyframe image paths are relative to the work/keyframes directory.
        assertTrue(transcript.keyframes.all { File(dir, "work/keyframes/${it.imagePath}").isFile })
    }

    @Test
    fun `missing files, silent tracks and pictures without sound are told apart`(): Unit = runBlocking {
        val paths = SourcePaths(File(dir, "sources.json"))
        val perception = WindowsPerception(SherpaTranscriber(), paths)
        val work = File(dir, "work").path
        val mute = TestMedia.clip(File(dir, "mute.mp4"), 2.0)
        // This clip has an audio track holding only silence, unlike the mute clip, which has no
        // audio track at all.
        val hush = TestMedia.clip(File(dir, "hush.mp4"), 2.0, audio = File(dir, "hush.wav").also {
            TestMedia.ffmpeg("-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "2", it.path)
        })
        assertFailsWith<PerceptionError.NoAudioTrack> { perception.run(source(paths, mute), work) {} }
        assertFailsWith<PerceptionError.NoSpeech> { perception.run(source(paths, hush), work) {} }
        // The file is registered while it exists and deleted afterwards, so the source ID is known
        // but its file is missing.
        val gone = source(paths, hush).also { hush.delete() }
        assertFailsWith<PerceptionError.SourceMissing> { perception.run(gone, work) {} }
    }

    @Test
    fun `a phone's portrait clip probes as turned a quarter clockwise`(): Unit = runBlocking {
        val wide = TestMedia.clip(File(dir, "wide.mp4"), 1.0)
        // Debian's FFmpeg 5.1 writes this tag as the display matrix phones write for portrait (side data -90).
        val portrait = File(dir, "portrait.mp4").also { TestMedia.ffmpeg("-i", wide.path, "-c", "copy", "-metadata:s:v:0", "rotate=270", it.path) }
        val info = Ffmpeg.probe(portrait.path)
        assertEquals(90, info.rotation)
        // The 640x360 coded frame must be reported as 360 wide by 640 high for display.
        assertEquals(360 to 640, info.displayWidth to info.displayHeight)
    }

    @Test
    fun `a cancelled audio decode stops ffmpeg at once`(): Unit = runBlocking {
        val wav = File(dir, "long.wav").also { TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=d=60:r=16000", it.path) }
        // The audio arrives through a pipe, a second of it every 200 ms, so the decode takes about 12 s.
        val pipe = File(dir, "slow.wav").also { TestMedia.run("mkfifo", it.path) }
        val writer = thread {
            // runCatching lets the writer thread end quietly when its writes fail after the
            // reading side goes away.
            runCatching { pipe.outputStream().use { out -> wav.inputStream().use { input ->
                val buffer = ByteArray(32_000)
                while (true) { val n = input.read(buffer); if (n < 0) break; out.write(buffer, 0, n); Thread.sleep(200) }
            } } }
        }
        val decode = launch(Dispatchers.Default) { Ffmpeg.decodeMonoPcm(pipe.path) }
        // The delay gives ffmpeg time to start and begin reading before the cancel.
        delay(1000)
        val started = System.nanoTime()
        decode.cancelAndJoin()
        // The cancel must complete within 3 s, far below the roughly 12 s the decode would
        // otherwise take.
        assertTrue(System.nanoTime() - started < 3_000_000_000L, "the decode ran on after its cancel")
        writer.join(5000)
        // No live child process may still name the pipe on its command line, which shows that
        // ffmpeg was stopped rather than left running.
        assertTrue(ProcessHandle.current().descendants().noneMatch { it.isAlive && "slow.wav" in it.info().commandLine().orElse("") })
    }

    @Test
    fun `the shot detector finds the cut between two shots`(): Unit = runBlocking {
        val red = TestMedia.clip(File(dir, "red.mp4"), 2.0, "red")
        val blue = TestMedia.clip(File(dir, "blue.mp4"), 3.0, "blue")
        val video = File(dir, "two.mp4")
        // 2 s of red followed by 3 s of blue puts the cut at 2.0 s and the end at 5.0 s.
        TestMedia.ffmpeg("-i", red.path, "-i", blue.path, "-filter_complex", "[0:v][1:v]concat=n=2:v=1:a=0", "-c:v", "libx264", video.path)
        val paths = SourcePaths(File(dir, "sources.json"))

        val analysis = WindowsShotDetector(paths).analyze(source(paths, video), File(dir, "work").path) {}

        assertEquals(2, analysis.shots.size, "${analysis.shots}")
        assertEquals(2.0, analysis.shots[1].start, 0.5)
        assertEquals(5.0, analysis.shots[1].end, 0.1)
        // Shot images are matched by file name under work/shots, whatever directory the returned
        // path names.
        assertTrue(analysis.shots.all { File(dir, "work/shots/${File(it.imagePath).name}").isFile })
    }
}
