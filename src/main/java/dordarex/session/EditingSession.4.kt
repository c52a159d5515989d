package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.Director
import dordarex.brain.DirectorOutcome
import dordarex.brain.DirectorProfile
import dordarex.brain.Topic
import dordarex.brain.TracingTransport
import dordarex.brain.capabilities.Capability
import dordarex.protocol.Brief
import dordarex.protocol.ChatRole
import dordarex.protocol.clock
import dordarex.protocol.Project
import dordarex.protocol.roundHalfAwayFromZero
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException

class EditingSession(
    private val store: ProjectStore,
    private val profile: DirectorProfile,
    private val now: () -> String,
    private val newID: () -> String,
    private val trace: ((String) -> Unit)? = null,
) {
    private val _state = MutableStateFlow<State>(State.Idle)
    private val _liveText = MutableStateFlow("")
    private var pendingBrief: Brief? = null
    private val history = mutableListOf<ChatMessagePayload>()

    private fun logPerception(
        source: Source,
        transcript: Transcript,
        timer: StageTimer,
    ) {
        // The "done" marker is left out of both the chat breakdown and the trace.
        val stages = timer.stages.filter { it.first != "done" }
        val breakdown = stages.joinToString(" · ") { (stage, seconds) ->
            "${stagePhrase(stage)} ${roundHalfAwayFromZero(seconds).toInt()}秒"
        }
        val total = timer.total
        append(
            ChatRole.SYSTEM,
            "听完了：片长 ${clock(transcript.duration)}，${transcript.words.size} 字，用时 ${roundHalfAwayFromZero(total).toInt()} 秒（$breakdown）",
        )
        // Stage names that repeat are summed for the trace, so two "upload" entries of 1.2 and 0.8
        // seconds are recorded as 2.0.
        trace?.let { sink ->
            TracingTransport.record(sink, mapOf(
                "at" to timer.startedAt,
                "event" to "perception",
                "source" to source.id,
                "videoSeconds" to transcript.duration,
                "words" to transcript.words.size,
                "seconds" to total,
                "stages" to stages.groupBy { it.first }
                    .mapValues { (_, values) -> values.sumOf { it.second } },
            ))
        }
    }

    /** Try the skipped sources again. */
    suspend fun retryPerception() {
        // The project is only rewritten when some source was skipped.
        if (current.skippedSourceIDs.isNotEmpty()) {
            updateProject { it.withMoreSkipped(emptyList()) }
        }
        // The state is reset to Idle before start() runs again.
        _state.value = State.Idle
        start()
    }

    suspend fun submitGoal(goal: String) {
        append(ChatRole.USER, goal)
        history += ChatMessagePayload.user(goal)
        askDirector(goal)
    }

    /** Answer a question posed by the director. */
    suspend fun answerQuestion(answer: String) {
        append(ChatRole.USER, answer)
        history += ChatMessagePayload.user(answer)
        askDirector(answer)
    }

    private suspend fun askDirector(goal: String) {
        _state.value = State.Thinking
        _liveText.value = ""
        try {
            val (model, apiKey) = textModel(Role.DIRECTOR)
            val catalog = manifest.promptText(exposedCapabilities)
            val director = Director(makeTransport(model, apiKey), profile, model.config.model)
            // Transcripts follow source order. Sources without a transcript are skipped.
            val transcripts = current.sources.mapNotNull { current.transcripts[it.id] }
            // Only when the director can read them.
            val keyframes = if (model.vision) keyframeImages else emptyList()
            val transcriptsByID = current.transcripts
            val work = workDirectory

            // history already ends with the message just passed as goal, so it is dropped from
            // priorExchange to avoid sending it twice.
            val outcome = director.proposeBrief(
                transcripts = transcripts, goal = goal, priorExchange = history.dropLast(1),
                facts = facts, frames = keyframes, capabilities = catalog,
                // Only hand over the means to look when the director can read what comes back.
                provideFrames = if (model.vision) {
                    { requests -> frames(requests, transcriptsByID, work) }
                } else null,
                onLookAttempt = { n -> LiveLog.information("director", "asked for frames", "attempt" to n) },
            )
            when (outcome) {
                is DirectorOutcome.BriefReady -> {
                    pendingBrief = outcome.brief
                    append(ChatRole.DIRECTOR, outcome.note)
                    history += ChatMessagePayload.assistant(outcome.note)
                    _state.value = State.BriefReady(outcome.brief, outcome.note)
                }
                is DirectorOutcome.Question -> {
                    append(ChatRole.DIRECTOR, outcome.text)
                    history += ChatMessagePayload.assistant(outcome.text)
                    _state.value = State.Question(outcome.text)
                }
                is DirectorOutcome.Topics -> {
                    updateProject { it.copy(topics = outcome.topics) }
                    append(ChatRole.DIRECTOR, outcome.note)
                    history += ChatMessagePayload.assistant(outcome.note)
                    // An empty topic list sends the session back to waiting for a goal instead of
                    // showing an empty choice.
                    _state.value = if (outcome.topics.isEmpty()) State.AwaitingGoal
                                   else State.TopicsReady(outcome.topics, outcome.note)
                }
            }
        } catch (e: CancellationException) {
            // Propagate cancellation instead of reporting it as a failure.
            throw e
        } catch (e: SerializationException) {
            // A malformed plan gets a fixed message rather than the parser's error text.
            _state.value = State.Failed("编导给的方案格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）")
        } catch (e: Exception) {
            _state.value = State.Failed(describe(e))
        }
        // This runs after every outcome, including failures, but not after a cancellation, because
        // the rethrow skips it.
        _liveText.value = ""
    }

    suspend fun approveBrief() {
        // If no brief has been proposed, approving does nothing.
        val brief = pendingBrief ?: return
        produce(brief, null, null, "就这么剪")
    }

    /** Each selected topic becomes its own saved project, with the keyframes copied over.
     * Returns the child projects. */
    fun approveTopics(selected: List<Topic>): List<Project> {
        // An empty selection adds no chat line and leaves the state unchanged.
        if (selected.isEmpty()) return emptyList()
        val total = selected.size
        // Ordinals are 1-based out of the selection size, so three topics become 1/3, 2/3 and 3/3.
        // Each child is saved and gets its keyframes before the next one is made.
        val children = selected.mapIndexed { i, topic ->
            Project.sliceChild(
                parent = current, title = topic.brief, goal = topic.note,
                ordinal = i + 1, total = total, newID = newID(), timestamp = now(),
            ).also { child -> store.save(child); copyKeyframes(child) }
        }
        append(ChatRole.USER, "就剪这 $total 条")
        _state.value = State.AwaitingGoal
        return children
    }

    companion object {
        private val exposedCapabilities: Set<Capability> = emptySet()
    }
}
