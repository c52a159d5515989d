package dordarex.session

import dordarex.brain.ChatImage
import dordarex.brain.FrameRequest
import dordarex.protocol.Brief
import dordarex.protocol.ChatRole
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class EditingSession(
    private val blobs: BlobStore,
    private val perception: PerceptionRunner,
    private val now: () -> String,
) {
    private val _state = MutableStateFlow<State>(State.Idle)
    private var pendingBrief: Brief? = null

    // Sources that are not in the skipped list.
    private val captionRelevantSources: List<Source>
        get() = current.sources.filter { !current.skippedSourceIDs.contains(it.id) }

    private val allSourcesBurnedIn: Boolean
        get() = captionRelevantSources.isNotEmpty() &&
            captionRelevantSources.all { current.transcripts[it.id]?.burnedInCaptions == true }

    private val someSourceBurnedIn: Boolean
        get() = captionRelevantSources.any { current.transcripts[it.id]?.burnedInCaptions == true }

    private fun sourceDirectory(sourceID: String): String =
        "$workDirectory/${sourceID.replace("/", "_")}"

    // Up to 10 evenly spaced keyframes from every transcribed source.
    private val keyframeImages: List<ChatImage>
        get() {
            val images = ArrayList<ChatImage>()
            for (source in current.sources) {
                val transcript = current.transcripts[source.id] ?: continue
                val frames = transcript.keyframes
                if (frames.isNotEmpty()) {
                    val dir = sourceDirectory(source.id) + "/keyframes"
                    val take = minOf(10, frames.size)
                    // Picks indices spread evenly over the frames; with 25 frames this takes 0, 2,
                    // 5, 7, 10, 12, 15, 17, 20 and 22.
                    val picked = (0 until take).map { frames[it * frames.size / take] }
                    for (frame in picked) {
                        val bytes = blobs.read("$dir/${frame.imagePath}") ?: continue
                        images.add(ChatImage(bytes, "[源 ${source.id} ${clock(frame.time)}]"))
                    }
                }
            }
            return images
        }

    private suspend fun frames(
        requests: List<FrameRequest>,
        transcripts: Map<String, Transcript>,
        workDirectory: String,
    ): List<ChatImage> {
        val images = ArrayList<ChatImage>()
        // Sorting by source ID keeps the image order the same whatever order the requests came in.
        for ((sourceId, sourceRequests) in requests.groupBy { it.sourceID }.entries.sortedBy { it.key }) {
            val transcript = transcripts[sourceId] ?: continue
            val source = current.sources.firstOrNull { it.id == sourceId } ?: continue
            val sentences = TranscriptFormatter.sentences(transcript)
            // Map each sentence ref to a capture moment just after the sentence's first word, keeping
            // the sentence index with it so each extracted frame can be labeled with its sentence.
            val captured = sourceRequests.mapNotNull { request ->
                val first = sentences.getOrNull(request.sentence)?.startWordIndex ?: return@mapNotNull null
                val word = transcript.words.getOrNull(first) ?: return@mapNotNull null
                // Capture 0.3 s after the first word starts, but no later than 0.05 s before the
                // end and never below 0. A word at 10.0 s in a 10.2 s clip gives 10.15 s.
                request.sentence to minOf(word.start + 0.3, maxOf(0.0, transcript.duration - 0.05))
            }
            if (captured.isEmpty()) continue
            val dir = "$workDirectory/${sourceId.replace("/", "_")}/frames-ondemand"
            val extracted = perception.extractFrames(source, captured.map { it.second }, dir)
            for (kf in extracted) {
                // The digits after "kf-" are read as the position of the time in the list passed
                // to extractFrames; frames whose names don't parse or point past that list are
                // dropped.
                val idx = kf.imagePath.removePrefix("kf-").takeWhile { it.isDigit() }.toIntOrNull() ?: continue
                val (sentenceId, _) = captured.getOrNull(idx) ?: continue
                val data = blobs.read("$dir/${kf.imagePath}") ?: continue
                images.add(ChatImage(data, "[源 $sourceId 句 ⟨$sentenceId⟩ ${clock(kf.time)}]"))
            }
        }
        return images
    }

    suspend fun start() {
        // Only runs from Idle; calls while running or after a failure do nothing.
        if (_state.value != State.Idle) return
        val sources = current.sources
        for ((index, source) in sources.withIndex()) {
            // Sources that already have a transcript are not run again, so a later start resumes
            // after them.
            if (current.transcripts[source.id] != null) continue
            if (current.skippedSourceIDs.contains(source.id)) continue // already known to have no speech
            val dir = sourceDirectory(source.id)
            try {
                val timer = StageTimer(now())
                val transcript = perception.run(source, dir) { progress ->
                    onPerceptionProgress(timer, sources, index, dir, progress)
                }
                timer.mark("done")
                updateProject { onTranscribed(source, transcript, it) }
                logPerception(source, transcript, timer)
            } catch (cancelled: CancellationException) {
                throw cancelled // a user cancel must not be reported as a failure
            } catch (_: PerceptionError.NoSpeech) {
                // Footage without speech has no words to transcribe — not an error; skip it.
                updateProject { onSkipped(source, it) }
                append(ChatRole.SYSTEM, "「${source.displayName}」里没有人声，已跳过（无声画面暂时剪不进成片）。")
            } catch (e: Exception) {
                // The first failure stops the loop; transcripts already stored for earlier sources
                // remain in the project.
                _state.value = State.Failed(describe(e, source))
                return
            }
        }
        if (!hasTranscripts) {
            _state.value = State.Failed("这些素材里都没有识别到人声。检查视频有没有人说话，或者到设置里换一种转写语言再重试。")
            return
        }
        // Land in the state that fits the current version; a ready brief is kept for the next step.
        val retained = current.currentVersion
        val landing = landing(retained)
        if (landing is State.BriefReady) pendingBrief = landing.brief
        _state.value = landing
    }
}
