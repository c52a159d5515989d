/*
 * Finds the ffmpeg and ffprobe executables and runs them as child processes from argument lists,
 * turning a non-zero exit into FfmpegError carrying the last stderr lines. probe parses ffprobe's
 * JSON into MediaInfo, decodeMonoPcm streams raw float samples from ffmpeg's stdout into a growing
 * FloatArray, and extractFrame writes one scaled image. Each runner drains stdout and stderr while
 * the child runs and kills the process on cancellation or on any other way out. Both executable
 * paths are resolved lazily on first use and then cached.
 */
package dordarex.desktop.platform

import dordarex.protocol.dordarexJson
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Ffmpeg {
    val ffmpeg: String by lazy { locate("ffmpeg") }
    val ffprobe: String by lazy { locate("ffprobe") }

    /**
     * Tries each candidate location in a fixed order and returns the first existing file. If none
     * match, it returns the bare name, so a missing tool shows up only as a start failure in run.
     */
    private fun locate(name: String): String {
        val exe = "$name.exe"
        // 1. 显式指定的 ffmpeg 目录。
        System.getenv("DORDAREX_FFMPEG_DIR")?.let { f -> File(f, exe).takeIf { it.isFile }?.let { return it.path } }
        // 2. 安装目录：runtime 的上一级/ffmpeg。
        File(System.getProperty("java.home")).parentFile?.let { f -> File(f, "ffmpeg/$exe").takeIf { it.isFile }?.let { return it.path } }
        // 3. Compose resources 目录。
        System.getProperty("compose.application.resources.dir")?.let { d -> File(d, "ffmpeg/$exe").takeIf { it.isFile }?.let { return it.path } }
        // 4. 当前工作目录。
        File("ffmpeg/$exe").takeIf { it.isFile }?.let { return it.absolutePath }
        // 5. Windows 常见落点：winget Links / 包裹目录。
        System.getenv("LOCALAPPDATA")?.let { local ->
            File(local, "Microsoft/WinGet/Links/$exe").takeIf { it.isFile }?.let { return it.path }
            // Searches every package folder whose name contains FFmpeg, ignoring case, up to three
            // levels deep, and takes the first match; listFiles gives no defined order, so with
            // several packages the one picked is not fixed.
            File(local, "Microsoft/WinGet/Packages").listFiles { f -> f.isDirectory && f.name.contains("FFmpeg", true) }?.flatMap { pkg ->
                pkg.walkTopDown().maxDepth(3).filter { it.isFile && it.name.equals(exe, true) }.toList()
            }?.firstOrNull()?.let { return it.path }
        }
        // 6. PATH。
        onPath(exe)?.let { return it.path }
        return name
    }

    /**
     * Returns the first PATH entry that holds exactly this file name, or null.
     */
    private fun onPath(exe: String): File? =
        (System.getenv("PATH") ?: "").split(File.pathSeparator).map { File(it, exe) }.firstOrNull { it.isFile }

    /** FFmpeg 是否可用。 */
    val isAvailable: Boolean get() = File(ffmpeg).isFile || onPath("ffmpeg.exe") != null || onPath("ffmpeg") != null

    /** 秒数的 ffmpeg 标准写法（3 位小数）。 */
    fun seconds(value: Double): String = String.format(java.util.Locale.ROOT, "%.3f", value)

    /** 运行 ffmpeg/ffprobe（外部进程，以 arg 数组启动，无 shell 注入）。 */
    suspend fun run(args: List<String>, onStderr: ((String) -> Unit)? = null): ByteArray = withContext(Dispatchers.IO) {
        // Fails when the executable cannot be started, for example when locate fell back to a bare
        // name; args.first() is the executable.
        val process = try {
            ProcessBuilder(args).start()
        } catch (e: Exception) {
            throw FfmpegError("启动 ${args.first()} 失败：${e.message}。请安装 FFmpeg 或设置 DORDAREX_FFMPEG_DIR。")
        }
        // Keeps only the latest 40 stderr lines; on a non-zero exit the last 8 of them become the
        // error message.
        val tail = ArrayDeque<String>()
        // Reading stderr on its own thread keeps ffmpeg from stalling on diagnostics while stdout
        // is read; onStderr runs on this thread, not in the caller's coroutine.
        val stderr = thread(isDaemon = true, name = "ffmpeg-stderr") {
            process.errorStream.bufferedReader().forEachLine { line ->
                onStderr?.invoke(line)
                tail.addLast(line); if (tail.size > 40) tail.removeFirst()
            }
        }
        var out = ByteArray(0)
        // The whole of stdout is buffered in memory; out is read only after join, which makes this
        // thread's write visible.
        val stdout = thread(isDaemon = true, name = "ffmpeg-stdout") { out = process.inputStream.readBytes() }
        try {
            // Closing stdin gives the child end of input at once.
            process.outputStream.close()
            // 协作取消：等待期间轮询协程存活态， cancel 时 destroyForcibly 结束子进程。
            while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // Polls every 100 ms; on cancellation the child is killed and reaped, and
                // ensureActive below then throws CancellationException.
                if (!isActive) { process.destroyForcibly(); process.waitFor(); break }
            }
            // Joining both readers ensures the output and the stderr tail are complete before use.
            stdout.join(); stderr.join()
            ensureActive()
            val code = process.exitValue()
            if (code != 0) throw FfmpegError("${File(args.first()).nameWithoutExtension} 退出码 $code：\n${tail.takeLast(8).joinToString("\n")}")
            out
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Kills the child before rethrowing when ensureActive throws CancellationException.
            process.destroyForcibly(); throw e
        } finally {
            // Covers leaving through any other exception.
            if (process.isAlive) process.destroyForcibly()  // 任何路径都不留孤儿进程
        }
    }

    /** ffprobe 读媒体基本信息。 */
    suspend fun probe(path: String): MediaInfo {
        val json = run(listOf(ffprobe, "-v", "error", "-print_format", "json", "-show_format", "-show_streams", path)).decodeToString()
        val root = dordarexJson.parseToJsonElement(json).jsonObject
        val streams = root["streams"]?.jsonArray.orEmpty().map { it.jsonObject }
        // Only the first video stream is used; a file with audio but no video is rejected.
        val video = streams.firstOrNull { it["codec_type"]?.jsonPrimitive?.contentOrNull == "video" }
            ?: throw FfmpegError("没有视频轨：$path")
        val hasAudio = streams.any { it["codec_type"]?.jsonPrimitive?.contentOrNull == "audio" }
        // The rotate tag is read as a number string and truncated, so "90.0" becomes 90.
        var rotation = video["tags"]?.jsonObject?.get("rotate")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0
        // Side data, when present, overrides the tag, and the last entry that has a rotation wins.
        video["side_data_list"]?.jsonArray?.forEach { sd ->
            // Side data counts counter-clockwise, the tag clockwise: a phone's portrait -90 is 90.
            sd.jsonObject["rotation"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.let { rotation = -it.toInt() }
        }
        // Maps any angle into 0..359: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
        rotation = ((rotation % 360) + 360) % 360
        // The container duration is preferred; the stream duration is the fallback.
        val duration = root["format"]?.jsonObject?.get("duration")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            ?: video["duration"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            ?: throw FfmpegError("读不到时长：$path")
        // Width and height default to 0 when absent; the frame rate stays a string as ffprobe
        // gives it, with "30" when blank or "0/0".
        return MediaInfo(
            duration = duration,
            width = video["width"]?.jsonPrimitive?.intOrNull ?: 0,
            height = video["height"]?.jsonPrimitive?.intOrNull ?: 0,
            rotation = rotation,
            frameRate = video["r_frame_rate"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() && it != "0/0" } ?: "30",
            hasAudio = hasAudio,
        )
    }

    /**
     * ffmpeg 直解 mono float PCM 到内存。
     *
     * @param sampleRate 输出采样率。
     * @param expectedSeconds 已知时长时先预留，避免长视频 float 数组反复 copy。
     */
    suspend fun decodeMonoPcm(
        path: String,
        sampleRate: Int = 16_000,
        expectedSeconds: Double = 0.0,
        /** 可选的 -af 滤镜链；为空白时不加滤镜。 */
        audioFilter: String? = null,
    ): FloatArray = withContext(Dispatchers.IO) {
        val filterArgs = audioFilter?.takeIf { it.isNotBlank() }?.let { listOf("-af", it) } ?: emptyList()
        // The output is headerless f32le on stdout, so each mono sample is exactly four
        // little-endian bytes.
        val args = listOf(ffmpeg, "-v", "error", "-nostdin", "-i", path, "-vn") + filterArgs + listOf("-ac", "1", "-ar", sampleRate.toString(), "-f", "f32le", "-acodec", "pcm_f32le", "pipe:1")
        val process = try {
            ProcessBuilder(args).start()
        } catch (e: Exception) {
            throw FfmpegError("启动 ffmpeg 失败：${e.message}。请安装 FFmpeg 或设置 DORDAREX_FFMPEG_DIR。")
        }
        val tail = ArrayDeque<String>()
        val stderr = thread(isDaemon = true, name = "ffmpeg-stderr") {
            process.errorStream.bufferedReader().forEachLine { line -> tail.addLast(line); if (tail.size > 40) tail.removeFirst() }
        }
        try {
            process.outputStream.close()
            // 预留容量（+1s）：长音频按整文件估，避免边读边复制 float[]。
            val reserve = (expectedSeconds * sampleRate).toInt() + sampleRate
            var samples = FloatArray(maxOf(65_536, reserve))
            var samplesCount = 0
            val bytes = ByteArray(65_536)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Counts the bytes of a partial sample left from the previous read, which are kept at
            // the front of bytes.
            var carry = 0
            val stream = process.inputStream
            while (true) {
                // A cancelled decode stops reading; the catch below kills ffmpeg.
                ensureActive()
                val read = stream.read(bytes, carry, bytes.size - carry)
                if (read < 0) break
                val total = carry + read
                // With carry 2 and read 4095, total 4097 gives usable 4096, which is 1024 samples,
                // and carry 1.
                val usable = total / 4 * 4
                // Growth at least doubles the capacity, so copies stay few.
                if (samplesCount + usable / 4 > samples.size) samples = samples.copyOf(maxOf(samples.size * 2, samplesCount + usable / 4))
                var offset = 0
                // Absolute getFloat leaves the buffer position untouched, so the same wrapper
                // serves every chunk.
                while (offset < usable) { samples[samplesCount++] = buffer.getFloat(offset); offset += 4 }
                carry = total - usable
                if (carry > 0) System.arraycopy(bytes, usable, bytes, 0, carry)
            }
            // stdout has hit end of stream here; joining stderr makes the tail complete before it
            // is used.
            val code = process.waitFor(); stderr.join()
            if (code != 0) throw FfmpegError("ffmpeg 退出码 $code：\n${tail.takeLast(8).joinToString("\n")}")
            // Trims the spare reserved capacity.
            samples.copyOf(samplesCount)
        } catch (e: kotlinx.coroutines.CancellationException) {
            process.destroyForcibly(); throw e
        } finally {
            if (process.isAlive) process.destroyForcibly()  // 读出错时也不留孤儿进程
        }
    }

    /** 抽一帧预览（scale：min(maxWidth, iw)，高按比例取偶数）。 */
    suspend fun extractFrame(path: String, timeSeconds: Double, maxWidth: Int, output: File) {
        output.parentFile?.mkdirs()
        // Negative times are clamped to 0 and -y overwrites output; the quoted min keeps its comma
        // from splitting the filter, never scales past the source width, and -2 gives an even
        // height that keeps the aspect ratio.
        run(listOf(
            ffmpeg, "-v", "error", "-nostdin", "-y",
            "-ss", seconds(timeSeconds.coerceAtLeast(0.0)), "-i", path, "-frames:v", "1",
            "-vf", "scale='min($maxWidth,iw)':-2", "-q:v", "4", output.path,
        ))
    }
}
