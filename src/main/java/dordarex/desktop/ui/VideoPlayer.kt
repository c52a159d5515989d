/*
 * Plays a media file through two ffmpeg processes per session: one pipes raw RGBA frames and the
 * other pipes 16-bit stereo PCM at 48 kHz, each read on its own daemon thread. The audio thread
 * feeds a Java Sound line whose playback position acts as the clock. The video thread waits for
 * that clock, or for the wall clock less pauses, before it publishes each frame and position to
 * StateFlows that the Compose view collects. A seek always stops the current session, killing both
 * processes, and builds a new one at the target time. The player's monitor orders frame
 * publication against stop, so a stopped session cannot overwrite newer state.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.MediaInfo
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.dp
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * 播放器：画面与声音都由 FFmpeg 解码。
 *
 * 画面：`ffmpeg -f rawvideo pipe` → RGBA → Compose ImageBitmap。
 * 声音：`ffmpeg -f s16le pipe` → JVM 内置 javax.sound.sampled。
 *
 * 同步：以音频已写出的位置当时钟（扬声器没读完 = 画面不前进，天然卡住等它）；
 *       无音频时退化为系统 nanoTime 计时。
 */
class VideoPlayer(
    private val file: File,
    private val info: MediaInfo,
    private val silent: Boolean = false,
) : AutoCloseable {

    val width: Int = info.displayWidth
    val height: Int = info.displayHeight
    val duration: Double get() = info.duration

    /**
     * Parses a rational rate such as "30000/1001" into about 29.97, or a plain number directly.
     * Any result not above 1.0, including NaN from "0/0", falls back to 30.
     */
    private val fps: Double = run {
        val r = info.frameRate.split("/")
        val v = if (r.size == 2) r[0].toDouble() / r[1].toDouble() else r[0].toDouble()
        if (v > 1.0) v else 30.0
    }

    // ---- 暴露给 Compose 的响应式状态 ----
    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    val frame = _frame.asStateFlow()

    private val _position = MutableStateFlow(0.0)
    val position = _position.asStateFlow()

    private val _playing = MutableStateFlow(false)
    val playing = _playing.asStateFlow()

    /**
     * The one live session; seek replaces it, and play replaces it once it has stopped.
     */
    private var session: Session? = null

    companion object {
        /**
         * The seek(0.0) runs while playing is false, so the new session shows its first frame and
         * then holds, giving a still preview.
         */
        suspend fun open(file: File, silent: Boolean = false): VideoPlayer {
            val info = Ffmpeg.probe(file.path)
            return VideoPlayer(file, info, silent).also { it.seek(0.0) }
        }
    }

    // ---- 播放会话 ----
    private inner class Session(startSec: Double, autoplay: Boolean) {
        @Volatile var stopped = false
        /**
         * Every caller in this class passes autoplay = true, so this starts false; pausing comes
         * from pause() or from holdAfterFirstFrame.
         */
        @Volatile var paused = !autoplay
        val start = startSec

        /**
         * The fps filter forces a constant frame rate, so frame index / fps gives each frame's
         * time. The scale filter makes every frame exactly width*height*4 bytes.
         */
        private val video: Process = ProcessBuilder(
            Ffmpeg.ffmpeg, "-v", "error", "-nostdin",
            "-ss", Ffmpeg.seconds(startSec), "-i", file.path,
            "-an", "-vf", "fps=${Ffmpeg.seconds(fps)},scale=$width:$height",
            "-f", "rawvideo", "-pix_fmt", "rgba", "pipe:1"
        ).start()

        /**
         * This output must match the AudioFormat built on the audio thread: 48 kHz, 16-bit, 2
         * channels, signed little-endian.
         */
        private val audio: Process = ProcessBuilder(
            Ffmpeg.ffmpeg, "-v", "error", "-nostdin",
            "-ss", Ffmpeg.seconds(startSec), "-i", file.path,
            "-vn", "-f", "s16le", "-ac", "2", "-ar", "48000", "pipe:1"
        ).start()

        private var line: SourceDataLine? = null
        /**
         * Wall-clock origin used when no audio line is available or the audio has ended.
         */
        private val startedAt = System.nanoTime()
        @Volatile private var audioEnded = false   // 音频已读完：之后视频按墙钟独走
        /**
         * Written and read only by the video thread, so it needs no volatile.
         */
        private var pausedNanos = 0L               // 暂停掉的墙钟时间，按墙钟走时要扣掉

        // ---------- 音频线程 ----------
        private val audioThread = thread(isDaemon = true, name = "dordarex-audio") {
            val fmt = AudioFormat(48_000f, 16, 2, true, false)
            // The 48,000-byte buffer holds 0.25 s at 192,000 bytes/s (48000 × 2 channels × 2
            // bytes). The field line is set only after open succeeds, so a failure leaves it null
            // and video falls back to the wall clock.
            val l = if (silent) null else try {
                AudioSystem.getSourceDataLine(fmt).also {
                    it.open(fmt, 48_000)
                    line = it
                }
            } catch (e: Exception) { null }

            val input = audio.inputStream
            val buf = ByteArray(4096)
            try {
                while (!stopped) {
                    // Stopping the line freezes its position, so the audio clock does not run
                    // ahead while paused, nor while a seek made in pause waits for its one frame.
                    if (paused || holdAfterFirstFrame) { l?.stop(); Thread.sleep(20); continue }
                    if (l != null && !l.isRunning) l.start()
                    // Blocks until ffmpeg writes; -1 means the stream ended, which also happens
                    // once stop() kills the process.
                    val n = input.read(buf)
                    if (n < 0) break
                    // Blocks while the line's buffer is full, so reading paces itself to playback
                    // speed.
                    l?.write(buf, 0, n)          // 阻塞 = 天然节流
                }
                // 读完先 drain，直接 close() 会把还在扬声器缓冲里的尾巴切掉
                if (!stopped) l?.drain()
            } catch (e: Exception) {
                // 读取/播放出错：按音频结束处理，画面照常按系统时钟走
            } finally {
                // Runs on every exit path, normal, error or stop, so the video thread never waits
                // on a dead audio clock.
                audioEnded = true                 // 此后时钟按系统 nanoTime 走
                try { l?.stop(); l?.close() } catch (_: Exception) {}
            }
        }

        // ---------- 视频线程 ----------
        private val videoThread = thread(isDaemon = true, name = "dordarex-video") {
            // For example 1280×720 gives 3,686,400 bytes per frame.
            val frameBytes = width * height * 4
            val input = DataInputStream(video.inputStream)
            val raw = ByteArray(frameBytes)
            var index = 0
            try {
                while (!stopped) {
                    input.readFully(raw)                     // 一帧 = frameBytes（EOF 抛 EOFException 收口）
                    // Frame 60 at 30 fps is 2.0 s after the session start.
                    val pts = index / fps                    // 这一帧相对会话起点的秒
                    // 等它的时钟（音频优先，扬声器没声了就接着走）
                    var dropLate = false
                    while (!stopped) {
                        // Time spent asleep while paused is added up so the wall-clock fallback
                        // excludes it.
                        if (paused) { val t = System.nanoTime(); Thread.sleep(20); pausedNanos += System.nanoTime() - t; continue }
                        // When silent, before the audio thread has opened its line, or after the
                        // audio has ended, the wall clock since the session start (less pauses) is used.
                        val clock = audioClock().takeUnless { audioEnded } ?: ((System.nanoTime() - startedAt - pausedNanos) / 1e9)
                        // A frame may show up to 5 ms early; otherwise the loop polls every 4 ms.
                        if (clock >= pts - 0.005) {
                            // 落后太多 → 跳过显示（不跳过读取，否则越欠越多）
                            dropLate = shouldSkip(clock, pts, fps)
                            break
                        }
                        Thread.sleep(4)
                    }
                    if (stopped) break
                    // Dropped frames still advance index, so later pts values stay aligned with
                    // the stream.
                    if (dropLate) { index++; continue }

                    // The copy is needed because raw is refilled by the next readFully while the
                    // image may still be on screen.
                    val bmp = Image.makeRaster(
                        ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.OPAQUE),
                        raw.copyOf(raw.size), width * 4
                    ).toComposeImageBitmap()
                    // Checked under the lock that stop() takes, so a session a seek has just stopped
                    // never puts its older frame over the new one.
                    synchronized(this@VideoPlayer) {
                        if (stopped) break
                        _frame.value = bmp
                        // Position is absolute: session start plus frame offset, for example 12.0
                        // + 2.0 = 14.0 s.
                        _position.value = start + pts
                    }
                    index++

                    // seek 后第一帧已到位就停，只停在你点的位置
                    if (holdAfterFirstFrame) {
                        // After the first published frame, the hold turns into a real pause. The
                        // audio thread then stops its line and stays idle until play().
                        holdAfterFirstFrame = false
                        paused = true
                        _playing.value = false
                    }
                }
            } catch (e: EOFException) {
                // 正常结束
            } catch (e: Exception) {
                if (!stopped) System.err.println("[VideoPlayer] 视频线程异常：$e")
            } finally {
                // Only a natural end, not a stop, marks playback finished. Setting position to
                // duration makes the next play() restart from 0.
                if (!stopped) {
                    _playing.value = false
                    _position.value = duration
                }
                // Killing both processes also unblocks the audio thread's read, ending that
                // thread.
                stop()
            }
        }

        // 当前音频时钟（秒）；无音频（线路没开/没声音设备）返回 null
        private fun audioClock(): Double? {
            val l = line
            if (l == null) return null
            // Microseconds of audio actually played since the line opened, which equals seconds
            // since session start because the line freezes while stopped.
            return l.getMicrosecondPosition() / 1e6
        }

        @Volatile var holdAfterFirstFrame = false

        /**
         * Setting stopped under the player's monitor means the video thread either published
         * before this point or sees stopped and quits.
         */
        fun stop() {
            synchronized(this@VideoPlayer) { stopped = true }
            video.destroyForcibly()
            audio.destroyForcibly()
        }
    }

    // ---- 对外控制 ----
    fun play() {
        val s = session
        if (s == null || s.stopped) {
            // Within 0.05 s of the end, play starts over from 0 instead of replaying the last
            // instant.
            val from = if (_position.value >= duration - 0.05) 0.0 else _position.value
            session = Session(from, autoplay = true)
        } else {
            // Clears a pending one-frame hold from a seek made while paused, so play() is not
            // turned back into a pause.
            s.holdAfterFirstFrame = false     // 要真播，别被“停一帧”拦住
            s.paused = false
        }
        _playing.value = true
    }

    fun pause() {
        session?.paused = true
        _playing.value = false
    }

    fun toggle() = if (_playing.value) pause() else play()

    /** 跳到 [seconds]：起新会话从该帧取；播放中就续播，暂停中就停在该帧。 */
    fun seek(seconds: Double) {
        val wasPlaying = _playing.value
        session?.stop()
        // Clamps into [0, duration − 0.05]; with a 10 s file a request for 12 s becomes 9.95 s. A
        // zero duration clamps to 0.
        val t = seconds.coerceIn(0.0, maxOf(0.0, duration - 0.05))
        _position.value = t
        // 用 holdAfterFirstFrame 而不是 paused：一上来就 paused 会让视频线程连第一帧都出不来
        session = Session(t, autoplay = true)
        // Set right after the threads start. When paused before the seek, one frame is shown and
        // then the session pauses itself.
        session!!.holdAfterFirstFrame = !wasPlaying                 // 暂停中跳过去 = 只停一帧，不播
        _playing.value = wasPlaying
    }

    override fun close() {
        session?.stop()
        _playing.value = false
    }
}

