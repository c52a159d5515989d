/*
 * Splits a video source into shots and saves one representative JPEG frame for each shot. analyze
 * resolves the path, probes it with ffprobe, gets time ranges from detect, then extracts each
 * range's midpoint frame into the work directory's shots folder and asks the labeler for labels.
 * detect streams downscaled rgb24 samples one window at a time, computes chi-square histogram
 * distances between consecutive samples, and hands them to ShotBoundaries. Any detection failure
 * or empty result falls back to a single whole-length shot. If no frame could be extracted at all,
 * the source is reported as having no picture.
 */
package dordarex.desktop.platform

import dordarex.protocol.Shot
import dordarex.protocol.Source
import dordarex.session.NoPictureError
import dordarex.session.ShotAnalysis
import dordarex.session.ShotPerception
import dordarex.session.ShotProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * [ShotPerception] —— 把视频素材切成镜头，每个镜头抽一张代表帧。
 *
 * 判定是不是视频靠 ffprobe；ffprobe 读不出的素材按没有画面处理。
 *
 * 切镜头的视觉断点由 [ShotBoundaries] 决定；这里只负责调 ffmpeg 抽样本帧、算直方图差、抽代表帧这些 I/O 部分。
 * 每个镜头的代表帧放进素材的工作目录，登记进 [dordarex.protocol.Shot]。
 */
