package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.FfmpegError
import dordarex.desktop.platform.MediaInfo
import dordarex.protocol.CaptionPlanner
import dordarex.protocol.CaptionStyle
import dordarex.protocol.CompositionLayout
import dordarex.protocol.EditPlan
import dordarex.protocol.Layout
import dordarex.protocol.Transcript

import java.io.File

import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets

/**
 * The native render path. One filter script builds the whole timeline: every source's segments are
 * trimmed, concatenated, captioned, denoised, mixed with music, and video-encoded in a single ffmpeg pass.
 */
object FfmpegRenderer {

    class Request(
        val plan: EditPlan,
        val transcripts: Map<String, Transcript>,
        /** Source id → media path. */
        val sourcePaths: Map<String, String>,
        val sourceInfos: Map<String, MediaInfo>,
        val musicFile: File?,
        val workDir: File,
        val output: File,
        /**
         * A cheap draft: the frame is capped at [previewMaxEdge] and encoded ultrafast. Subtitles,
         * denoise, music, and fades are all kept; only resolution and quality drop.
         */
        val preview: Boolean = false,
    )

    /** The assembled inputs and filter script for one render. */
    data class Graph(
        val inputArgs: List<String>,
        val filterScript: String,
        val videoLabel: String,
        val audioLabel: String,
        val layout: Layout,
        val width: Int,
        val height: Int,
    )

    /**
     * Music is normalised to -20 LUFS integrated before the volume step scales it. The three duck
     * values drive one peaking equalizer cut of -6 dB at 2500 Hz with width 1.2 (q units), applied
     * to the whole bed.
     */
    const val musicLufs = -20
    const val musicDuckFrequency: Int = 2500
    const val musicDuckGainDb: Int = -6
    const val musicDuckWidth: Double = 1.2
    const val rendererVersion: Int = 16

    /** The longer edge of the preview frame. */
    const val previewMaxEdge = 640

    /** Cached result of the nvenc probe: `h264_nvenc` when the GPU can encode, otherwise `libx264`. */
    @Volatile
    private var nvencAvailable: Boolean? = null

    private suspend fun videoEncoderArgs(): List<String> {
        // The probe result is stored after the first call. Two renders starting together may both
        // probe, and either result is kept.
        val nvenc = nvencAvailable ?: probeNvenc().also { nvencAvailable = it }
        return if (nvenc) {
            // With -b:v 0 there is no bitrate target, so -cq 23 alone sets the quality.
            listOf("-c:v", "h264_nvenc", "-preset", "p5", "-rc", "vbr", "-cq", "23", "-b:v", "0")
        } else {
            listOf("-c:v", "libx264", "-preset", "medium", "-crf", "20")
        }
    }

    /** Encodes one real frame with `h264_nvenc` to find out whether it works. */
    private suspend fun probeNvenc(): Boolean = try {
        // A 0.1 s, 256x256 black clip is really encoded, so any FfmpegError from a missing or
        // unusable GPU falls back to libx264.
        Ffmpeg.run(listOf(
            Ffmpeg.ffmpeg, "-v", "error", "-nostdin",
            "-f", "lavfi", "-i", "color=c=black:s=256x256:r=30:d=0.1",
            "-c:v", "h264_nvenc", "-f", "null", "-",
        ))
        true
    } catch (e: FfmpegError) {
        false
    }

    class RenderError(message: String) : Exception(message)

