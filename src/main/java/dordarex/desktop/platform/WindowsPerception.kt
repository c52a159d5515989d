/*
 * Runs the full local perception pass for one source and returns a Transcript. Every run goes
 * through the per-source queue. Steps then go in order: resolve the file, prepare the model, probe
 * and decode audio, find silences, transcribe in chunks, repair timestamps, find pauses,
 * optionally diarize, extract keyframes, and check captions. The decoded samples and silence
 * regions are shared by chunking, timestamp repair and pause detection. Missing files, audio or
 * speech abort the run with a PerceptionError. Failures in diarization, single chunks, single
 * frames or caption checks only degrade the result.
 */
package dordarex.desktop.platform

import dordarex.protocol.CaptionBandRules
import dordarex.protocol.Keyframe
import dordarex.protocol.KeyframeSampler
import dordarex.protocol.PauseDetector
import dordarex.protocol.SilenceDetector
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import dordarex.session.PerceptionError
import dordarex.session.PerceptionProgress
import dordarex.session.PerceptionRunner
import java.awt.image.BufferedImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Windows 上的感知管线：FFmpeg 抽音轨、本地转写、说话人分辨与关键帧抽取，全在本地完成；
 * 缺源文件、音轨或语音时抛出对应的 [PerceptionError]。
 */