/**
 * 预览窗：显示视频帧，点击画面或按钮切换播放/暂停，下方为进度条与时间码。
 */
@Composable
fun VideoPlayerView(player: VideoPlayer, modifier: Modifier = Modifier) {
    val frame by player.frame.collectAsState()
    val posSec by player.position.collectAsState()
    val playing by player.playing.collectAsState()
    var dragging by remember { mutableStateOf<Float?>(null) }
    // The player is closed when the view leaves composition or receives a different player.
    DisposableEffect(player) { onDispose { player.close() } }

    Column(modifier = modifier.background(Paper.player)) {
        // 画面区：点击切换播放/暂停
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clickable { player.toggle() },
            contentAlignment = Alignment.Center,
        ) {
            val img = frame
            if (img != null) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Fits the image inside the canvas with its aspect ratio kept. A 1920×1080
                    // frame in 960×720 gets scale 0.5, becomes 960×540 and is centred with top =
                    // 90.
                    val scale = minOf(size.width / img.width, size.height / img.height)
                    val w = img.width * scale; val h = img.height * scale
                    val left = (size.width - w) / 2f; val top = (size.height - h) / 2f
                    val canvas = drawContext.canvas
                    canvas.save()
                    canvas.translate(left, top)
                    canvas.scale(scale, scale)
                    canvas.drawImage(img, Offset.Zero, Paint())
                    canvas.restore()
                }
            } else {
                Text("正在打开预览…", color = Paper.muted)
            }
            // 暂停时中心大播放符号（paper 极简）
            if (!playing && img != null) {
                Text("▶", modifier = Modifier.align(Alignment.Center).padding(8.dp), color = Paper.background)
            }
        }
        // 极简控制条：播放/暂停 钮 + 浅细 slider + 时间码
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { player.toggle() }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(if (playing) "❚❚" else "▶", color = Paper.background)
            }
            // A floor of 0.01 keeps the slider range non-empty when duration is zero or unknown.
            val dur = maxOf(0.01f, player.duration.toFloat())
            // While dragging, the slider and time code follow the finger, not the player's
            // position.
            val shown = (dragging ?: posSec.toFloat()).coerceIn(0f, dur)
            // Seeks only once, when the drag ends, rather than starting a new ffmpeg session for
            // every value change.
            Slider(
                value = shown,
                onValueChange = { v: Float -> dragging = v },
                valueRange = 0f..dur,
                modifier = Modifier.weight(1f).height(24.dp),
                onValueChangeFinished = { dragging?.let { player.seek(it.toDouble()) }; dragging = null },
                colors = SliderDefaults.colors(
                    thumbColor = Paper.highlight,
                    activeTrackColor = Paper.highlight,
                    inactiveTrackColor = Paper.rule.copy(alpha = 0.35f),
                ),
                thumb = {
                    Box(Modifier.size(12.dp).background(Paper.highlight, CircleShape))
                },
                track = { state ->
                    SliderDefaults.Track(sliderState = state, modifier = Modifier.height(3.dp))
                },
            )
            Text("${clockText(shown.toDouble())} / ${clockText(player.duration)}", modifier = Modifier.padding(start = 10.dp), color = Paper.muted)
        }
    }
}

/**
 * Rounds to whole seconds and clamps negatives to 0, so 125.6 becomes "2:06". Minutes are not
 * wrapped into hours.
 */
fun clockText(seconds: Double): String {
    val s = seconds.coerceAtLeast(0.0).roundToInt()
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/** 帧丢弃判定：clock - pts > 2/fps → 跳过这一帧 */
fun shouldSkip(clock: Double, pts: Double, fps: Double): Boolean =
    (clock - pts) > (2.0 / fps)
