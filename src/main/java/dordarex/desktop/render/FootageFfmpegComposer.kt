/*
 * Builds and runs one ffmpeg command that turns a list of placed source ranges into a single MP4,
 * with an optional title card, burned-in captions and background music. compose probes each
 * distinct source and takes the output size and frame rate from the first usable range. It then
 * adds one ffmpeg input and one video and audio filter chain per range, plus an optional still
 * title input, and joins them with concat. It burns in an ASS file built from the caption cues and
 * mixes in a looped music track under a volume curve. The computed timeline is returned so callers
 * know where each range lands in the output.
 */
package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.FfmpegError
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionPlanner
import dordarex.protocol.CaptionStyle
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.FootageIndex
import dordarex.protocol.MusicAutomation
import dordarex.protocol.PlacedRange
import dordarex.protocol.PlacedSegment
import dordarex.protocol.TimelineSegment
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import java.io.File

class FootageFfmpegComposer {

    /**
     * Renders the whole multi-source plan to one MP4. Ranges are decoded from
     * their own source in a single ffmpeg invocation.
     */
    suspend fun compose(
        ranges: List<PlacedRange>,
        sourcePaths: Map<String, String>,
        indexes: Map<String, FootageIndex>,
        captionStyleID: String,
        titleCard: TitleCard?,
        musicFile: String?,
        workDirectory: String,
        outputPath: String,
    ): List<TimelineSegment> {
        // Ranges of zero or negative length are dropped here and again in timeline, so segment
        // indexes match positions in usable.
        val usable = ranges.filter { it.end > it.start }
        require(usable.isNotEmpty()) { "计划里没有可用的段" }

        // Each source is probed once even when several ranges share it, and a source without a
        // path fails before ffmpeg runs.
        val infos = usable.map { it.sourceID }.distinct().associateWith { sourceID ->
            val path = sourcePaths[sourceID] ?: throw FfmpegError("源 $sourceID 没有文件路径")
            Ffmpeg.probe(path)
        }
        // Fixed output geometry from the first source, so every range lands on the
        // same size/fps and the concat filter is well-defined.
        val first = infos.getValue(usable.first().sourceID)
        // Odd sizes are rounded down to even, so 1081x1921 becomes 1080x1920; an unknown
        // (non-positive) size falls back to a 1080x1920 portrait frame.
        val width = first.displayWidth.takeIf { it > 0 }?.let { it - it % 2 } ?: 1080
        val height = first.displayHeight.takeIf { it > 0 }?.let { it - it % 2 } ?: 1920
        val fps = first.frameRate

        val work = File(workDirectory, "footage/compose").apply { mkdirs() }
        val args = mutableListOf(Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y")
        val filters = mutableListOf<String>()
        val concat = mutableListOf<String>()
        var input = 0
        var titleSeconds = 0.0

        // The title background is the first frame of the first range: a 0.2 s input is cut to one
        // frame, looped without end, then trimmed to the hold length, paired with silence of the
        // same length. The title text itself is drawn later by the ASS file.
        if (titleCard != null && titleCard.durationSeconds > 0) {
            val head = usable.first()
            args += listOf("-ss", Ffmpeg.seconds(head.start), "-t", "0.2",
                "-i", sourcePaths.getValue(head.sourceID))
            val hold = Ffmpeg.seconds(titleCard.durationSeconds)
            filters += videoChain(fps, width, height, input, ",trim=end_frame=1," +
                "loop=loop=-1:size=1,trim=duration=$hold,setpts=PTS-STARTPTS") +
                "[vt]"
            filters += "anullsrc=channel_layout=stereo:sample_rate=48000," +
                "atrim=duration=$hold[at]"
            concat += "[vt][at]"
            input++
            titleSeconds = titleCard.durationSeconds
        }

        // Segments start after the title, so a 2 s title and ranges of 3 s and 4 s give 2–5 and
        // 5–9, with total 9.
        val segments = timeline(usable, titleSeconds)
        val total = segments.last().end
        segments.forEachIndexed { index, segment ->
            val range = segment.range
            // Input seeking with -ss/-to cuts the range, and the trim in the chain pins the video
            // to the exact segment length.
            args += listOf("-ss", Ffmpeg.seconds(range.start), "-to",
                Ffmpeg.seconds(range.end), "-i", sourcePaths.getValue(range.sourceID))
            val length = segment.end - segment.start
            filters += videoChain(fps, width, height, input,
                ",trim=duration=${Ffmpeg.seconds(length)},setpts=PTS-STARTPTS") + "[v$index]"

            if (infos.getValue(range.sourceID).hasAudio) {
                // Fades are capped at a quarter of the segment: a 0.4 s first segment gets maxFade
                // 0.1, so its fade-in is min(0.25, 0.1) = 0.1; inner cuts use 0.05.
                val maxFade = length / 4
                val fadeIn = minOf(if (index == 0) filmFadeInSeconds else cutFadeSeconds, maxFade)
                val fadeOut = minOf(
                    if (index == segments.size - 1) filmFadeOutSeconds else cutFadeSeconds,
                    maxFade,
                )
                val audio = buildString {
                    append("[$input:a]asetpts=PTS-STARTPTS,aresample=48000,")
                    append(stereo)
                    if (fadeIn > 0) append(",afade=t=in:st=0:d=${Ffmpeg.seconds(fadeIn)}")
                    if (fadeOut > 0) {
                        append(",afade=t=out:st=${Ffmpeg.seconds(length - fadeOut)}" +
                            ":d=${Ffmpeg.seconds(fadeOut)}")
                    }
                    // apad followed by atrim pads short audio with silence, so each audio part
                    // matches its video part and concat stays in sync.
                    append(",apad,atrim=duration=${Ffmpeg.seconds(length)}," +
                        "asetpts=PTS-STARTPTS[a$index]")
                }
                filters += audio
            } else {
                // A source without audio gets silence of equal length, because concat expects one
                // video and one audio stream per part.
                filters += "anullsrc=channel_layout=stereo:sample_rate=48000," +
                    "atrim=duration=${Ffmpeg.seconds(length)}[a$index]"
            }
            concat += "[v$index][a$index]"
            input++
        }
        // The count includes the title card pair when there is one.
        filters += "${concat.joinToString("")}concat=n=${concat.size}:v=1:a=1[vc][ac]"

        var video = "[vc]"
        val cues = cues(segments, indexes, captionStyleID)
        // The title is drawn only when the card was actually inserted, that is when its duration
        // is positive.
        val title = titleCard.takeIf { titleSeconds > 0 }
        if (cues.isNotEmpty() || title != null) {
            val ass = File(work, "captions.ass")
            ass.writeText(captionsAss(cues, captionStyleID, width, height, title))
            // The mapped video label moves to the subtitled stream only when a captions file was
            // written.
            filters += "[vc]ass=filename='${FfmpegRenderer.escapeFilterPath(ass.path)}'[vs]"
            video = "[vs]"
        }

        var audio = "[ac]"
        // Music is added only when the path names an existing file; -stream_loop -1 repeats it,
        // and atrim cuts it to the film length.
        musicFile?.let(::File)?.takeIf(File::isFile)?.let { music ->
            args += listOf("-stream_loop", "-1", "-i", music.path)
            // Each ramp adds two points, its start at the from level and its end at the to level;
            // without ramps the music sits at a fixed 0.6.
            val points = MusicAutomation.ramps(segments, total).flatMap {
                listOf(it.start to it.from, it.end to it.to)
            }
            val curve = if (points.isEmpty()) Ffmpeg.seconds(0.6)
            else VolumeCurve.expression(points)
            filters += "[$input:a]atrim=duration=${Ffmpeg.seconds(total)},asetpts=PTS-STARTPTS," +
                "aresample=48000,${stereo},volume=volume='$curve':eval=frame[am]"
            // duration=first keeps the film audio's length, and normalize=0 keeps amix from
            // rescaling the two inputs.
            filters += "$audio[am]amix=inputs=2:duration=first:dropout_transition=0" +
                ":normalize=0[aout]"
            audio = "[aout]"
            input++
        }

        // The graph is written to a file; the leading slash in -/filter_complex makes ffmpeg read
        // the option's value from that path.
        val script = File(work, "filter.txt").apply { writeText(filters.joinToString(";\n")) }
        val finalFile = File(outputPath)
        args += listOf(
            "-/filter_complex", script.path,
            "-map", video, "-map", audio,
            "-c:v", "libx264", "-preset", "medium", "-crf", "20", "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-movflags", "+faststart",
        )
        // The output path is appended last, using the temporary file that renderAtomically
        // provides.
        renderAtomically(finalFile) { part -> Ffmpeg.run(args + part.path) }
        return segments
    }

    /**
     * Looks up the caption style by ID and builds subtitles with no opening and the caption motion
     * value "无".
     */
    internal fun captionsAss(
        cues: List<CaptionCue>,
        captionStyleID: String,
        width: Int,
        height: Int,
        title: TitleCard?,
    ): String = AssSubtitles.build(
        cues = cues,
        style = CaptionStyle.named(captionStyleID),
        width = width,
        height = height,
        title = title,
        opening = null,
        captionMotion = "无",
    )

    /**
     * Speech ranges yield transcript-based cues unless the style is "none", and shot ranges with
     * overlay text yield one cue covering the whole segment. A speech range without a clip or
     * transcript is skipped, and the result is sorted by start time.
     */
    internal fun cues(
        segments: List<TimelineSegment>,
        indexes: Map<String, FootageIndex>,
        captionStyleID: String,
    ): List<CaptionCue> {
        val transcripts = indexes.mapNotNull { (id, index) ->
            index.transcript?.let { id to it }
        }.toMap()
        val cues = mutableListOf<CaptionCue>()
        segments.forEachIndexed { index, segment ->
            when (segment.range.kind) {
                PlacedRange.Kind.SPEECH -> {
                    if (captionStyleID == "none") return@forEachIndexed
                    cues += speechCues(
                        segment = segment,
                        clip = segment.range.clip ?: return@forEachIndexed,
                        transcript = transcripts[segment.range.sourceID] ?: return@forEachIndexed,
                        index = index,
                        transcripts = transcripts,
                    )
                }
                PlacedRange.Kind.SHOT -> segment.range.overlayText?.takeIf(String::isNotEmpty)?.let {
                    cues += CaptionCue(segment.start, segment.end, it)
                }
            }
        }
        return cues.sortedBy { it.start }
    }

    /**
     * The planner's cut can start away from the placed range, so cues are shifted by the
     * difference and clamped to the segment. Example: planner start 10.0 and range start 10.3 give
     * delta −0.3; cue times move back 0.3, and cues that end up empty after clamping are dropped.
     */
    internal fun speechCues(
        segment: TimelineSegment,
        clip: Clip,
        transcript: Transcript,
        index: Int,
        transcripts: Map<String, Transcript>,
    ): List<CaptionCue> {
        val plannerCut = ClipResolver.timeRange(clip, transcript, position = ClipResolver.Position.WHOLE).start
        val delta = plannerCut - segment.range.start
        val placed = PlacedSegment(index, clip, segment.start, segment.end - delta)
        return CaptionPlanner.cues(listOf(placed), transcripts).mapNotNull { cue ->
            val start = (cue.start + delta).coerceIn(segment.start, segment.end)
            val end = (cue.end + delta).coerceIn(segment.start, segment.end)
            if (end > start) CaptionCue(start, end, cue.text) else null
        }
    }

    companion object {
        /**
         * Fade lengths in seconds for audio: at every cut, at the film's start and at the film's
         * end.
         */
        const val cutFadeSeconds = 0.05
        const val filmFadeInSeconds = 0.25
        const val filmFadeOutSeconds = 0.5
        private const val stereo = "aformat=sample_fmts=fltp:channel_layouts=stereo"

        /** Output placement for the ranges, offset past the title card. */
        fun timeline(ranges: List<PlacedRange>, titleSeconds: Double): List<TimelineSegment> {
            // The cursor advances by each range's duration, so segments are contiguous.
            var cursor = titleSeconds
            return ranges.filter { it.end > it.start }.map { range ->
                TimelineSegment(range, cursor, cursor + range.duration).also { cursor = it.end }
            }
        }

        /**
         * Scales each input to fit inside the frame with its aspect kept, centers it on black
         * padding, and sets square pixels and yuv420p. extra is appended before the caller's
         * output label.
         */
        private fun videoChain(
            fps: String,
            width: Int,
            height: Int,
            index: Int,
            extra: String,
        ) = "[$index:v]setpts=PTS-STARTPTS,fps=$fps," +
            "scale=$width:$height:force_original_aspect_ratio=decrease:flags=bicubic," +
            "pad=$width:$height:(ow-iw)/2:(oh-ih)/2:color=black,setsar=1," +
            "format=yuv420p$extra"
    }
}
