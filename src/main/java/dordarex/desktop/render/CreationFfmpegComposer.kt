package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import dordarex.protocol.Pacing
import dordarex.protocol.VisualTier
import dordarex.session.CreationComposer
import dordarex.session.CreationSceneInput
import dordarex.session.SceneProducer
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/** 把媒体池拼成成片：一条 filtergraph 做多输入合成。 */
class CreationFfmpegComposer(
    private val width: Int = 1080,
    private val height: Int = 1920,
    private val fps: Int = 30,
) : CreationComposer {
    /**
     * Places every scene back to back on one timeline, writes an optional ASS caption file and a
     * filter graph file, and runs one ffmpeg call that outputs a single video stream and a single
     * mixed audio stream.
     */
    override suspend fun compose(
        inputs: List<CreationSceneInput>,
        captionStyleID: String,
        workDirectory: String,
        musicFile: String?,
        outputPath: String,
    ) {
        // An empty list would make every concat below use n=0, so it is rejected at the start.
        require(inputs.isNotEmpty()) { "没有可合成的场" }
        val workDir = File(workDirectory, "creation/compose").apply { mkdirs() }
        // Each scene gets its own start time, which is the sum of the earlier scenes' render
        // seconds. With wanted lengths 3.0, 2.0 and 4.0, the starts are 0.0, 3.0 and 5.0.
        val scenes = inputs.mapIndexed { _, input ->
            val file = File(workDirectory, input.asset.fileName)
            val probe = Ffmpeg.probe(file.path)
            val wanted = SceneProducer.renderSeconds(input.scene, input.voice?.seconds)
            Placed(input, file.path, 0.0, wanted, probe.hasAudio)
        }.let { list ->
            var cursor = 0.0
            list.map { scene ->
                scene.copy(start = cursor).also { cursor += scene.wanted }
            }
        }
        // The total is the length of the whole timeline. Every audio track is padded or trimmed to
        // this length so the tracks line up when mixed.
        val total = scenes.sumOf { it.wanted }

        // 字幕：旁白场用 NarrationCaptions 生成，其余场用叠加文字。
        val cues = scenes.flatMap { sceneCues(it, captionStyleID) }.sortedBy { it.start }
        // The ASS file is written, and the burn-in filter added, only when at least one cue
        // exists.
        val assFile = cues.takeIf { it.isNotEmpty() }?.let {
            val style = captionsAss(it, captionStyleID, width, height)
            File(workDir, "captions.ass").also { file -> file.writeText(style, Charsets.UTF_8) }
        }
        // A music path that is not an existing file is treated the same as no music.
        val music = musicFile?.let(::File)?.takeIf { it.isFile }

        val args = mutableListOf(Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y")
        val filters = mutableListOf<String>()
        // 输入编号：场 → 配音 → 音乐。音乐 loop 以满足整条时间线。
        scenes.forEach { args.addAll(listOf("-i", it.path)) }
        // Maps a scene index to its ffmpeg input number. Voice inputs follow the scene inputs in
        // scene order. For example, with 3 scenes and voice on scenes 0 and 2, the voice inputs
        // are 3 and 4.
        val voiceIndex = LinkedHashMap<Int, Int>()
        scenes.forEachIndexed { index, scene ->
            scene.input.voice?.let {
                voiceIndex[index] = scenes.size + voiceIndex.size
                args.addAll(listOf("-i", File(workDirectory, it.fileName).path))
            }
        }
        // Music is the last input. Looping it with -stream_loop -1 lets a short track cover the
        // whole timeline, and the atrim below cuts it to the total.
        val musicIndex = music?.let {
            args.addAll(listOf("-stream_loop", "-1", "-i", it.path))
            scenes.size + voiceIndex.size
        }

        // Each clip is normalized to the target frame rate, size and pixel format. The clip's last
        // frame is then cloned for wanted+1 seconds and the result is trimmed to exactly wanted. A
        // 2 s clip with wanted 5 is padded to 8 s and cut to 5 s.
        scenes.forEachIndexed { index, scene ->
            val freeze = Ffmpeg.seconds(scene.wanted + 1.0)
            filters += "[$index:v]" + "setpts=PTS-STARTPTS,fps=$fps," +
                    CreationSceneRenderer.fillCrop(width, height) +
                    ",format=yuv420p," +
                    "tpad=stop_mode=clone:stop_duration=$freeze," +
                    "trim=duration=${Ffmpeg.seconds(scene.wanted)}," +
                    "setpts=PTS-STARTPTS[v$index]"
        }
        filters += scenes.indices.joinToString("") { "[v$it]" } +
                "concat=n=${scenes.size}:v=1:a=0[vc]"
        var video = "[vc]"
        // When an ASS file exists, captions are burned into the joined video, and the mapped label
        // switches from [vc] to [vs].
        assFile?.let {
            filters += "[vc]ass=filename='${FfmpegRenderer.escapeFilterPath(it.path)}'[vs]"
            video = "[vs]"
        }

        val tracks = mutableListOf<String>()
        // 环境：「无声」场退化为静音以保持时间轴对齐。
        if (scenes.any { it.hasAudio }) {
            scenes.forEachIndexed { index, scene ->
                val gain = if (scene.input.voice != null) ambientUnderVoice else ambientAlone
                filters += if (scene.hasAudio) {
                    "[$index:a]asetpts=PTS-STARTPTS,aresample=48000,$stereo,volume=${Ffmpeg.seconds(gain)}," +
                            "apad,atrim=duration=${Ffmpeg.seconds(scene.wanted)},asetpts=PTS-STARTPTS[amb$index]"
                } else silence(scene.wanted) + ",$stereo[amb$index]"
            }
            filters += scenes.indices.joinToString("") { "[amb$it]" } +
                    "concat=n=${scenes.size}:v=0:a=1[ambc]"
            filters += "[ambc]${fade(total)}[ambient]".also { tracks += "[ambient]" }
        }
        if (voiceIndex.isNotEmpty()) {
            // Each voice is cut to the shorter of its measured length and its scene length. It is
            // then delayed to its scene start in milliseconds, so a scene starting at 3.2 s gets
            // adelay=3200.
            voiceIndex.forEach { (sceneIndex, input) ->
                val scene = scenes[sceneIndex]
                val speak = min(scene.input.voice?.seconds ?: 0.0, scene.wanted)
                filters += "[${input}:a]aresample=48000,$stereo," +
                        "atrim=duration=${Ffmpeg.seconds(speak)},asetpts=PTS-STARTPTS," +
                        "adelay=${(scene.start * 1000).roundToInt()}:all=1[vo$sceneIndex]"
            }
            val labels = voiceIndex.keys.joinToString("") { "[vo$it]" }
            // A single voice skips amix and is fed straight into the padding chain.
            val merge = if (voiceIndex.size == 1) labels
            else labels + "amix=inputs=${voiceIndex.size}:duration=longest:normalize=0[vm];[vm]"
            // The voice track is padded with silence and then trimmed to the total, which keeps it
            // as long as the video.
            filters += "${merge}apad,atrim=duration=${Ffmpeg.seconds(total)},${fade(total)}[voice]"
            tracks += "[voice]"
        }
        musicIndex?.let {
            // Music volume follows a per-scene level curve. The level is lower under scenes with
            // voice.
            val curve = levelExpression(
                scenes.map { it.start to it.end },
                scenes.map { if (it.input.voice != null) musicUnderVoice else musicAlone },
            )
            filters += "[$it:a]atrim=duration=${Ffmpeg.seconds(total)},asetpts=PTS-STARTPTS," +
                    "aresample=48000,$stereo,volume=volume='$curve':eval=frame,${fade(total)}[music]"
            tracks += "[music]"
        }
        // With no tracks, the output is plain silence. Two or more tracks are mixed with
        // normalize=0, so each track keeps the level set earlier.
        filters += when (tracks.size) {
            0 -> silence(total) + ",$stereo[aout]"
            1 -> "${tracks.first()}atrim=duration=${Ffmpeg.seconds(total)}[aout]"
            else -> "${tracks.joinToString("")}amix=inputs=${tracks.size}:duration=longest:normalize=0," +
                    "atrim=duration=${Ffmpeg.seconds(total)}[aout]"
        }

        // The graph is written to a file, and ffmpeg reads it through the -/filter_complex option.
        val graph = File(workDir, "filter.txt").apply { writeText(filters.joinToString(";\n"), Charsets.UTF_8) }
        val output = File(outputPath)
        args.addAll(
            listOf(
                "-/filter_complex", graph.path,
                "-map", video, "-map", "[aout]",
                "-c:v", "libx264", "-preset", "medium", "-crf", "20", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-movflags", "+faststart",
            ),
        )
        // The path that renderAtomically supplies is appended to the arguments as the ffmpeg
        // output.
        renderAtomically(output) { part -> Ffmpeg.run(args + part.path) }
    }

    private fun fade(total: Double): String {
        // Each fade lasts the shorter of rampSeconds and a quarter of the total. With a total of
        // 1.2 s, the fades last 0.3 s and the fade-out starts at 0.9 s.
        val duration = min(rampSeconds, total / 4)
        return if (duration <= 0) "anull"
        else "afade=t=in:st=0:d=${Ffmpeg.seconds(duration)}," +
                "afade=t=out:st=${Ffmpeg.seconds(total - duration)}:d=${Ffmpeg.seconds(duration)}"
    }

    internal fun captionsAss(cues: List<CaptionCue>, captionStyleID: String, width: Int, height: Int): String =
        AssSubtitles.build(cues, CaptionStyle.named(captionStyleID), width, height, null, null, "无")

    /**
     * For narrated scenes, captions run for the voice length, or for a length estimated from
     * characters per second, capped at the scene length. The "none" style gives no narration
     * captions. For other scenes, non-empty overlay text is shown for at most overlaySeconds,
     * except on TYPOGRAPHY assets.
     */
    private fun sceneCues(scene: Placed, captionStyleID: String): List<CaptionCue> {
        val spoken = scene.input.scene
        if (spoken.hasNarration) {
            if (captionStyleID == "none") return emptyList()
            val measured = scene.input.voice?.seconds ?: spoken.narration.length / Pacing.charactersPerSecond
            return NarrationCaptions.cues(spoken.narration, scene.start, min(measured, scene.wanted))
        }
        val overlay = spoken.overlayText?.takeIf {
            it.isNotEmpty() && scene.input.asset.tier != VisualTier.TYPOGRAPHY
        } ?: return emptyList()
        val end = min(scene.end, scene.start + overlaySeconds)
        return listOf(CaptionCue(scene.start, end, overlay))
    }

    /** 一个场在时间线上的位置：input、媒体路径、起点秒、显示时长、媒体是否有声。 */
    private data class Placed(
        val input: CreationSceneInput,
        val path: String,
        val start: Double,
        val wanted: Double,
        val hasAudio: Boolean,
    ) {
        val end: Double get() = start + wanted
    }

    companion object {
        /** 合成逻辑的版本号。 */
        const val composerVersion = 2

        /** 有口播的场里环境音的音量。 */
        const val ambientUnderVoice = 0.25
        /** 无口播场的环境音音量。 */
        const val ambientAlone = 0.7
        /** 有口播的场里音乐的音量。 */
        const val musicUnderVoice = 0.12
        /** 无口播场的音乐音量。 */
        const val musicAlone = 0.45
        /** 渐变时长（秒）。 */
        const val rampSeconds = 0.5
        /** 无口播场的叠加文字最多停留的秒数。 */
        const val overlaySeconds = 2.5

        private const val stereo = "aformat=sample_fmts=fltp:channel_layouts=stereo"

        /** 指定时长的立体声静音源。 */
        private fun silence(seconds: Double): String =
            "anullsrc=channel_layout=stereo:sample_rate=48000,atrim=duration=${Ffmpeg.seconds(seconds)}"

        /** 按场生成分段音量表达式：相邻场电平不同时在交界处线性过渡。 */
        internal fun levelExpression(spans: List<Pair<Double, Double>>, levels: List<Double>): String {
            // The first point holds the first level from time 0. Each change of level between
            // neighbouring scenes adds two points around the boundary. The last point holds the
            // final level until the timeline ends.
            require(spans.size == levels.size && spans.isNotEmpty()) { "电平表和场次对不上" }
            val points = mutableListOf(0.0 to levels.first())
            for (index in 1 until spans.size) {
                // Neighbouring scenes with equal levels add no points, so the curve stays flat
                // across them.
                if (levels[index] == levels[index - 1]) continue
                // The ramp is at most 0.25 s on each side of the boundary and at most a quarter of
                // either neighbouring scene. For spans (0,4),(4,6) with levels 0.12 then 0.45, the
                // points are (0,0.12), (3.75,0.12), (4.25,0.45) and (6,0.45).
                val ramp = min(0.25, min((spans[index - 1].second - spans[index - 1].first) / 4,
                    (spans[index].second - spans[index].first) / 4))
                points += (spans[index].first - ramp) to levels[index - 1]
                points += (spans[index].first + ramp) to levels[index]
            }
            points += spans.last().second to levels.last()
            return VolumeCurve.expression(points)
        }
    }
}