    suspend fun export(request: Request, onProgress: (Double) -> Unit = {}): Layout {
        request.workDir.mkdirs()
        val layout = CompositionLayout.place(request.plan, request.transcripts)
        // The plan's bottom inset, when set, overrides the preset's.
        val base = CaptionStyle.named(request.plan.captionStyleID)
        val style = request.plan.captionBottomInset
            ?.let { base.copy(bottomInset = it) } ?: base
        // Style "none" drops only the spoken cues. A title card or opening still gets an ASS file.
        val cues = if (request.plan.captionStyleID == "none") {
            emptyList()
        } else {
            CaptionPlanner.cues(layout.segments, request.transcripts)
        }
        val title = request.plan.effectiveTitleCard.takeIf { layout.titleCardDuration > 0 }
        if (layout.segments.isEmpty()) throw RenderError("计划里没有可用的选段")
        val firstInfo = request.sourceInfos[layout.segments.first().clip.sourceID]
            ?: throw RenderError("源 ${layout.segments.first().clip.sourceID} 没有视频信息")
        val maxEdge = if (request.preview) previewMaxEdge else null
        val (width, height) = outputSize(firstInfo, maxEdge, request.plan.aspect)
        val opening = request.plan.opening

        var assFile: File? = null
        // The ass filter is added only when there is something to draw.
        val needsAss = cues.isNotEmpty() || title != null || opening != null
        if (needsAss) {
            val file = File(request.workDir, "captions.ass")
            file.writeText(
                AssSubtitles.build(cues, style, width, height, title, opening, request.plan.captionMotion),
                Charsets.UTF_8,
            )
            assFile = file
        }

        val graph = buildGraph(
            request.plan,
            request.transcripts,
            request.sourcePaths,
            request.sourceInfos,
            assFile,
            request.musicFile,
            maxEdge,
        )
        val scriptFile = File(request.workDir, "filter.txt")
        scriptFile.writeText(graph.filterScript, Charsets.UTF_8)

        request.output.parentFile?.mkdirs()
        val args = mutableListOf(
            Ffmpeg.ffmpeg,
            "-v", "error", "-nostdin", "-y", "-nostats", "-progress", "pipe:2",
        )
        args.addAll(graph.inputArgs)
        // The "-/" prefix makes ffmpeg read the option's value from the named file, so script
        // length is not bound by the command line.
        args.addAll(listOf("-/filter_complex", scriptFile.path, "-map", graph.videoLabel, "-map", graph.audioLabel))
        args.addAll(
            if (request.preview) {
                // Speed over size for the draft.
                listOf("-c:v", "libx264", "-preset", "ultrafast", "-crf", "26", "-tune", "fastdecode", "-g", "30")
            } else {
                videoEncoderArgs()
            },
        )
        args.addAll(
            listOf(
                "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", if (request.preview) "96k" else "160k", "-ar", "48000",
                "-movflags", "+faststart",
            ),
        )

        val total = layout.totalDuration
        // ffmpeg writes to the path renderAtomically hands in, not to request.output directly.
        renderAtomically(request.output) { temporary ->
            Ffmpeg.run(args + temporary.path, { line ->
                if (line.startsWith("out_time_us=")) {
                    // -progress pipe:2 writes key=value lines to stderr. For example,
                    // out_time_us=15000000 with a 60 s total reports 0.25. When total is zero,
                    // only the final 1.0 is sent.
                    val micro = line.removePrefix("out_time_us=").toLongOrNull()
                    if (micro != null && total > 0) {
                        onProgress((micro / 1e6 / total).coerceIn(0.0, 1.0))
                    }
                }
            })
        }
        // Progress lines may stop short of the total, so completion is reported explicitly.
        onProgress(1.0)
        return layout
    }

