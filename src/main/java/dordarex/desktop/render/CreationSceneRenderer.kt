/*
 * Turns storyboard scenes into H.264 MP4 clips of one fixed canvas size by building ffmpeg command
 * lines. Still images go through a filter chain put together from the companion's string builders.
 * Text cards are drawn frame by frame in memory and piped into ffmpeg as raw video by
 * encodeFrames. External clips are re-encoded to the canvas, and their input file is deleted
 * afterwards. Durations come from ffprobe. Every encoding path appends the same videoCodecArgs, so
 * all clips share the codec, pixel format and frame rate.
 */
package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.FfmpegError
import dordarex.protocol.StoryboardScene
import dordarex.session.SceneProducer
import dordarex.session.SceneRenderer
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 桌面平台的分镜渲染器，实现 [SceneRenderer]：用 ffmpeg 渲染图片的 Ken-Burns 片段、
 * 文字卡片，并把外部片段统一为画布分辨率与规范编码。
 */
class CreationSceneRenderer(
    private val width: Int = 1080,
    private val height: Int = 1920,
    private val fps: Int = 30,
) : SceneRenderer {
    /** 画布 WxH 字符串。 */
    override val canvas: String get() = "${width}x$height"

    /** 按 fps 计算帧数，至少 1 帧。 */
    internal fun frameCount(seconds: Double) = max(1, (seconds * fps).roundToInt())

    // === 图片的 Ken-Burns：图片铺满（无黑边）+ zoompan 推近/平移 ===
    override suspend fun kenBurns(imagePath: String, seconds: Double, zoomIn: Boolean, outputPath: String) {
        // At 30 fps, 2.5 s gives 75 frames, while 0.01 s rounds to 0 and is raised to 1.
        val frames = frameCount(seconds)
        // The source is first filled to 2160x3840, twice the canvas. zoompan then emits 1080x1920
        // frames from it, and the last step converts them to yuv420p.
        val chain = listOf(
            fillCrop(width * zoomPanUpscale, height * zoomPanUpscale), // zoompan 前先按倍数放大源图
            zoomPan(frames, zoomIn, width, height, fps, zoomPanUpscale),
            "format=yuv420p",
        ).joinToString(",")
        File(outputPath).parentFile?.mkdirs()
        Ffmpeg.run(
            listOf(
                Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y",
                "-i", imagePath,
                "-vf", chain,
                "-frames:v", frames.toString(),
            ) + videoCodecArgs + outputPath,
        )
    }

    // === 文字卡片：逐帧绘制后经 ffmpeg 编码 ===
    override suspend fun textCard(scene: StoryboardScene, style: String, seconds: Double, outputPath: String) {
        // TextCardPainter gets a palette picked from a seed derived from the scene and style, so
        // the same inputs give the same colours.
        val painter = TextCardPainter(
            width, height, seconds,
            TextCardPainter.Palette.pick(SceneProducer.paletteSeed(scene, style)),
            SceneProducer.headline(scene),
        )
        val frames = frameCount(seconds)
        // The frame index becomes time in seconds for the painter, so frame 45 at 30 fps paints t
        // = 1.5.
        encodeFrames(frames, outputPath) { img, frame -> painter.paint(img, frame.toDouble() / fps) }
    }

    // === 外部片段：统一为画布分辨率与规范编码 ===
    override suspend fun normalizeClip(inputPath: String, outputPath: String) {
        // The input is captured here so the finally block can delete it after a successful run, a
        // failure or a cancellation.
        val input = File(inputPath)
        try {
            File(outputPath).parentFile?.mkdirs()
            Ffmpeg.run(
                listOf(
                    Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y",
                    "-i", inputPath,
                    "-map", "0:v:0", "-map", "0:a?", // 可选音轨——片段可能无声
                    "-vf", "${fillCrop(width, height)},format=yuv420p",
                ) + videoCodecArgs + listOf("-c:a", "aac", "-b:a", "160k", "-ar", "48000", outputPath),
            )
        } finally {
            // 无论成功与否都删除输入文件，只留下统一后的 mp4。
            input.delete()
        }
    }

    // === 用 ffprobe 读取时长（秒）；文件缺失、探测失败或非正值时为 null。 ===
    override suspend fun durationSeconds(path: String): Double? {
        // A missing path returns null without starting ffprobe.
        if (!File(path).isFile) return null
        return try {
            val out = Ffmpeg.run(
                listOf(
                    Ffmpeg.ffprobe, "-v", "error",
                    "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", path,
                ),
            )
            // With nw=1:nk=1 ffprobe prints just the number. Text that isn't a number, zero and
            // negative values all become null.
            out.decodeToString().trim().toDoubleOrNull()?.takeIf { it > 0 }
        } catch (e: CancellationException) {
            throw e
        } catch (_: FfmpegError) {
            null
        }
    }

    // --- 逐帧绘制到 BGR 图像，经 stdin 以 rawvideo 送入 ffmpeg 编码。 ---
    internal suspend fun encodeFrames(frames: Int, outputPath: String, draw: (BufferedImage, Int) -> Unit) =
        withContext(Dispatchers.IO) {
            File(outputPath).parentFile?.mkdirs()
            val args = listOf(
                Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y",
                "-f", "rawvideo", "-pix_fmt", "bgr24", "-s", "${width}x$height", "-r", fps.toString(),
                "-i", "pipe:0", "-frames:v", frames.toString(),
            ) + videoCodecArgs + outputPath
            val process = try {
                ProcessBuilder(args).start()
            } catch (e: Exception) {
                throw FfmpegError("启动 ffmpeg 失败：${e.message}。请安装 FFmpeg 或设置 DORDAREX_FFMPEG_DIR。")
            }
            // 在后台线程分别排空 stderr（保留最后若干行）与 stdout，以免管道缓冲写满。
            val tail = ArrayDeque<String>()
            // Lines are kept in a deque capped at 40, so the error report can quote the end of
            // ffmpeg's output.
            val stderrDrain = thread(isDaemon = true, name = "ffmpeg-stderr") {
                process.errorStream.bufferedReader().forEachLine { line ->
                    tail.addLast(line)
                    if (tail.size > 40) tail.removeFirst()
                }
            }
            // TYPE_3BYTE_BGR keeps pixels as B,G,R bytes, which matches -pix_fmt bgr24. The
            // backing array can therefore be written to the pipe with no conversion.
            val image = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
            val pixels = (image.raster.dataBuffer as DataBufferByte).data
            val stdoutDrain = thread(isDaemon = true, name = "ffmpeg-stdout") {
                process.inputStream.use { it.readBytes() }
            }
            try {
                try {
                    // The 1 MiB buffer is smaller than one frame, which is 1080*1920*3 = 6,220,800
                    // bytes, so each frame is written to the pipe in several chunks.
                    val out = process.outputStream.buffered(1 shl 20)
                    for (f in 0 until frames) {
                        // Cancellation is checked once per frame, before drawing, and throws the
                        // exception handled below.
                        ensureActive()
                        draw(image, f)
                        // The same image is drawn over on every frame, so draw must paint every
                        // pixel it needs.
                        out.write(pixels)
                    }
                    out.flush()
                    // Closing stdin gives ffmpeg end of input, and only then does it finish the
                    // file and exit. Without this, waitFor would block.
                    process.outputStream.close()
                } catch (e: IOException) {
                    // ffmpeg 提前退出——报出退出码与 stderr 尾部。
                    val code = process.waitFor()
                    stderrDrain.join()
                    throw FfmpegError("ffmpeg 提前退出（退出码 $code）：\n" + tail.takeLast(8).joinToString("\n"))
                }
                val code = process.waitFor()
                stderrDrain.join()
                stdoutDrain.join()
                // The message shows the last 8 of the up to 40 kept stderr lines.
                if (code != 0) throw FfmpegError("ffmpeg 退出码 $code：\n" + tail.takeLast(8).joinToString("\n"))
            } catch (e: kotlinx.coroutines.CancellationException) {
                // On cancellation ffmpeg is killed before the exception is rethrown.
                process.destroyForcibly() // 已取消——终止 ffmpeg，不让它继续运行
                throw e
            } finally {
                // This catches any remaining case, such as draw throwing something other than
                // IOException, where the child process is still running.
                if (process.isAlive) process.destroyForcibly()
            }
            // The lambda ends with Unit so that encodeFrames returns Unit.
            Unit
        }

    companion object {
        // Ken-Burns 的最大缩放倍数。
        const val zoomMax = 1.08

        // 平移幅度占画布宽度的比例。
        const val panRatio = 0.02

        // zoompan 前源图的放大倍数。
        const val zoomPanUpscale = 2

        // 所有渲染输出共用的视频编码参数（libx264 / yuv420p）。
        internal val videoCodecArgs = listOf(
            "-c:v", "libx264", "-preset", "medium", "-crf", "20",
            "-pix_fmt", "yuv420p", "-movflags", "+faststart",
        )

        /**
         * 源图等比放大铺满 [w]x[h]（无黑边），再中心裁剪到 [w]x[h]。
         */
        internal fun fillCrop(w: Int, h: Int): String =
            "scale=$w:$h:force_original_aspect_ratio=increase:flags=bicubic,crop=$w:$h,setsar=1"

        // Locale.ROOT 保证滤镜表达式里的小数点为 '.'。
        private fun num(x: Double): String = String.format(Locale.ROOT, "%.6f", x)

        // smoothstep 缓动：3p²-2p³。
        internal fun easedExpr(p: String): String = "($p*$p*(3-2*$p))"

        /**
         * Ken-Burns 的 zoompan 滤镜：按 smoothstep 缓动在 1.0 与 [zoomMax] 间缩放，
         * 并水平平移画布宽度的 [panRatio]（按 [upscale] 换算到放大后的像素）。
         */
        internal fun zoomPan(frames: Int, zoomIn: Boolean, width: Int, height: Int, fps: Int, upscale: Int): String {
            // Zooming in goes from 1.0 to 1.08 with a negative pan ratio. Zooming out reverses
            // both the zoom and the pan direction.
            val from = if (zoomIn) 1.0 else zoomMax
            val to = if (zoomIn) zoomMax else 1.0
            val assetX = if (zoomIn) -panRatio else panRatio
            // With a single frame, on/0 would divide by zero, so progress stays at 0 and the zoom
            // stays at its start value.
            val p = if (frames > 1) "(on/${frames - 1})" else "(0)"
            val eased = easedExpr(p)
            val z = "${num(from)}+${num(to - from)}*$eased"
            // The pan is scaled by upscale because zoompan reads the enlarged source. On the
            // default canvas, zooming in gives -(1080 * -0.02 * 2) = 43.2 pixels.
            val cameraX = -(width * assetX * upscale)
            // The window is centred, then shifted by cameraX*(eased-0.5)/zoom, so the pan sweeps
            // symmetrically. With 43.2, it goes from +21.6/zoom at the start to -21.6/zoom at the
            // end.
            val x = "(iw-iw/zoom)/2-(${num(cameraX)}*($eased-0.5))/zoom"
            val y = "(ih-ih/zoom)/2"
            // For a single still image, d makes zoompan produce that many frames from it, which
            // matches the -frames:v limit set by the caller.
            return "zoompan=z='$z':x='$x':y='$y':d=$frames:s=${width}x${height}:fps=$fps"
        }
    }
}