class WindowsPerception(
    private val transcriber: SherpaTranscriber,
    private val sourcePaths: SourcePaths,
    private val diarizer: SpeakerDiarizer = SpeakerDiarizer(),
) : PerceptionRunner {

    /**
     * 本地转写队列：所有转写请求按源 id 经此队列执行。
     */
    val queue: TranscriptionQueue = TranscriptionQueue()

    /**
     * Wraps the whole pass in queue.run keyed by source.id, so requests are ordered by the queue
     * rather than running freely in parallel.
     */
    override suspend fun run(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit,
    ): Transcript = queue.run(source.id) { runExclusively(source, workDirectory, onProgress) }

    private suspend fun runExclusively(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit,
    ): Transcript {
        // A null path or one that is not a regular file fails with SourceMissing before any model
        // download or decoding starts.
        val path = sourcePaths.pathOf(source.id)?.takeIf { java.io.File(it).isFile }
            ?: throw PerceptionError.SourceMissing

        // Reports 0.0 first, then forwards each fraction from ensureModel, so the progress UI
        // shows the model step right away.
        onProgress(PerceptionProgress.PreparingModel(0.0))
        transcriber.ensureModel { onProgress(PerceptionProgress.PreparingModel(it)) }

        onProgress(PerceptionProgress.ExtractingAudio)
        // Probing comes before decoding, so a file without audio fails with NoAudioTrack without
        // decoding anything.
        val info = Ffmpeg.probe(path)              // 探测：时长/有无音轨
        if (!info.hasAudio) throw PerceptionError.NoAudioTrack
        val duration = info.duration
        // 转写用 16kHz 单声道，并加降噪滤镜。
        val sampleRate = SherpaTranscriber.sampleRate
        // The probed duration sizes the decode buffer up front.
        val samples = Ffmpeg.decodeMonoPcm(path, sampleRate, expectedSeconds = duration, audioFilter = transcriptionDenoise)

        // 静音区间：供切块、时间戳修正与停顿检测使用。
        val silences = SilenceDetector.silentRegions(samples, sampleRate)

        // Empty text marks the start of transcription; later updates carry recognized text.
        onProgress(PerceptionProgress.Transcribing(""))
        // 切块推理放到 Default 调度器上，逐块转写并报进度。
        val raw = withContext(Dispatchers.Default) {
            transcribeChunked(samples, sampleRate, duration, silences, onProgress)
        }
        // A failed chunk yields no tokens, so NoSpeech is also thrown when every chunk fails.
        if (raw.isEmpty()) throw PerceptionError.NoSpeech

        // 把落进静音区间的 token 移出静音。
        val words = TimestampRepair.snapOutOfSilence(raw, silences, duration)
            .mapIndexed { i, w -> w.copy(index = i) }          // 修正后按顺序重新编号
        // 停顿优先取自静音区间；为空时退回按词时间戳检测。
        val pauses = SilenceDetector.pauses(silences, words, duration = duration).ifEmpty {
            // The word-based fallback runs only when the silence-based list is empty.
            PauseDetector.detect(words, duration = duration)
        }
        // 超过 [maximumDiarizationSeconds] 的素材跳过说话人分辨，speakers 留空。
        val speakers = if (duration > maximumDiarizationSeconds) {
            // The comparison is strict: a 1,200.0 s source is still diarized, while 1,200.5 s is
            // not.
            emptyList()
        } else {
            onProgress(PerceptionProgress.Transcribing("分辨谁在说话…"))
            try {
                diarizer.ensureModels {}
                // Decodes the audio a second time without passing transcriptionDenoise, so
                // diarization gets its own buffer rather than the one used for transcription.
                diarizer.diarize(Ffmpeg.decodeMonoPcm(path, sampleRate, expectedSeconds = duration), sampleRate)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                emptyList()              // 说话人分离失败不影响主转写：speakers 留空即可
            }
        }

        // 按采样时间抽关键帧；抽帧失败的时间点跳过。
        val times = KeyframeSampler.sampleTimes(duration = duration)
        onProgress(PerceptionProgress.ExtractingKeyframes(0, times.size))
        // Keyframe.imagePath holds only the file name, so readers must resolve it against this
        // directory, as the decoding step below does.
        val frameDir = java.io.File(workDirectory, "keyframes")
        val keyframes = mutableListOf<Keyframe>()
        times.forEachIndexed { i, t ->
            val name = "kf-$i.jpg"
            try {
                Ffmpeg.extractFrame(path, t, 512, java.io.File(frameDir, name))
                keyframes += Keyframe(time = t, imagePath = name)
            } catch (_: FfmpegError) {
                // 抽帧失败：跳过该时间点
            }
            // Progress advances for failed time points too, so the count always ends at
            // times.size.
            onProgress(PerceptionProgress.ExtractingKeyframes(i + 1, times.size))
        }

        // 原片烧录字幕检测：解码关键帧后逐帧找字幕带。
        onProgress(PerceptionProgress.CheckingCaptions)
        // 解码失败的帧直接跳过。
        val decodedFrames = keyframes.mapNotNull { frame ->
            runCatching { javax.imageio.ImageIO.read(java.io.File(frameDir, frame.imagePath)) }
                .getOrNull()
                ?.let { frame.time to it }
        }
        // Both caption checks use the same decoded frames, so each image is read only once.
        val burnedIn = detectBurnedInCaptions(decodedFrames, duration)
        // 字幕区底色是否偏亮；出错时按 false。
        val captionBackdropIsBright = runCatching {
            CaptionBackdrop.isBright(decodedFrames, duration)
        }.getOrDefault(false)
        onProgress(PerceptionProgress.Done)
        // The locale is fixed to zh-CN for every transcript.
        return Transcript(source.id, locale = "zh-CN", duration = duration,
            words = words, pauses = pauses, keyframes = keyframes,
            burnedInCaptions = burnedIn, brightCaptionArea = captionBackdropIsBright,
            speakers = speakers)
    }

    /** 逐帧找字幕框并按时间轴判定是否有烧录字幕；出错时返回 false。 */
    private fun detectBurnedInCaptions(
        decodedFrames: List<Pair<Double, BufferedImage>>,
        duration: Double,
    ): Boolean = try {
        // Pairs each frame time with the caption boxes found in that image; CaptionBandRules then
        // decides across the timeline.
        val samples = decodedFrames.map { (time, image) -> time to CaptionBandFinder.boxes(image) }
        CaptionBandRules.detect(samples, duration = duration)
    } catch (_: Exception) {
        false
    }

    /**
     * 切块推理：按静音处切块，逐块喂引擎，token 时间戳平移到整片时钟并夹到全片时长内，
     * 汇总成一条连续编号的词序列。进度按块报百分比 + 最近转出的文字。
     */
    private fun transcribeChunked(
        samples: FloatArray,
        sampleRate: Int,
        duration: Double,
        silences: List<SilenceDetector.Region>,
        onProgress: (PerceptionProgress) -> Unit,
    ): List<WordToken> {
        // Sample offsets from the chunker index directly into samples; each slice is copied so the
        // engine sees only its chunk.
        val bounds = AudioChunker.split(samples.size, sampleRate, silences)
        val words = mutableListOf<WordToken>()
        bounds.forEachIndexed { ci, chunk ->
            val offset = chunk.startSample.toDouble() / sampleRate
            val slice = samples.copyOfRange(chunk.startSample, chunk.endSample)
            val chunkDur = slice.size.toDouble() / sampleRate
            val recognized = try {
                transcriber.transcribe(slice, sampleRate, chunkDur)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                emptyList()       // 单块失败不拖垮整段：跳过这块，其余照转
            }
            // Using words.size as the index keeps numbering continuous across chunks, even when a
            // skipped chunk adds nothing.
            recognized.forEach { w ->
                words += WordToken(
                    index = words.size,
                    text = w.text,
                    // 夹到全片时长之内。
                    start = minOf(duration, w.start + offset),
                    end = minOf(duration, w.end + offset),
                )
            }
            // Integer division: with 3 chunks, the second finished chunk reports 66%.
            val percent = (ci + 1) * 100 / bounds.size
            // Shows the last 12 tokens joined with no separator.
            val wall = words.takeLast(12).joinToString("") { it.text }
            // With a single chunk, the percent prefix is left out and only the text is shown.
            onProgress(PerceptionProgress.Transcribing(if (bounds.size > 1) "$percent% $wall" else wall))
        }
        return words
    }

    /**
     * 按给定时间点从源视频抽帧到 [directory]，文件名为 `kf-<序号>.jpg`；抽帧失败的时间点跳过。
     */
    override suspend fun extractFrames(
        source: Source,
        times: List<Double>,
        directory: String,
    ): List<Keyframe> {
        // Uses the same source-resolution rule as the full pass.
        val path = sourcePaths.pathOf(source.id)?.takeIf { java.io.File(it).isFile }
            ?: throw PerceptionError.SourceMissing
        val dir = java.io.File(directory)
        // The file name comes from the position in times, so failed time points leave gaps in the
        // kf numbering, and the result can be shorter than times.
        return times.mapIndexedNotNull { i, t ->
            val name = "kf-$i.jpg"
            try {
                Ffmpeg.extractFrame(path, t, 512, java.io.File(dir, name))
                Keyframe(time = t, imagePath = name)
            } catch (_: FfmpegError) {
                null
            }
        }
    }

    /**
     * Holds the tuning constants used by the full pass.
     */
    companion object {
        /** 超过这个时长（秒）跳过说话人分辨。 */
        const val maximumDiarizationSeconds = 1_200.0
        /** 转写前对音频施加的 FFmpeg 降噪滤镜。 */
        const val transcriptionDenoise = "afftdn"
    }
}