    /**
     * Every source's video is decoded at its own size and rate, so the timeline is normalised before
     * concat: one resolution (the first clip's display size), the first clip's frame rate, a common SAR,
     * and silence injected where a clip has no audio.
     */
    fun buildGraph(
        plan: EditPlan,
        transcripts: Map<String, Transcript>,
        sourcePaths: Map<String, String>,
        sourceInfos: Map<String, MediaInfo>,
        assFile: File?,
        musicFile: File?,
        maxEdge: Int? = null,
    ): Graph {
        val layout = CompositionLayout.place(plan, transcripts)
        // An empty plan is rejected before any input is added.
        if (layout.segments.isEmpty()) throw RenderError("计划里没有可用的选段")

        val firstVideoSource = layout.segments.first().clip.sourceID
        val firstVideo = sourceInfos[firstVideoSource]
            ?: throw RenderError("源 $firstVideoSource 没有视频信息")
        // This must match the size export gave AssSubtitles, or burned captions land at the wrong
        // coordinates.
        val (width, height) = outputSize(firstVideo, maxEdge, plan.aspect)
        val fps = firstVideo.frameRate

        // -ss leaves nonzero timestamps, so PTS is reset. The frame is scaled down to fit and
        // letterboxed, and SAR and pixel format are unified so concat accepts every segment.
        fun videoChain(fps: String, width: Int, height: Int, index: Int, extra: String = "") =
            "[$index:v]setpts=PTS-STARTPTS,fps=$fps," +
                "scale=$width:$height:force_original_aspect_ratio=decrease:flags=bicubic," +
                "pad=$width:$height:(ow-iw)/2:(oh-ih)/2:color=black," +
                "setsar=1,format=yuv420p$extra"

        val inputs = mutableListOf<String>()
        val chains = mutableListOf<String>()
        val segmentLabels = mutableListOf<String>()
        var inputIndex = 0

        // Title card: the first frame of the first range, frozen, with a silent audio track.
        val card = plan.effectiveTitleCard
        // The card takes input index 0, so segment inputs start at 1. It reads 0.2 s, keeps the
        // first frame, loops it and trims to the card duration.
        if (card != null && layout.titleCardDuration > 0) {
            val first = layout.segments.first()
            val range = layout.sourceRanges.first()
            val path = sourcePaths[first.clip.sourceID] ?: throw RenderError("源 ${first.clip.sourceID} 没有文件路径")
            inputs += listOf(
                "-ss", Ffmpeg.seconds(range.start),
                "-t", "0.2", "-i", path,
            )
            val duration = Ffmpeg.seconds(layout.titleCardDuration)
            chains += videoChain(fps, width, height, inputIndex,
                extra = ",trim=end_frame=1,loop=loop=-1:size=1,trim=duration=$duration,setpts=PTS-STARTPTS[vt]")
            chains += "anullsrc=channel_layout=stereo:sample_rate=48000,atrim=duration=$duration[at]"
            segmentLabels += "[vt][at]"
            inputIndex += 1
        }

        val ramps = CompositionLayout.rampRanges(layout.segments)
        for ((index, segment) in layout.segments.withIndex()) {
            val range = layout.sourceRanges[index]
            val path = sourcePaths[segment.clip.sourceID]
                ?: throw RenderError("源 ${segment.clip.sourceID} 没有文件路径")
            val info = sourceInfos[segment.clip.sourceID]
                ?: throw RenderError("源 ${segment.clip.sourceID} 没有视频信息")
            // Every segment is its own input, even when segments share a source. inputIndex
            // follows the order of these -i arguments.
            inputs += listOf(
                "-ss", Ffmpeg.seconds(range.start),
                "-to", Ffmpeg.seconds(range.end),
                "-i", path,
            )
            val length = segment.end - segment.start
            chains += videoChain(fps, width, height, inputIndex, extra = "[v$index]")
            if (info.hasAudio) {
                // A ramp belongs to this segment only if it lies within its timeline span, with
                // 1e-6 s tolerance.
                val fadeIn = ramps.firstOrNull {
                    it.fadeIn && it.start >= segment.start - 1e-6 && it.end <= segment.end + 1e-6
                }
                val fadeOut = ramps.firstOrNull {
                    !it.fadeIn && it.start >= segment.start - 1e-6 && it.end <= segment.end + 1e-6
                }
                val audio = StringBuilder(
                    "[$inputIndex:a]asetpts=PTS-STARTPTS,aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo",
                )
                if (fadeIn != null && fadeIn.end > fadeIn.start) {
                    audio.append(",afade=t=in:st=0:d=${Ffmpeg.seconds(fadeIn.end - fadeIn.start)}")
                }
                if (fadeOut != null && fadeOut.end > fadeOut.start) {
                    // Offset is relative to the segment. For a segment at 10–14 s and a ramp at
                    // 13.7–14 s, this gives st=3.7 and d=0.3.
                    val offset = fadeOut.start - segment.start
                    audio.append(",afade=t=out:st=${Ffmpeg.seconds(offset)}:d=${Ffmpeg.seconds(fadeOut.end - fadeOut.start)}")
                }
                // Audio is cut to the segment length so each concat pair has matching durations.
                audio.append(",atrim=duration=${Ffmpeg.seconds(length)}[a$index]")
                chains += audio.toString()
            } else {
                // A source without audio gets silence, because concat needs an audio stream for
                // every pair.
                chains += "anullsrc=channel_layout=stereo:sample_rate=48000,atrim=duration=${Ffmpeg.seconds(length)}[a$index]"
            }
            segmentLabels += "[v$index][a$index]"
            inputIndex += 1
        }

        val n = segmentLabels.size
        // n counts the title card pair too, and pairs are concatenated in label order.
        chains += "${segmentLabels.joinToString("")}concat=n=$n:v=1:a=1[vc][ac]"

        var video = "[vc]"
        if (assFile != null) {
            // Escaped for the filtergraph's own syntax and single-quoted.
            chains += "[vc]ass=filename='${escapeFilterPath(assFile.path)}'[vs]"
            video = "[vs]"
        }

        var audio = "[ac]"
        if (plan.denoise) {
            chains += "[ac]highpass=f=80,afftdn[ad]"
            audio = "[ad]"
        }

        val music = plan.music
        if (music != null && musicFile != null) {
            val total = layout.totalDuration
            // The music loops without end; the atrim below cuts it to the timeline length.
            inputs += listOf("-stream_loop", "-1", "-i", musicFile.path)
            // Fade is clamped to [0, total/2] so fade-in and fade-out never overlap. For example,
            // total 6 s with fadeSeconds 5 gives 3 s, and the fade-out starts at 3 s.
            val fade = min(max(0.0, music.fadeSeconds), total / 2)
            // A volume outside 0.3..3.0 is replaced with 1.0, not clamped.
            val level = music.volume.takeIf { it in 0.3..3.0 } ?: 1.0
            val bed = StringBuilder(
                "[$inputIndex:a]atrim=duration=${Ffmpeg.seconds(total)},asetpts=PTS-STARTPTS," +
                    "equalizer=f=$musicDuckFrequency:t=q:w=$musicDuckWidth:g=$musicDuckGainDb," +
                    "loudnorm=I=$musicLufs:TP=-2:LRA=11," +
                    "aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo," +
                    "volume=${Ffmpeg.seconds(level)}",
            )
            if (fade > 0) {
                bed.append(",afade=t=in:st=0:d=${Ffmpeg.seconds(fade)}")
                bed.append(",afade=t=out:st=${Ffmpeg.seconds(total - fade)}:d=${Ffmpeg.seconds(fade)}")
            }
            bed.append("[am]")
            chains += bed.toString()
            // duration=first: the mix ends when the narration does.
            chains += "${audio}[am]amix=inputs=2:duration=first:dropout_transition=0:normalize=0[aout]"
            audio = "[aout]"
            inputIndex += 1
        }

        // The ";" separates chains, and newlines are allowed inside a filter script file.
        return Graph(inputs, chains.joinToString(";\n"), video, audio, layout, width, height)
    }