class WindowsShotDetector(
    private val sourcePaths: SourcePaths,
    private val labeler: ShotLabeler = WindowsShotLabeler(),
    private val settings: ShotBoundaries.Settings = ShotBoundaries.Settings(),
    /** 一轮 ffmpeg 送出这么多秒的帧 —— 省得整段一次读进内存。 */
    private val windowSeconds: Double = 60.0,
) : ShotPerception {

    override suspend fun analyze(
        source: Source,
        workDirectory: String,
        onProgress: (ShotProgress) -> Unit,
    ): ShotAnalysis {
        // Stops before any file or process work if the coroutine is already cancelled.
        currentCoroutineContext().ensureActive()
        // 路径不存在或不是文件，就没有画面可取。
        val file = sourcePaths.pathOf(source.id)?.takeIf { File(it).isFile }
            ?: throw NoPictureError(source.id)
        val information = try {
            Ffmpeg.probe(file)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown ahead of the broad catch so it propagates instead of
            // becoming NoPictureError; the same pattern recurs below.
            throw cancellation
        } catch (_: Exception) {
            throw NoPictureError(source.id)  // ffprobe 就不懂的，不是能切镜头的视频
        }
        val duration = information.duration

        onProgress(ShotProgress.CuttingShots)
        val footage = try {
            // detect returns an empty list when window frame counts disagree, and ifEmpty turns
            // that into one range from 0 to duration.
            detect(file, information).ifEmpty { listOf(ShotBoundaries.Range(0.0, duration)) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            listOf(ShotBoundaries.Range(0.0, duration))  // 切不动就当整段一个镜头
        }

        val shotDirectory = File(workDirectory, "shots").apply { mkdirs() }
        var extractedFrames = 0
        val shots = footage.mapIndexed { index, range ->
            onProgress(ShotProgress.CapturingFrames(index, footage.size))
            // Deleted first so a stale frame from an earlier run cannot be counted as extracted
            // when ffmpeg fails.
            val representativeFrame = File(shotDirectory, "shot-$index.jpg").apply { delete() }
            try {  // 抽不出代表帧也照样登记这个镜头。
                // Samples the midpoint of the range, for example 15 s for a range of 10–20 s, at
                // frameWidth pixels wide.
                Ffmpeg.extractFrame(file, (range.start + range.end) / 2, frameWidth, representativeFrame)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {}
            // A frame counts only if it exists and is non-empty; otherwise the partial file is
            // removed, but the Shot below still records its relative path.
            if (representativeFrame.isFile && representativeFrame.length() > 0) extractedFrames += 1
            else representativeFrame.delete()
            Shot(index, range.start, range.end, "shots/shot-$index.jpg", labeler.labels(representativeFrame))
        }
        onProgress(ShotProgress.CapturingFrames(footage.size, footage.size))

        // 拆出了镜头却一张代表帧都没拿到，就当这份素材没有画面。
        if (extractedFrames == 0) {
            // If cancellation is what left zero frames, this throws CancellationException instead
            // of wrongly reporting no picture.
            currentCoroutineContext().ensureActive()
            throw NoPictureError(source.id)
        }
        onProgress(ShotProgress.Done)
        return ShotAnalysis(duration, shots)
    }

    /** 逐窗送帧 → 直方图差 → [ShotBoundaries.boundaries] 定切点。 */
    private suspend fun detect(file: String, information: MediaInfo): List<ShotBoundaries.Range> {
        val duration = information.duration
        // A non-empty zero-length range, so the caller's ifEmpty fallback is not triggered.
        if (duration <= 0.0) return listOf(ShotBoundaries.Range(0.0, 0.0))
        val sampleInterval = 1.0 / settings.samplesPerSecond
        // At 2 samples per second, 125 s gives an interval of 0.5, 250 samples and 249 distances.
        val samples = ceil(duration / sampleInterval).toInt()
        val histogramDistances = DoubleArray((samples - 1).coerceAtLeast(0))  // [i-1] = 第 i 个样本与其前一个的差
        val (width, height) = decodeSize(information)
        val pixelCount = width * height
        val frameBytes = 3 * pixelCount
        // With 60 s windows at 2 samples per second this is 120, and sampleIndex = window × 120 +
        // sample places each frame on the global timeline.
        val samplesPerWindow = (windowSeconds * settings.samplesPerSecond).toInt()

        // Kept across windows, so a window's first sample is compared with the previous window's
        // last sample.
        var previous: FloatArray? = null
        var window = 0
        while (window * windowSeconds < duration) {
            val windowStart = window * windowSeconds
            val frames = Ffmpeg.run(listOf(
                Ffmpeg.ffmpeg, "-v", "error", "-nostdin",
                "-ss", Ffmpeg.seconds(windowStart), "-t", Ffmpeg.seconds(windowSeconds),
                "-i", file, "-an",
                "-vf", "fps=${Ffmpeg.seconds(settings.samplesPerSecond)},scale=$width:$height",
                "-frames:v", samplesPerWindow.toString(),
                "-f", "rawvideo", "-pix_fmt", "rgb24", "pipe:1",
            ))
            var sample = 0
            // Consumes only whole frames; trailing partial bytes are ignored.
            while ((sample + 1) * frameBytes <= frames.size) {
                val histogram = ShotBoundaries.histogram(frames, sample * frameBytes, frameBytes)
                val sampleIndex = window * samplesPerWindow + sample
                val before = previous
                // The last window can yield more samples than the ceil estimate, and the extras
                // are dropped.
                if (before != null && sampleIndex > 0 && sampleIndex <= histogramDistances.size) {
                    histogramDistances[sampleIndex - 1] = ShotBoundaries.chiSquare(before, histogram)
                }
                previous = histogram
                sample += 1
            }
            // 非末窗抽到的帧数不对，样本下标就和时间对不上，算出的断点不可信。
            // 回空列表让上层退成「整段一个镜头」。
            val endsMidMedia = (window + 1) * windowSeconds < duration
            // Only windows that end before the media does are checked; the last window may
            // legitimately yield fewer frames.
            if (endsMidMedia && sample != samplesPerWindow) {
                System.err.println("[footage] 抽帧分批对不上：第 $window 批（${Ffmpeg.seconds(windowStart)}s 起）抽到 $sample 帧，应为 $samplesPerWindow 帧；这一条退回整段一个镜头。")
                return emptyList()
            }
            window += 1
        }
        return ShotBoundaries.boundaries(histogramDistances.toList(), sampleInterval, duration, settings)
    }

    /** 析帧时的解码尺寸：宽不超过 decodeWidth、高不超过两倍 decodeWidth，等比缩小、不放大，各边至少 1。 */
    internal fun decodeSize(information: MediaInfo): Pair<Int, Int> {
        // A zero or negative display size falls back to decodeWidth.
        val width = information.displayWidth.takeIf { it > 0 } ?: settings.decodeWidth
        val height = information.displayHeight.takeIf { it > 0 } ?: settings.decodeWidth
        // With decodeWidth 160, 1920×1080 gives min(160/1920, 320/1080, 1) ≈ 0.0833, so decoding
        // happens at 160×90.
        val downscale = (settings.decodeWidth.toDouble() / width)
            .coerceAtMost(settings.decodeWidth * 2.0 / height).coerceAtMost(1.0)
        return Pair((width * downscale).roundToInt().coerceAtLeast(1), (height * downscale).roundToInt().coerceAtLeast(1))
    }

    /**
     * frameWidth sets the width of every representative frame passed to extractFrame.
     */
    companion object {
        /** 代表帧的宽度（像素）。 */
        const val frameWidth = 512
    }
}