    /** The output frame size, snapped to even pixels. */
    internal fun outputSize(
        info: MediaInfo,
        maxEdge: Int?,
        aspect: String = "source",
    ): Pair<Int, Int> {
        // A source without a known size is treated as 1080x1920.
        val sourceW = info.displayWidth.takeIf { it > 0 } ?: 1080
        val sourceH = info.displayHeight.takeIf { it > 0 } ?: 1920

        // A forced ratio keeps the larger source edge and derives the other side as 9/16 of it.
        val longEdge = maxOf(sourceW, sourceH)
        // For a 1920x1080 source, longEdge=1920 and shortEdge=1080, so "9:16" gives 1080x1920.
        val shortEdge = ((longEdge * 9.0) / 16.0).toInt()

        // "9:16" and "16:9" force the ratio; anything else keeps the source's own size.
        val (w, h) = when (aspect) {
            "9:16" -> Pair(shortEdge, longEdge)
            "16:9" -> Pair(longEdge, shortEdge)
            else -> Pair(sourceW, sourceH)
        }

        // The preview path caps the longer edge and keeps the aspect ratio.
        var width = w
        var height = h
        if (maxEdge != null && maxOf(width, height) > maxEdge) {
            // For example, 1080x1920 with a 640 cap gives 360x640.
            val scale = maxEdge.toDouble() / maxOf(width, height)
            width = (width * scale).toInt()
            height = (height * scale).toInt()
        }
        // yuv420p needs even dimensions, so 1080x1917 becomes 1080x1916.
        return Pair(width - width % 2, height - height % 2)
    }

    /**
     * Backslashes become slashes, `:` is escaped, and each `'` closes the quotes, stands escaped and
     * reopens them (`'\\\''`), so the path survives the filtergraph's own syntax inside `'…'`.
     */
    internal fun escapeFilterPath(path: String): String =
        path.replace('\\', '/').replace(":", "\\:").replace("'", "'\\\\\\''")
}
