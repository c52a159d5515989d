/*
 * Runs one editing session over a project: it transcribes the footage, talks with a director model
 * to settle a brief, question or topic list, and runs editor turns that add plan versions. Each
 * change to the project goes through updateProject, which also saves the project to the
 * ProjectStore. `history` mirrors the user and assistant messages for the models. The session
 * publishes its state, notices, step log, streamed text and preview frame as StateFlows. start()
 * must run first, from Idle. After that, submitGoal or answerQuestion reach askDirector,
 * approveBrief reaches produce, and revise takes one of three routes: advice only, settings only,
 * or a new editor turn through produce. The companion holds the routing and opening-template
 * helpers and the plan outline that the review step reads.
 */
package dordarex.session

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.Director
import dordarex.brain.DirectorOutcome
import dordarex.brain.DirectorProfile
import dordarex.brain.FrameRequest
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RateLimitRetryTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.RevisionIntent
import dordarex.brain.SourceAliases
import dordarex.brain.Topic
import dordarex.brain.TracingTransport
import dordarex.brain.Usage
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.MusicClient
import dordarex.protocol.Brief
import dordarex.protocol.CaptionMotion
import dordarex.protocol.CaptionStyle
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.DisplayWidth
import dordarex.protocol.EditPlan
import dordarex.protocol.MotionNormalizer
import dordarex.protocol.MusicSpec
import dordarex.protocol.OpeningSpec
import dordarex.protocol.OpeningSummary
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.PlanVersion
import dordarex.protocol.Project
import dordarex.protocol.SentencePlan
import dordarex.protocol.Source
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.clock
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/** The plain-language stage name for a perception phase. */
private fun PerceptionProgress.stageName(): String = when (this) {
    is PerceptionProgress.PreparingModel -> "准备模型"
    PerceptionProgress.ExtractingAudio -> "读声音"
    is PerceptionProgress.Transcribing -> "听"
    is PerceptionProgress.ExtractingKeyframes -> "看画面"
    PerceptionProgress.CheckingCaptions -> "查字幕"
    // Done yields the same "done" label that start() marks after perception finishes, and
    // logPerception filters "done" out of the stage breakdown, so this label must keep matching
    // that string.
    PerceptionProgress.Done -> "done"
}

/** 内置语气：对话里"不要音乐"的各种说法。 */
private val noMusicWords = setOf("无", "不配乐", "不配", "none", "no")

/**
 * 一次剪辑会话：持有项目和对话历史，对外暴露状态流，并为导演／剪辑角色组装模型传输链。
 *
 * The constructor is internal, so only code in this module can create a session. State is sealed,
 * so a when over it needs no else; adding a variant breaks every such when until it handles the
 * new case.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class EditingSession internal constructor(
    initialProject: Project,
    private val store: ProjectStore,
    private val blobs: BlobStore,
    private val perception: PerceptionRunner,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val musicClient: (CapabilityManifest.ServiceBinding, String) -> MusicClient?,
    private val profile: DirectorProfile,
    private val trialQuota: TrialQuota? = null,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    private val trace: ((String) -> Unit)? = null,
    private val keyframePath: (dir: String, index: Int) -> String = { dir, index -> "$dir/keyframes/kf-${index - 1}.jpg" },
) {
    /** The session's current phase, each variant carrying the data for its step. */
    sealed class State {
        /** Nothing in progress. */
        data object Idle : State()
        /** Work in progress; [message] describes the current step. */
        data class Perceiving(val message: String) : State()
        /** Waiting for the user's goal. */
        data object AwaitingGoal : State()
        /** The Brain is thinking. */
        data object Thinking : State()
        /** A [Brief] is proposed, with a [note]. */
        data class BriefReady(val brief: Brief, val note: String) : State()
        /** A question [text] for the user. */
        data class Question(val text: String) : State()
        /** Planning is in progress. */
        data object Planning : State()
        /** Proposed [topics], with a [note]. */
        data class TopicsReady(val topics: List<Topic>, val note: String) : State()
        /** A [plan] is ready, with a [note]. */
        data class Ready(val plan: EditPlan, val note: String) : State()
        /** Something failed; [message] says what. */
        data class Failed(val message: String) : State()
    }

    /** 会话状态。  */
    private val _state = MutableStateFlow<State>(State.Idle)
    // Read-only view for the UI. Most transitions are plain assignments to _state; start() alone
    // uses compareAndSet, so only a call made from Idle goes ahead.
    val state: StateFlow<State> = _state.asStateFlow()

    // Only updateProject writes this flow, and it saves the whole project after each transform, so
    // the flow and the store move together.
    private val _project = MutableStateFlow(initialProject)
    val project: StateFlow<Project> = _project.asStateFlow()

    /**
     * The last thing that happened but shouldn't cost us the cut on the table — a request
     * that changed nothing. Shown as a banner; a later request clears it.
     */
    private val _notice = MutableStateFlow<String?>(null)
    // Cleared at the start of produce, applySettingsOnly and answerWithoutEditing. It is set by
    // caption burn-in checks, music failures, failed revisions, revert and redo.
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * The director's step-by-step activity log for the turn currently being produced —
     * filling in as the editor plans and reviews.
     */
    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())
    // produce resets this to empty and applySettingsOnly replaces it with a single set_options
    // step. Rate-limit waits and music generation append to it while a turn runs.
    val steps: StateFlow<List<DirectorStep>> = _steps.asStateFlow()

    /** Text the editor is streaming right now; cleared between phases. */
    private val _liveText = MutableStateFlow("")
    // Fed by appendLive from the transport's streaming callback and kept to a bounded length
    // there.
    val liveText: StateFlow<String> = _liveText.asStateFlow()

    /** 实时预览图路径：感知取帧时逐张推进。  */
    private val _previewFrame = MutableStateFlow<String?>(null)
    // Written only by onPerceptionProgress while keyframes are being extracted.
    val previewFrame: StateFlow<String?> = _previewFrame.asStateFlow()

    // Seeded from the current version's brief, so approveBrief and revise still have a brief after
    // the project is reopened. A proposed brief from the director, or a BriefReady landing in
    // start(), replaces it.
    private var pendingBrief: Brief? = initialProject.currentVersion?.brief
    /** The conversation as the editor model sees it. */
    private val history: MutableList<ChatMessagePayload> =
        initialProject.messages.mapNotNull {
            // SYSTEM messages, such as perception notes, are dropped, so the models only see user
            // and assistant turns; director and editor replies both become assistant turns.
            when (it.role) {
                ChatRole.USER -> ChatMessagePayload.user(it.text)
                ChatRole.DIRECTOR, ChatRole.EDITOR -> ChatMessagePayload.assistant(it.text)
                ChatRole.SYSTEM -> null
            }
        }.toMutableList()

    /** Appended to replies when a request could not be carried out. */
    private val canDoLine =
        "能做的：挑句子、删句子删词、调顺序、改字幕（样式／位置／动效）、换片头或改片头文案、改标题卡、配乐、降噪。"

    private val current: Project get() = _project.value
    // Asks the store on every read, keyed by the current project ID.
    val workDirectory: String get() = store.workDirectory(current.id)

    // True only when every source is either transcribed or skipped and at least one has a
    // transcript. One skipped source plus one transcribed source gives true. All skipped gives
    // false. An empty source list passes all() but fails any(), so it gives false.
    val hasTranscripts: Boolean
        get() = current.sources.all {
            current.transcripts[it.id] != null || current.skippedSourceIDs.contains(it.id)
        } && current.sources.any { current.transcripts[it.id] != null }

    /** 有没有更早的、带方案的版本可以回退。 */
    val canRevert: Boolean get() = previousPlanned() != null
    /** 当前是不是还有更新的版本能回去。 */
    val canRedo: Boolean get() = nextPlanned() != null

    // -1 when there is no current version ID or the ID is not found in versions; both neighbour
    // lookups then return null.
    private val currentIndex: Int
        get() {
            val cv = current.currentVersionID ?: return -1
            return current.versions.indexOfFirst { it.id == cv }
        }

    private fun previousPlanned(): PlanVersion? {
        val i = currentIndex
        if (i < 0) return null
        // The nearest earlier version that has a plan; brief-only versions are skipped. With
        // versions [A plan, B brief, C plan] and C current (i = 2), take(2) is [A, B] and the
        // result is A.
        return current.versions.take(i).lastOrNull { it.plan != null }
    }

    private fun nextPlanned(): PlanVersion? {
        val i = currentIndex
        if (i < 0) return null
        // The nearest later version that has a plan. Because new versions are appended at the end,
        // a version made after a revert leaves nothing after it.
        return current.versions.drop(i + 1).firstOrNull { it.plan != null }
    }

    // Rebuilt from the account store on every access, so changes made in settings apply from the
    // next model call.
    val manifest: CapabilityManifest
        get() = CapabilityManifest(accounts.accounts(), accounts.bindings())

    private fun textModel(role: Role): Pair<CapabilityManifest.TextModel, String> {
        val m = manifest
        val model = if (role == Role.DIRECTOR) m.director else m.editor
        // A role with no binding, or with an empty model name, raises RoleUnbound. A missing or
        // blank key raises KeyMissing. describe turns both into instructions that point to
        // settings.
        if (model == null || model.config.model.isEmpty()) throw SessionError.RoleUnbound(role)
        val key = accounts.apiKey(model.accountID)
        if (key.isNullOrBlank()) throw SessionError.KeyMissing(role)
        return model to key
    }

    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        // The innermost transport streams text into appendLive and reports token usage to record.
        // The layers below wrap it from the inside out: rate-limit retry, relaxed tool choice,
        // token cap, then the quota guard on the outside.
        val inner = transports.make(model.config, apiKey, ::appendLive, ::record)
        val withRetry = RateLimitRetryTransport(inner, trace, now, ::noteRateLimitWait)
        // 没有强制工具调用的模型：用 RelaxedToolChoiceTransport 放宽 tool_choice。
        val relaxed: LLMTransport = if (!model.forcedToolChoice) RelaxedToolChoiceTransport(withRetry) else withRetry
        // 绑定里配了 output 上限，就让请求带上。
        val capped = model.maxTokens?.let { MaxTokensTransport(relaxed, it) } ?: relaxed
        // Without a configured quota, no account gets the guard, whether or not it is a trial
        // account.
        val quota = trialQuota ?: return capped
        return if (isTrial(model.accountID)) QuotaGuardTransport(capped, quota) else capped
    }

    // An account ID that is no longer in the list counts as not trial.
    private fun isTrial(accountID: String): Boolean =
        accounts.accounts().firstOrNull { it.id == accountID }?.isTrial == true

    /** 限流等待记成一步，让用户看得见。 */
    private fun noteRateLimitWait(attempt: Int, wait: Duration) {
        // The wait is shown in whole seconds, with the retry attempt number.
        _steps.update { it + DirectorStep("rate_limit", "模型那边限流了，等 ${wait.inWholeSeconds} 秒再试（第 $attempt 次）") }
    }

    private fun appendLive(delta: String) {
        _liveText.update { text ->
            val next = text + delta
            // Keeps the streamed text bounded. Once it passes 2,000 characters only the last 1,200
            // are kept: 1,990 characters plus a 20-character delta gives 2,010, which is cut to
            // 1,200.
            if (next.length > 2_000) next.takeLast(1_200) else next
        }
    }

    private fun record(usage: Usage) {
        // Each usage report is folded into the project with a timestamp and saved at once through
        // updateProject.
        updateProject { it.recording(usage, now()) }
    }

    private fun updateProject(transform: (Project) -> Project) {
        _project.update(transform)
        // Saves the value read after the update rather than the transform's result, so the store
        // gets whatever the flow holds at that moment.
        store.save(_project.value)
    }

    private val facts: List<String>
        get() {
            val aliases = SourceAliases(current.transcripts)
            // One fact line per source for the models. Skipped sources are marked as skipped.
            // Sources without a transcript are left out. The others give their alias, name,
            // length, caption status and whether the bottom of the frame is bright.
            return current.sources.mapNotNull { source ->
                if (current.skippedSourceIDs.contains(source.id)) {
                    "「${source.displayName}」：没有人声，已跳过，不在逐字稿里"
                } else {
                    val t = current.transcripts[source.id] ?: return@mapNotNull null
                    // The length is truncated to whole seconds before it is split. For example,
                    // 125.7 s becomes 125, which gives 2 minutes and 5 seconds.
                    val minutes = t.duration.toInt() / 60
                    val seconds = t.duration.toInt() % 60
                    val captions = if (t.burnedInCaptions) "原片已有字幕"
                    else "原片有没有烧字幕这一端没做自动检测：你能看到关键帧就自己判断，画面里已经有字幕就别再叠一层、captionStyle 填 none；看不到画面就按没有字幕处理"
                    val bright = if (t.brightCaptionArea) "，画面底部偏亮" else ""
                    "源 ${aliases.realToAlias[source.id] ?: source.id}「${source.displayName}」：时长 $minutes 分 $seconds 秒，$captions$bright"
                }
            }
        }

    // Sources that are not in the skipped list.
    private val captionRelevantSources: List<Source>
        get() = current.sources.filter { !current.skippedSourceIDs.contains(it.id) }

    // False when there are no unskipped sources. An unskipped source that has no transcript yet
    // also makes it false, because its flag reads as null.
    private val allSourcesBurnedIn: Boolean
        get() = captionRelevantSources.isNotEmpty() &&
            captionRelevantSources.all { current.transcripts[it.id]?.burnedInCaptions == true }

    // True as soon as one unskipped, transcribed source has burned-in captions. apply uses it to
    // tell the user that only part of the footage was left uncaptioned.
    private val someSourceBurnedIn: Boolean
        get() = captionRelevantSources.any { current.transcripts[it.id]?.burnedInCaptions == true }

    // Slashes in the ID become underscores, so an ID cannot create nested folders. frames and
    // copyKeyframes repeat the same rule, and all three must stay in step.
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
                    // Picks take = min(10, n) frames spread evenly by index it * n / take. For n =
                    // 25 that gives indices 0, 2, 5, 7, 10, 12, 15, 17, 20 and 22; for n ≤ 10
                    // every frame is used.
                    val picked = (0 until take).map { frames[it * frames.size / take] }
                    for (frame in picked) {
                        // A frame whose file cannot be read is skipped, so fewer than ten images
                        // may come back. The labels use the real source ID, not the alias.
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
        // Requests are grouped by source and the sources are sorted by ID, so images always come
        // back in the same source order.
        for ((sourceId, sourceRequests) in requests.groupBy { it.sourceID }.entries.sortedBy { it.key }) {
            val transcript = transcripts[sourceId] ?: continue
            val source = current.sources.firstOrNull { it.id == sourceId } ?: continue
            val sentences = TranscriptFormatter.sentences(transcript)
            // Map each sentence ref to a capture moment just after the sentence's first word, keeping
            // the sentence index with it so each extracted frame can be labeled with its sentence.
            val captured = sourceRequests.mapNotNull { request ->
                val first = sentences.getOrNull(request.sentence)?.startWordIndex ?: return@mapNotNull null
                val word = transcript.words.getOrNull(first) ?: return@mapNotNull null
                // The capture time is 0.3 s after the sentence's first word, clamped to 0.05 s
                // before the end and never below 0. A word at 10.0 s in a 60 s clip gives 10.3; a
                // word at 59.9 s gives min(60.2, 59.95) = 59.95.
                request.sentence to minOf(word.start + 0.3, maxOf(0.0, transcript.duration - 0.05))
            }
            // Requests whose sentence or word index is out of range were dropped above, so a
            // source may end up with nothing to extract.
            if (captured.isEmpty()) continue
            val dir = "$workDirectory/${sourceId.replace("/", "_")}/frames-ondemand"
            val extracted = perception.extractFrames(source, captured.map { it.second }, dir)
            for (kf in extracted) {
                // The number after the "kf-" prefix is used as a position in `captured` to find
                // the sentence for that frame; frames whose names don't parse, or whose number is
                // past the end of `captured`, are dropped.
                val idx = kf.imagePath.removePrefix("kf-").takeWhile { it.isDigit() }.toIntOrNull() ?: continue
                val (sentenceId, _) = captured.getOrNull(idx) ?: continue
                val data = blobs.read("$dir/${kf.imagePath}") ?: continue
                images.add(ChatImage(data, "[源 $sourceId 句 ⟨$sentenceId⟩ ${clock(kf.time)}]"))
            }
        }
        return images
    }

    suspend fun start() {
        // Only runs from Idle, which it leaves at once; calls while running or after a failure
        // do nothing.
        if (!_state.compareAndSet(State.Idle, State.Perceiving("准备中…"))) return
        val sources = current.sources
        for ((index, source) in sources.withIndex()) {
            // Sources that already have a transcript, or are already marked skipped, are passed
            // over. A rerun through retryPerception therefore only works on what is still missing.
            if (current.transcripts[source.id] != null) continue
            if (current.skippedSourceIDs.contains(source.id)) continue // already known to have no speech
            val dir = sourceDirectory(source.id)
            try {
                val timer = StageTimer(now())
                val transcript = perception.run(source, dir) { progress ->
                    onPerceptionProgress(timer, sources, index, dir, progress)
                }
                timer.mark("done")
                // Each transcript is saved as soon as it is ready, so when a later source fails
                // the earlier sources stay transcribed.
                updateProject { onTranscribed(source, transcript, it) }
                logPerception(source, transcript, timer)
            } catch (cancelled: CancellationException) {
                // Cancellation is caught first and rethrown, so the generic Exception branch
                // cannot turn a user cancel into Failed.
                throw cancelled // a user cancel must not be reported as a failure
            } catch (_: PerceptionError.NoSpeech) {
                // Footage without speech has no words to transcribe — not an error; skip it.
                updateProject { onSkipped(source, it) }
                append(ChatRole.SYSTEM, "「${source.displayName}」里没有人声，已跳过（无声画面暂时剪不进成片）。")
            } catch (e: Exception) {
                // Any other failure stops the whole batch. The state stays Failed until
                // retryPerception resets it to Idle.
                _state.value = State.Failed(describe(e, source))
                return
            }
        }
        // Fails when every source was skipped, because there is nothing to edit.
        if (!hasTranscripts) {
            _state.value = State.Failed("这些素材里都没有识别到人声。检查视频有没有人说话，或者到设置里换一种转写语言再重试。")
            return
        }
        // Land in the state that fits the current version; a ready brief is kept for the next step.
        val landing = landing(current.currentVersion)
        // When the current version only has a brief, that brief is kept as pendingBrief, so
        // approveBrief can use it right away.
        if (landing is State.BriefReady) pendingBrief = landing.brief
        _state.value = landing
    }

    private fun logPerception(
        source: Source,
        transcript: Transcript,
        timer: StageTimer,
    ) {
        // The final "done" mark only closes the last stage and is not shown as a stage of its own.
        val stages = timer.stages.filter { it.first != "done" }
        val breakdown = stages.joinToString(" · ") { (stage, seconds) ->
            "${stagePhrase(stage)} ${roundHalfAwayFromZero(seconds).toInt()}秒"
        }
        val total = timer.total
        append(
            ChatRole.SYSTEM,
            "听完了：片长 ${clock(transcript.duration)}，${transcript.words.size} 字，用时 ${roundHalfAwayFromZero(total).toInt()} 秒（$breakdown）",
        )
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

    /** 感知进度：记阶段用时，推进「正在…」文案；抽关键帧时把刚抽出的那张给预览。 */
    private fun onPerceptionProgress(timer: StageTimer, sources: List<Source>, index: Int, dir: String, progress: PerceptionProgress) {
        // Each progress report marks a stage on the timer, so the time between reports is charged
        // to the stage that was running.
        timer.mark(progress.stageName())
        _state.value = State.Perceiving(progressText(describe(progress), index, sources.size))
        // With the default keyframePath, done = 1 points at kf-0.jpg. The preview therefore shows
        // the frame that was just written, and nothing is shown before the first one.
        if (progress is PerceptionProgress.ExtractingKeyframes && progress.done > 0) _previewFrame.value = keyframePath(dir, progress.done)
    }

    /** 记下一条素材的逐字稿，它不再算跳过。 */
    private fun onTranscribed(source: Source, transcript: Transcript, project: Project): Project =
        project.copy(transcripts = project.transcripts + (source.id to transcript), skippedSourceIDs = project.skippedSourceIDs - source.id)

    /** 没有人声的素材记为跳过。 */
    private fun onSkipped(source: Source, project: Project): Project = project.withMoreSkipped(listOf(source.id))

    // stageName() already gives the plain-language label.
    private fun stagePhrase(stage: String): String = stage

    /** Try the skipped sources again. */
    suspend fun retryPerception() {
        if (current.skippedSourceIDs.isNotEmpty()) {
            // Clearing the skipped list makes start() try the no-speech sources again; the list is
            // only saved when it was not already empty.
            updateProject { it.copy(skippedSourceIDs = emptyList()) }
        }
        // start() only runs from Idle, so the state is forced back to Idle first, even from Ready
        // or Failed.
        _state.value = State.Idle
        start()
    }

    suspend fun submitGoal(goal: String) {
        append(ChatRole.USER, goal)
        // The goal must be the last history entry when askDirector runs, because askDirector drops
        // that entry from the history it passes on.
        history += ChatMessagePayload.user(goal)
        askDirector(goal)
    }

    /** Answer a question posed by the director. */
    suspend fun answerQuestion(answer: String) {
        append(ChatRole.USER, answer)
        history += ChatMessagePayload.user(answer)
        // Takes the same path as submitGoal; the director tells a goal from an answer only by the
        // conversation.
        askDirector(answer)
    }

    private suspend fun askDirector(goal: String) {
        // Any state, including a Ready plan, is replaced by Thinking until the director returns.
        _state.value = State.Thinking
        _liveText.value = ""
        try {
            val (model, apiKey) = textModel(Role.DIRECTOR)
            // Only the capabilities in exposedCapabilities are described to the model.
            val catalog = manifest.promptText(exposedCapabilities)
            val director = Director(makeTransport(model, apiKey), profile, model.config.model)
            val transcripts = current.sources.mapNotNull { current.transcripts[it.id] }
            // Only when the director can read them.
            val keyframes = if (model.vision) keyframeImages else emptyList()
            // Read once here and captured by the frame provider lambda, so frame lookups during
            // this call use the values read at this point.
            val transcriptsByID = current.transcripts
            val work = workDirectory

            // history already ends with the message just passed as goal, so it is dropped from
            // the history handed over to avoid sending it twice.
            val outcome = director.proposeBrief(
                transcripts = transcripts, userGoal = goal, history = history.dropLast(1),
                facts = facts, keyframes = keyframes, capabilities = catalog,
                // Only hand over the means to look when the director can read what comes back.
                frameProvider = if (model.vision) {
                    { requests -> frames(requests, transcriptsByID, work) }
                } else null,
                onInspect = { n -> trace?.let { TracingTransport.record(it, mapOf("at" to now(), "event" to "inspect_frames", "frames" to n)) } },
            )
            // Each outcome is added both to the project messages and to history, so the UI and the
            // model see the same conversation.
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
                    // The topics are saved as briefs on the project before the state changes. An
                    // empty topic list sends the user back to AwaitingGoal.
                    updateProject { it.copy(topics = outcome.topics.map { t -> t.brief }) }
                    append(ChatRole.DIRECTOR, outcome.note)
                    history += ChatMessagePayload.assistant(outcome.note)
                    _state.value = if (outcome.topics.isEmpty()) State.AwaitingGoal
                                   else State.TopicsReady(outcome.topics, outcome.note)
                }
            }
        } catch (e: CancellationException) {
            // Propagate cancellation instead of reporting it as a failure.
            throw e
        } catch (e: SerializationException) {
            // Malformed structured output gets its own message; other errors go through describe.
            _state.value = State.Failed("编导给的方案格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）")
        } catch (e: Exception) {
            _state.value = State.Failed(describe(e))
        }
        // Reached after a success or a caught failure, so no leftover streamed text stays visible.
        _liveText.value = ""
    }

    suspend fun approveBrief() {
        // Does nothing when no brief is pending. Passing no instruction and no initial plan makes
        // produce propose a fresh cut.
        val brief = pendingBrief ?: return
        produce(brief, null, null, "就这么剪")
    }

    /** Each selected topic becomes its own saved project, with the keyframes copied over.
     * Returns the child projects. */
    fun approveTopics(selected: List<Topic>): List<Project> {
        if (selected.isEmpty()) return emptyList()
        val total = selected.size
        // Each child gets a 1-based index out of the total and a fresh ID, and is saved before its
        // keyframes are copied into its own work directory.
        val children = selected.mapIndexed { i, topic ->
            Project.sliceChild(
                parent = current, brief = topic.brief, note = topic.note,
                index = i + 1, total = total, id = newID(), now = now(),
            ).also { child -> store.save(child); copyKeyframes(child) }
        }
        append(ChatRole.USER, "就剪这 $total 条")
        // The parent session goes back to waiting for a goal; the children are edited in their own
        // sessions.
        _state.value = State.AwaitingGoal
        return children
    }

    /** 把当前工程各素材的关键帧图拷到子工程目录下；单张拷贝失败就跳过。 */
    private fun copyKeyframes(child: Project) {
        val childRoot = store.workDirectory(child.id)
        for (source in current.sources) {
            val frames = current.transcripts[source.id]?.keyframes ?: continue
            val from = sourceDirectory(source.id) + "/keyframes"
            // Uses the same slash replacement as sourceDirectory, but under the child's root, so
            // the child's session finds the frames where it expects them.
            val to = childRoot + "/" + source.id.replace("/", "_") + "/keyframes"
            for (frame in frames) {
                // Each frame is copied on its own; a missing file or a failed write skips only
                // that frame.
                runCatching {
                    blobs.read("$from/${frame.imagePath}")?.let { blobs.write("$to/${frame.imagePath}", it) }
                }
            }
        }
    }

    // Revising (conversation)

    /** 按用户一句话修改当前版本：只回建议、只改设置，或交给编辑器重做。 */
    suspend fun revise(instruction: String) {
        // Without a current version that has both a plan and a brief (its own, or the pending
        // one), the instruction is ignored and not even added to the messages.
        val version = current.currentVersion ?: return
        val plan = version.plan ?: return
        val brief = version.brief ?: pendingBrief ?: return
        append(ChatRole.USER, instruction)
        history.add(ChatMessagePayload.user(instruction))
        // A var, because the Editor route can hand back an adjusted intent.
        var intent = RevisionIntent.parse(instruction)
        // Opening advice is only worked out when the instruction spoke of the opening in vague
        // terms; it is later put in front of the reply.
        val advice = if (intent.vagueOpening == null) "" else vagueOpeningAdvice(plan.opening, brief)
        when (val route = route(intent, plan, instruction)) {
            is RevisionRoute.OpeningAdvice -> {
                answerWithoutEditing(advice, plan)
                return
            }
            is RevisionRoute.SettingsOnly -> applySettingsOnly(route.intent, plan, brief, instruction, advice)
            is RevisionRoute.Editor -> {
                // The route may have cleared the opening change, for example when asked to remove
                // an opening that does not exist.
                intent = route.intent
                RevisionIntent.unsupportedRequest(instruction)?.let { what ->
                    // 整句基本只有这个做不到的请求时，直接说明，不进编辑器。
                    if (RevisionIntent.parse(instruction).contentText.length <= what.length + 6) {
                        answerWithoutEditing("「$what」做不到。$canDoLine", plan)
                        return
                    }
                }
                // An explicit length in the instruction overrides the brief's target duration for
                // this turn only.
                val retargeted = intent.targetSeconds?.let { brief.copy(targetDurationSeconds = it) } ?: brief
                // The instruction doubles as the version's user text, and the current plan is the
                // one being revised.
                produce(retargeted, instruction, plan, instruction, intent, advice)
            }
        }
    }

    private fun answerWithoutEditing(reply: String, plan: EditPlan) {
        _notice.value = null
        // The reply is linked to the current version; no new version is made and the plan is
        // unchanged.
        append(ChatRole.EDITOR, reply, current.currentVersionID)
        history.add(ChatMessagePayload.assistant(reply))
        _state.value = State.Ready(plan, reply)
    }

    /** 只改设置（不改时间线）的修改：直接落一个新版本，不走编辑器。 */
    private suspend fun applySettingsOnly(intent: RevisionIntent, plan: EditPlan, brief: Brief, instruction: String, advice: String) {
        _notice.value = null
        _liveText.value = ""
        _steps.value = listOf(DirectorStep("set_options", "按你的要求改设置"))
        _state.value = State.Planning
        // No model call is made here. The plan is changed locally and then becomes a new version
        // that keeps the old brief.
        val revised = apply(intent = intent, plan = plan, brief = brief)
        val total = prefixed(advice, describeSettingChange(intent, revised, brief))
        val version = PlanVersion(
            id = newID(), createdAt = now(), instruction = instruction,
            // 这轮改了哪些设置的说明。
            aiNote = total,
            brief = brief, // 沿用原简报。
            plan = revised,
        )
        // The new version is appended at the end and becomes current, even after a revert; the
        // later versions stay in the list.
        updateProject { it.copy(versions = it.versions + version, currentVersionID = version.id) }
        append(ChatRole.EDITOR, total, version.id)
        history.add(ChatMessagePayload.assistant(total))
        _state.value = State.Ready(revised, total)
    }

    /** 把设置意图落到计划上：只改意图里表达了的字段，其余一律不动。 */
    private suspend fun apply(intent: RevisionIntent, plan: EditPlan, brief: Brief): EditPlan {
        // Only the fields the intent names are touched. Caption style is applied before caption
        // motion, so motion is normalized against the new style when both change together.
        var p = plan
        intent.captionStyle?.let { style ->
            p = p.copy(captionStyleID = if (allSourcesBurnedIn) "none" else style)
            // 原片带字幕时不静默，告诉用户为什么没加。
            if (style != "none") {
                // When every source already has captions, any requested style turns into "none"
                // and the notice says why; with partial burn-in the style is kept and only the
                // notice is set.
                if (allSourcesBurnedIn) _notice.value = "原片自己带字幕，再叠一层会重影，这版没加。"
                else if (someSourceBurnedIn) _notice.value = "有素材原片自己带字幕，那几段没叠，其余照加。"
            }
        }
        when (val title = intent.title) {
            // Removing the title also drops the opening, because a plan without a title card keeps
            // its title text in the opening.
            RevisionIntent.TitleChange.Remove -> { p = p.copy(titleCard = null, opening = null) }
            is RevisionIntent.TitleChange.Set -> {
                // An empty title removes an existing title card, but leaves a plan without a card
                // unchanged.
                val t = title.text.trim()
                // 已有标题卡就改卡；没有则改片头文字。
                p = if (p.titleCard != null) {
                    // 空标题等于不要。
                    p.copy(titleCard = if (t.isEmpty()) null else TitleCard(DisplayWidth.truncate(t), 2.0))
                } else {
                    if (t.isEmpty()) p else p.copy(opening = retitled(p.opening, t, brief))
                }
            }
            null -> Unit
        }
        when (val opening = intent.opening) {
            // A template that cannot be filled from the current opening returns null from
            // retemplated, and the opening stays as it was.
            RevisionIntent.OpeningChange.Remove -> p = p.copy(opening = null)
            // 换模板；换不成就保持原样。
            is RevisionIntent.OpeningChange.Template ->
                retemplated(p.opening, opening.id, brief)?.let { p = p.copy(opening = it) }
            is RevisionIntent.OpeningChange.Text -> p = p.copy(opening = retitled(p.opening, opening.text, brief))
            null -> Unit
        }
        // Motion is normalized against whatever caption style the plan has at this point.
        intent.captionMotion?.let { p = p.copy(captionMotion = CaptionMotion.normalized(it, p.captionStyleID)) }
        intent.denoise?.let { p = p.copy(denoise = it) }
        intent.musicLevel?.let { direction ->
            p.music?.let { m ->
                val base = m.volume.takeIf { it in 0.3..3.0 } ?: 1.0
                // The volume steps by a factor of 1.5 within 0.3–3.0, and out-of-range volumes
                // restart from 1.0. From 1.0, up gives 1.5, then 2.25, then 3.375, which is
                // clamped to 3.0. Down from 0.4 gives 0.267, which becomes 0.3. A plan with no
                // music is unchanged.
                val stepped = (if (direction > 0) base * 1.5 else base / 1.5).coerceIn(0.3, 3.0)
                p = p.copy(music = m.copy(volume = stepped))
            }
        }
        intent.captionShift?.let { direction ->
            val style = CaptionStyle.named(p.captionStyleID)
            // 相对当前有效高度上移/下移一档，夹在安全区内；0 清掉显式高度回默认。
            val current = p.captionBottomInset ?: style.bottomInset
            // 2 and -2 jump to the top (0.30) and bottom (0.04) positions, and 0 clears the height
            // back to the style default. Other values move 0.05 per step within 0.03–0.30: 0.10
            // with +1 gives 0.15, and 0.05 with -1 gives 0.0, clamped to 0.03.
            val next = when (direction) {
                2 -> 0.30 // 最高位
                -2 -> 0.04 // 最低位
                0 -> null
                else -> (current + direction * 0.05).coerceIn(0.03, 0.30)
            }
            p = p.copy(captionBottomInset = next)
        }
        when (val music = intent.music) {
            RevisionIntent.MusicChange.Remove -> p = p.copy(music = null)
            is RevisionIntent.MusicChange.Mood -> generateMusic(music.text)?.let { p = p.copy(music = it) }
            null -> Unit
        }
        return p
    }

    /**
     * 用户本轮提到音乐、且新的配乐风格说明相对原 spec 真变了时重新生成；
     * 否则（或生成失败）沿用原 spec。
     */
    private suspend fun musicFor(proposed: MusicSpec?, previous: MusicSpec?, instruction: String?): MusicSpec? {
        // Generates music again only when the instruction mentions music and the proposed style
        // differs from the previous one after trimming. For example, "calm" against a previous
        // "calm " keeps the previous spec. Every other case keeps the previous spec, and a failed
        // generation also falls back to it.
        if (proposed != null && instruction != null && RevisionIntent.mentionsMusic(instruction)) {
            val style = proposed.styleDescription.trim()
            if (style.isNotEmpty() && style != previous?.styleDescription?.trim()) {
                return generateMusic(style) ?: previous
            }
            return previous
        }
        return previous
    }

    private suspend fun generateMusic(rawMood: String): MusicSpec? {
        val mood = rawMood.trim()
        // A blank mood returns null without setting a notice or writing a trace.
        if (mood.isEmpty()) return null
        // Trial gate: a trial account whose quota is used up gets no music.
        val musicBinding = manifest.services[Capability.MUSIC]
        // The gate only applies when a music binding exists and a quota is configured;
        // TrialQuota.allowsMusic decides from the account's trial flag and whether the quota is
        // exhausted.
        if (musicBinding != null && trialQuota != null &&
            !TrialQuota.allowsMusic(isTrial(musicBinding.accountID), trialQuota.isExhausted)
        ) {
            _notice.value = "试用额度已用完，这版没配乐。"
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "试用额度已用完")) }
            return null
        }
        // Null when there is no music binding, no key, a blank key, or the factory returns no
        // client; each of these ends in the same notice.
        val client = musicBinding
            ?.let { accounts.apiKey(it.accountID) }
            ?.takeIf { it.isNotBlank() }
            ?.let { musicClient(musicBinding, it) }
        if (client == null) {
            _notice.value = "没有账户提供配乐能力，这版没配乐。"
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "没有账户提供配乐能力")) }
            return null
        }
        // The step shows at most the first 30 characters of the mood.
        _steps.update { steps -> steps + DirectorStep("set_music", "生成配乐：" + mood.take(30)) }
        val started: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
        val fields: MutableMap<String, Any> = mutableMapOf("at" to now(), "event" to "music", "mood" to mood)
        // The prompt is the mood plus a fixed suffix; cancellation is rethrown, and other failures
        // are kept as the trace's error field.
        val generated = try {
            client.generateInstrumental(mood + "，无人声背景音乐，适合口播视频垫底")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fields["error"] = e.toString()
            null
        }
        val spec: MusicSpec? = if (generated != null) {
            // Store the track in the work directory; the spec keeps its relative path.
            val relative = "music/music-${newID()}.mp3"
            // The track is written under the work directory, and the spec keeps only the relative
            // path, so the path still resolves after the work directory is located again.
            blobs.write("$workDirectory/$relative", generated.mp3)
            val musicSpec = MusicSpec(mood, 1.0, 1.0, relative)
            fields["musicSeconds"] = generated.durationSeconds
            fields["bytes"] = generated.mp3.size
            musicSpec
        } else {
            // A failed generation sets a notice and returns null, so callers keep their previous
            // music or go without.
            _notice.value = "配乐没生成成功，先不配。"
            null
        }
        // Elapsed time in seconds with millisecond precision, for example 4,321 ms becomes 4.321.
        fields["seconds"] = started.elapsedNow().inWholeMilliseconds / 1000.0
        trace?.let { TracingTransport.record(it, fields) }
        return spec
    }

    // Puts the advice on its own line before the text, if there is any advice.
    private fun prefixed(advice: String, text: String): String =
        if (advice.isEmpty()) text else advice + "\n" + text

    /**
     * Runs one editing turn: the editor proposes a cut (or revises [initialPlan] by
     * [instruction]), the app settles captions, opening and music, the editor reviews the
     * result, and the new version is published. On failure the previous cut stays on the
     * table when there was one.
     */
    internal suspend fun produce(
        brief: Brief,
        instruction: String?,
        initialPlan: EditPlan?,
        userText: String,
        intent: RevisionIntent? = null,
        advice: String = "",
    ) {
        // The state before Planning is kept so that a failed revision can put the previous Ready
        // cut back.
        val previous = _state.value
        _notice.value = null
        _steps.value = emptyList()
        _liveText.value = ""
        // Clears the notice, step log and streamed text, so only this turn's activity is shown.
        _state.value = State.Planning
        try {
            // A missing binding or key is thrown here and handled in the catch below, like any
            // other failure of the turn.
            val (model, key) = textModel(Role.EDITOR)
            val capabilities = manifest.promptText(exposedCapabilities)
            val editor = dordarex.brain.Editor(makeTransport(model, key), profile, model.config.model)
            _steps.update {
                // Adds a plan_cut step whose text differs between a fresh cut and a revision.
                it + DirectorStep(
                    "plan_cut",
                    if (instruction == null) "\u526a\u8f91\u5e08\u7167\u8349\u6848\u526a\u7247"
                    else "\u526a\u8f91\u5e08\u6309\u4f60\u7684\u8981\u6c42\u4fee\u6539",
                )
            }
            // Called when the editor has to redo a cut whose length missed the target.
            val onRework: () -> Unit = {
                _liveText.value = ""
                _steps.update {
                    // Each rework adds another plan_cut step and clears the streamed text, so the
                    // redo streams into an empty view.
                    it + DirectorStep(
                        "plan_cut",
                        "\u65f6\u957f\u79bb\u76ee\u6807\u592a\u8fdc\uff0c\u526a\u8f91\u5e08\u8fd4\u5de5\u4e00\u6b21",
                    )
                }
            }
            // Takes the revision path only when both an instruction and an initial plan are given;
            // otherwise the editor proposes from the brief alone.
            val result = if (instruction != null && initialPlan != null) {
                // A plan with no proposed sentences becomes an empty list.
                val currentPlan = SentencePlan(
                    initialPlan.proposed ?: emptyList(),
                    initialPlan.captionStyleID,
                    initialPlan.titleCard,
                    initialPlan.music,
                    initialPlan.aspect,
                )
                // history.dropLast(1) leaves out the instruction that revise just appended,
                // because the instruction is passed on its own.
                editor.revisePlan(
                    instruction, currentPlan, brief, current.transcripts, captionStyles,
                    history.dropLast(1), capabilities, onRework,
                )
            } else {
                editor.proposePlan(brief, current.transcripts, captionStyles, capabilities, onRework)
            }
            var plan = result.plan
            var warnings = result.warnings
            _liveText.value = ""
            // A revision keeps the old caption style, title card, opening and caption motion, and
            // music is settled by musicFor, so the editor only changes the cut itself.
            if (initialPlan != null) {
                // A revision keeps the settings of the cut it revises.
                plan = plan.copy(
                    captionStyleID = initialPlan.captionStyleID,
                    titleCard = initialPlan.titleCard,
                    music = musicFor(plan.music, initialPlan.music, instruction),
                    opening = initialPlan.opening,
                    captionMotion = initialPlan.captionMotion,
                )
                // The intent is applied after the kept settings, so the settings the user asked
                // for win over the ones carried over.
                if (intent != null) plan = apply(intent, plan, brief)
            } else {
                val wanted = brief.captionStyle.trim()
                // A known style is used as asked. An unknown name such as "fancy" becomes "clean".
                // "none", or footage that already has captions everywhere, gives "none".
                var style = if (!allSourcesBurnedIn && wanted != "none") {
                    if (wanted in captionStyles) wanted else "clean"
                } else {
                    "none"
                }
                // Bright footage under the caption area needs a bar behind the text.
                if (style == "clean" &&
                    captionRelevantSources.any { current.transcripts[it.id]?.brightCaptionArea == true }
                ) {
                    // A clean style over a bright caption area becomes "bar"; other styles are
                    // left alone.
                    style = "bar"
                }
                val title = brief.title.trim()
                // The brief's own opening is used first, then a headline opening made from a
                // non-empty title; with neither, the opening is null.
                val rawOpening = brief.opening
                    ?: title.takeIf { it.isNotEmpty() }?.let { OpeningSpec(OpeningTemplate.HEADLINE.id, it) }
                val (opening, openingWarnings) =
                    MotionNormalizer.normalize(rawOpening, brief.title, brief.coreMessage)
                // Warnings from opening normalization join the editor's warnings; both are shown
                // in the summary and in the note.
                warnings = warnings + openingWarnings
                var music: MusicSpec? = null
                val mood = brief.musicMood.trim()
                // The mood is lowercased with Locale.ROOT before the no-music check, so "None" or
                // "NO" skip music while any other mood generates a track.
                if (mood.isNotEmpty() && mood.lowercase(Locale.ROOT) !in noMusicWords) {
                    music = generateMusic(mood)
                }
                // A fresh cut never starts with a title card; any title lives in the opening.
                plan = plan.copy(
                    captionStyleID = style,
                    titleCard = null,
                    music = music,
                    opening = opening,
                    captionMotion = CaptionMotion.normalized(brief.captionMotion, style),
                )
            }

            _steps.update { it + DirectorStep("review", "\u526a\u8f91\u5e08\u590d\u9a8c\u6210\u7247") }
            // The review reads the outline from describe, the App's correction list and the
            // context from reviewContext.
            var summary = describe(plan, current.transcripts)
            if (warnings.isNotEmpty()) {
                summary += "\nApp \u4fee\u6b63\u8bb0\u5f55\uff1a\n" + warnings.joinToString("\n") { "- $it" }
            }
            summary += reviewContext(plan)
            val aliases = SourceAliases(current.transcripts)
            val reviewBrief = brief.copy(
                scriptDraft = brief.scriptDraft.map {
                    // Script sources are given the same aliases as the facts, so the reviewer sees
                    // consistent IDs.
                    it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID)
                },
                captionStyle = plan.captionStyleID,
                title = if (plan.titleCard == null) plan.opening?.headline ?: "" else brief.title,
                opening = plan.opening,
            )
            // A failed review falls back to the editor's own note.
            val userNote = try {
                editor.review(
                    plan, summary, reviewBrief, facts, instruction,
                    appliedSettings(intent, plan, initialPlan, brief),
                    intent?.isSettingsOnly ?: false,
                ).userText
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed review falls back to the editor's own note from the planning result.
                result.note
            }

            var noteText = userNote
            if (warnings.isNotEmpty()) {
                noteText += "\n\u4fee\u6b63\u8bb0\u5f55\uff1a" + warnings.joinToString("\uff1b")
            }
            _liveText.value = ""
            // A revision that leaves the plan equal to the old one adds no version. Any notice
            // already set this turn, such as a music failure, is kept instead of the default.
            if (initialPlan != null && plan == initialPlan) {
                val kept = current.currentVersion
                _notice.value = _notice.value
                    ?: ("\u8fd9\u6761\u8981\u6c42\u505a\u4e0d\u5230\uff0c\u8ba1\u5212\u6ca1\u53d8\u3002" + canDoLine)
                val spoken = prefixed(
                    advice,
                    "\u8fd9\u6761\u8981\u6c42\u6ca1\u505a\u6210\uff0c\u7247\u5b50\u6ca1\u53d8\u3002\n\u526a\u8f91\u5e08\u7684\u539f\u8bdd\uff1a" +
                        noteText + "\n" + canDoLine,
                )
                // The reply is linked to the version that stays current; history gets the editor's
                // note without the advice or the fixed lines.
                append(ChatRole.EDITOR, spoken, kept?.id)
                history.add(ChatMessagePayload.assistant(noteText))
                _state.value = State.Ready(plan, spoken)
                _liveText.value = ""
                return
            }
            val shown = prefixed(advice, noteText)
            // The new version stores the advice-prefixed note as its AI note; history only gets
            // the plain note.
            val version = PlanVersion(newID(), now(), userText, shown, brief, plan)
            // The version is appended and becomes current in one saved update.
            updateProject { it.copy(versions = it.versions + version, currentVersionID = version.id) }
            append(ChatRole.EDITOR, shown, version.id)
            history.add(ChatMessagePayload.assistant(noteText))
            _state.value = State.Ready(plan, shown)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val version = current.currentVersion
            // When a revision fails from a Ready state, the old plan and its note are shown again
            // and the error goes into the notice. The version list is left as it was.
            if (previous is State.Ready && initialPlan != null && version != null) {
                _notice.value = "\u8fd9\u6b21\u6ca1\u6539\u6210\uff1a" + describe(e)
                _state.value = State.Ready(initialPlan, version.aiNote)
            } else if (e is SerializationException) {
                _state.value = State.Failed(
                    "\u526a\u8f91\u5e08\u7ed9\u7684\u8ba1\u5212\u683c\u5f0f\u4e0d\u5bf9\uff0c\u91cd\u8bd5\u4e86\u4e00\u6b21\u8fd8\u662f\u4e0d\u5bf9\uff0c\u518d\u53d1\u4e00\u6b21\u8bd5\u8bd5\u3002\uff08\u539f\u6587\u5728\u6a21\u578b\u65e5\u5fd7\u91cc\uff09",
                )
            } else {
                _state.value = State.Failed(describe(e))
            }
        }
        // Also runs after a failure, so no partial stream stays visible.
        _liveText.value = ""
    }

    /** 回退版本：把当前版本切到前一个有 plan 的版本，不动版本数组。  */
    fun revert() {
        val previous = previousPlanned() ?: return
        val plan = previous.plan ?: return
        // Only the current version ID moves; the version list stays as it is, so redo can step
        // forward again.
        updateProject { it.copy(currentVersionID = previous.id) }
        _notice.value = "已回到上一版"
        _state.value = State.Ready(plan, previous.aiNote)
    }

    /** 重做版本：当前版本前进到下一个有 plan 的版本，不动版本数组。  */
    fun redo() {
        val next = nextPlanned() ?: return
        val plan = next.plan ?: return
        updateProject { it.copy(currentVersionID = next.id) }
        // Sets its own notice text, distinct from the one revert sets.
        _notice.value = "已回到下一版"
        _state.value = State.Ready(plan, next.aiNote)
    }

    /** 往项目对话里追加一条消息。  */
    private fun append(role: ChatRole, text: String, versionID: String? = null) {
        // Each message gets a fresh ID and timestamp and may be linked to a version; it is saved
        // at once.
        updateProject { it.copy(messages = it.messages + ChatMessage(newID(), role, text, versionID, now())) }
    }

    /** 复盘上下文：多源时列出各源被用的段数，再附上用户最近 3 句话。  */
    private fun reviewContext(plan: EditPlan): String {
        var text = ""
        val heard = current.sources.filter { current.transcripts[it.id] != null }
        // The per-source clip counts are only listed when more than one source has a transcript;
        // the counts use merged contiguous clips, so adjacent clips count as one.
        if (heard.size > 1) {
            val aliases = SourceAliases(current.transcripts)
            val merged = ClipResolver.mergeContiguous(plan.clips)
            text += "\n素材使用：\n" + heard.joinToString("\n") { source ->
                val alias = aliases.realToAlias[source.id] ?: source.id
                val count = merged.count { it.sourceID == source.id }
                "- 源 $alias「${source.displayName}」：$count 段"
            }
        }
        // These are the project's user messages, which already include the instruction of this
        // turn.
        val asks = current.messages.filter { it.role == ChatRole.USER }.takeLast(3)
        if (asks.isNotEmpty()) {
            text += "\n用户说过的话（最近 3 句）：\n" + asks.joinToString("\n") { "- ${it.text}" }
        }
        return text
    }

    /** 已落地的设置改动说明；没改动、或想要的音乐情绪没落到 plan 上时为空。  */
    private fun appliedSettings(intent: RevisionIntent?, plan: EditPlan, initialPlan: EditPlan?, brief: Brief): String {
        if (intent == null || initialPlan == null) return ""
        if (!intent.hasSettingChange) return ""
        // Returns empty when the revision did not actually change the plan, so the reviewer is not
        // told about changes that did not happen.
        if (plan == initialPlan) return ""
        val wantedMood = (intent.music as? RevisionIntent.MusicChange.Mood)?.text?.trim()
        // Also empty when a requested mood did not end up on the plan, for example when music
        // generation failed.
        if (wantedMood != null && plan.music?.styleDescription?.trim() != wantedMood) return ""
        return describeSettingChange(intent, plan, brief)
    }

    /** A revision request resolved to its route but not executed. */
    sealed class RevisionRoute {
        /**
         * Each route carries the intent that the caller should use from then on.
         */
        abstract val intent: RevisionIntent

        data class OpeningAdvice(override val intent: RevisionIntent) : RevisionRoute()
        data class SettingsOnly(override val intent: RevisionIntent) : RevisionRoute()
        data class Editor(override val intent: RevisionIntent) : RevisionRoute()
    }

    companion object {
        /** 编辑会话可选的字幕样式（"none" 另行处理）。 */
        val captionStyles: Set<String> = setOf("clean", "bar", "bold")

        /** 告诉编导／剪辑师这一端能用的外部能力。 */
        val exposedCapabilities: Set<Capability> = setOf(Capability.MUSIC)

        /** 调整路由：从 [RevisionIntent] 的信号决定走开场建议、只改设置还是交给模型。  */
        fun route(intent: RevisionIntent, plan: EditPlan, instruction: String): RevisionRoute {
            // An instruction that is nothing but a vague mention of the opening gets advice and no
            // edit.
            if (intent.vagueOpening == RevisionIntent.VagueOpening.ONLY) return RevisionRoute.OpeningAdvice(intent)
            // Asking to remove an opening that does not exist goes to the editor with the opening
            // change cleared, so the rest of the instruction is still handled.
            if (intent.opening == RevisionIntent.OpeningChange.Remove && plan.opening == null) {
                return RevisionRoute.Editor(intent.copy(opening = null))
            }
            // Mentioning music without a mood or level change that parse recognizes needs the
            // editor, even when the rest of the intent is settings-only.
            val needsEditorForMusic =
                RevisionIntent.mentionsMusic(instruction) && intent.music == null && intent.musicLevel == null
            return if (intent.isSettingsOnly && !needsEditorForMusic) {
                RevisionRoute.SettingsOnly(intent)
            } else {
                RevisionRoute.Editor(intent)
            }
        }

        /** 某版本落地后的会话状态：有 plan 进 Ready，有 brief 进 BriefReady，否则等目标。  */
        fun landing(version: PlanVersion?): State {
            if (version == null) return State.AwaitingGoal
            // A version with a plan lands in Ready, one with only a brief in BriefReady, and
            // anything else waits for a goal.
            version.plan?.let { return State.Ready(it, version.aiNote) }
            version.brief?.let { return State.BriefReady(it, version.aiNote) }
            return State.AwaitingGoal
        }

        /** 把开场换成指定模板；规整后模板不再是它时返回 null。  */
        fun retemplated(opening: OpeningSpec?, id: String, brief: Brief): OpeningSpec? {
            // Starts from the existing opening with only its template swapped, or from an empty
            // spec for that template.
            val spec = (opening ?: OpeningSpec(id)).copy(template = id)
            val normalized = MotionNormalizer.normalize(spec, brief.title, brief.coreMessage).first
            // Normalization may return null or a different template when the fields do not fit;
            // either case counts as a failure and returns null.
            return if (normalized?.template == id) normalized else null
        }

        /** 把文字填进开场模板对应的主字段；空文字时原样返回。  */
        fun retitled(opening: OpeningSpec?, text: String, brief: Brief): OpeningSpec? {
            val t = text.trim()
            if (t.isEmpty()) return opening
            val base = opening ?: OpeningSpec(OpeningTemplate.HEADLINE.id)
            // For NUMBER the leading digits and dots become the number and the rest the unit.
            // "300%" gives 300.0 and "%", and "7 天" gives 7.0 and "天". "12" keeps the old unit.
            // Text with no leading digit gives a null number and uses the whole text as the unit.
            val spec = when (OpeningTemplate.from(base.template)) {
                // A LIST opening, or an unknown template, is replaced by a headline opening that
                // carries the text.
                null, OpeningTemplate.LIST -> OpeningSpec(OpeningTemplate.HEADLINE.id, t)
                // "300%" or "7 天": the leading figure is the number, the rest its unit.
                OpeningTemplate.NUMBER -> base.copy(number = t.takeWhile { it.isDigit() || it == '.' }.toDoubleOrNull(),
                    unit = t.dropWhile { it.isDigit() || it == '.' }.trim().ifEmpty { base.unit })
                OpeningTemplate.QUESTION -> base.copy(question = t)
                OpeningTemplate.HEADLINE -> base.copy(headline = t)
            }
            // The result is normalized against the brief's title and core message, like every
            // other opening the session writes.
            return MotionNormalizer.normalize(spec, brief.title, brief.coreMessage).first
        }

        /** 开场模板需要用户补的文字。  */
        fun openingNeeds(id: String): String =
            when (OpeningTemplate.from(id)) {
                // An unknown template ID is treated like a headline.
                null, OpeningTemplate.HEADLINE -> localized("一行字")
                OpeningTemplate.NUMBER -> localized("一个数字（比如 300%、7 天）")
                OpeningTemplate.QUESTION -> localized("一个问句和一句短答案")
                OpeningTemplate.LIST -> localized("两到三条要点")
            }

        /** 除了试过的和当前的模板外，retemplated 能给这条片换上的片头模板清单。 */
        fun switchableOpenings(opening: OpeningSpec?, brief: Brief, tried: String): List<String> =
            OpeningTemplate.entries
                .map { it.id }
                .filter { id -> id != tried && id != opening?.template }
                .filter { id -> retemplated(opening, id, brief) != null }

        /** 片头要求说得含糊时的提示。 */
        fun vagueOpeningAdvice(opening: OpeningSpec?, brief: Brief): String {
            val opening = opening ?: return localized("这条片现在没有片头。想加就说「片头换成大字标题」。")
            // An empty "tried" excludes nothing except the current template.
            val options = switchableOpenings(opening, brief, tried = "")
            if (options.isEmpty()) return localized("这条片的片头只能改那行字：说一句「片头文案改成「…」」。")
            val names = options.joinToString(localized("、"))
            // The first switchable template is used as the example phrase in the suggestion.
            return localized("片头想换成哪种？这条片现在能换的有：%s。说一句「片头换成%s」就行。想改片头那行字就说「片头文案改成「…」」。", names, options.first())
        }

        /** 换片头模板没换成时的整句提示。 */
        fun openingSwitchFailure(target: String, opening: OpeningSpec?, brief: Brief): String {
            val kept = if (opening == null) {
                localized("这条片本来就没有片头。")
            } else {
                // A blank summary drops the quoted part and names only the template.
                val name = OpeningSummary.of(opening).trim()
                if (name.isEmpty()) {
                    localized("先留着原来的%s。", opening.template)
                } else {
                    localized("先留着原来的%s「%s」。", opening.template, name)
                }
            }
            // The template that just failed is excluded from the alternatives offered.
            val options = switchableOpenings(opening, brief, target)
            val advice = if (options.isNotEmpty()) {
                localized("能换的有：%s。", options.joinToString(localized("、")))
            } else {
                localized("别的模板也一样凑不齐，这条片的片头只能改那行字：说一句「片头文案改成……」。")
            }
            return localized(
                "片头换不成「%s」：这个模板要%s，这条片的片头里没有。",
                target,
                openingNeeds(target),
            ) + kept + advice
        }

        /** 把设置类改动说成一句话；换片头没成功时附上原因。 */
        fun describeSettingChange(intent: RevisionIntent, plan: EditPlan, brief: Brief): String {
            val parts = mutableListOf<String>()
            var openingFix: String? = null
            // Each part reads the value that landed on the plan, not the one that was asked for,
            // so the text matches the result.
            intent.captionStyle?.let { parts += localized("把字幕换成%s", captionName(plan.captionStyleID)) }
            intent.title?.let {
                when (it) {
                    is RevisionIntent.TitleChange.Set -> {
                        // A set title is described as the card, else as the opening text; with
                        // neither, it is reported as removed, which is the empty-title case.
                        parts += plan.titleCard?.let { card -> localized("把标题改成「%s」", card.text) }
                            ?: plan.opening?.let { spec -> localized("把片头文案改成「%s」", OpeningSummary.of(spec)) }
                            ?: localized("去掉标题卡")
                    }

                    RevisionIntent.TitleChange.Remove -> parts += localized("去掉标题卡")
                }
            }
            when (val opening = intent.opening) {
                null -> {}
                RevisionIntent.OpeningChange.Remove -> parts += localized("去掉片头")
                is RevisionIntent.OpeningChange.Template -> if (plan.opening?.template == opening.id) {
                    parts += localized("把片头换成「%s」", opening.id)
                } else {
                    openingFix = openingSwitchFailure(opening.id, plan.opening, brief)
                }

                is RevisionIntent.OpeningChange.Text -> parts += plan.opening?.let {
                    localized("把片头文案改成「%s」", OpeningSummary.of(it))
                } ?: localized("去掉片头")
            }
            intent.captionMotion?.let {
                // A motion value of "无" is described as captions no longer animating.
                parts += if (plan.captionMotion == "无") {
                    localized("让字幕不再跳动")
                } else {
                    localized("把字幕动效换成%s", plan.captionMotion)
                }
            }
            intent.denoise?.let { parts += if (it) localized("把环境噪声压一压") else localized("关掉降噪") }
            intent.musicLevel?.let { parts += if (it > 0) localized("把音乐调大一点") else localized("把音乐调小一点") }
            intent.captionShift?.let {
                parts += when (it) {
                    -2 -> localized("把字幕移到底部")
                    0 -> localized("把字幕位置复位")
                    2 -> localized("把字幕移到顶部")
                    else -> if (it < 0) localized("把字幕往下挪") else localized("把字幕往上挪")
                }
            }
            when (val music = intent.music) {
                null -> {}
                RevisionIntent.MusicChange.Remove -> parts += localized("去掉配乐")
                is RevisionIntent.MusicChange.Mood -> {
                    val mood = music.text.trim()
                    // A mood counts as changed only when the plan's music carries exactly that
                    // trimmed mood.
                    parts += if (plan.music?.styleDescription == mood) {
                        localized("把配乐换成「%s」", mood)
                    } else {
                        localized("配乐没换成，先留着原来那条")
                    }
                }
            }
            val done = parts.takeIf { it.isNotEmpty() }
                ?.let { localized("已%s，内容没动。", it.joinToString(localized("、"))) }
            // When there are both landed changes and a failed template switch, both are reported
            // on separate lines; with nothing at all, a fixed "nothing changed" line is used.
            if (done != null && openingFix != null) return "$done\n$openingFix"
            return openingFix ?: done ?: localized("设置没变，内容没动。")
        }

        /**
         * Any other ID, including "clean", gets the default name.
         */
        fun captionName(id: String): String = when (id) {
            "none" -> "不加字幕"
            "bar" -> "黑底条"
            "bold" -> "黄底大字"
            else -> "干净白字"
        }

        /** 按相邻片段是否同属一句话分组；第二项是这些片段在 merged 里的下标。 */
        internal fun segmentGroups(plan: EditPlan, merged: List<Clip>): List<Pair<List<Int>, List<Int>>> {
            val groups = mutableListOf<Pair<List<Int>, MutableList<Int>>>()
            for (i in merged.indices) {
                val idx = plan.sentenceSegmentIndices(merged[i])
                val last = groups.lastOrNull()
                // Neighbouring merged clips join a group only when both map to the same non-empty
                // list of sentence indices; an empty list always starts a new group. For [1], [1],
                // [2], [], [] the groups are ([1], [0, 1]), ([2], [2]), ([], [3]) and ([], [4]).
                if (last != null && idx.isNotEmpty() && last.first == idx) {
                    last.second += i
                } else {
                    groups += Pair(idx, mutableListOf(i))
                }
            }
            return groups
        }

        /**
         * Renders an edit plan as a readable outline: segments in order, contiguous clips merged back into their
         * segment with each segment's in-sentence excisions listed, then the opening, title card, caption style,
         * music and the total length.
         */
        fun describe(plan: EditPlan, transcripts: Map<String, Transcript>): String {
            val merged = ClipResolver.mergeContiguous(plan.clips)
            // Render units can be finer than merged clips; each unit's time range takes its
            // position among all units into account.
            val units = ClipResolver.renderUnits(plan.clips, transcripts)
            // Each render unit paired with its duration in seconds.
            val unitSeconds: List<Pair<Clip, Double>> = units.withIndex().mapNotNull { (index, unit) ->
                transcripts[unit.sourceID]?.let { t ->
                    unit to ClipResolver.timeRange(
                        unit, t,
                        position = ClipResolver.Position.of(index, units.size)
                    ).duration
                }
            }
            val lines = mutableListOf<String>()
            var total = 0.0
            val groups = segmentGroups(plan, merged)
            for ((n, group) in groups.withIndex()) {
                val (indices, members) = group
                val head = merged[members.first()]
                // Groups whose source has no transcript are left out of the lines and the total,
                // although groups.size still counts them.
                val t = transcripts[head.sourceID] ?: continue
                var seconds = 0.0
                val text = StringBuilder()
                val cut = mutableListOf<String>()
                for ((k, i) in members.withIndex()) {
                    val clip = merged[i]
                    // A merged clip's time is the sum of the render units of the same source that
                    // lie inside its word range.
                    seconds += unitSeconds.filter { (unit, _) ->
                        unit.sourceID == clip.sourceID &&
                            unit.startWordIndex >= clip.startWordIndex &&
                            unit.endWordIndex <= clip.endWordIndex
                    }.sumOf { it.second }
                    text.append(
                        TranscriptFormatter.sentenceText(
                            t.words.subList(clip.startWordIndex, clip.endWordIndex + 1), t.locale
                        )
                    )
                    // Words skipped between two clips of the same segment.
                    val previous = merged[members.getOrElse(k - 1) { i }]
                    // Within a segment, the words between the previous clip's end and this clip's
                    // start are listed as excised. If the previous clip ends at word 12 and this
                    // one starts at 15, words 13–14 are listed; for k = 0 there is no previous
                    // clip.
                    if (k > 0 && clip.startWordIndex > previous.endWordIndex + 1) {
                        cut.add(
                            TranscriptFormatter.sentenceText(
                                t.words.subList(previous.endWordIndex + 1, clip.startWordIndex), t.locale
                            )
                        )
                    }
                }
                total += seconds
                val label = EditPlan.segmentLabel(indices) ?: "第 ${n + 1} 段"
                val body = text.toString()
                val excised = if (cut.isEmpty()) "" else "（句内已删掉 " + cut.joinToString("、") { "「$it」" } + "）"
                // The text is cut to 40 characters, with an ellipsis when longer; the seconds are
                // rounded half away from zero.
                lines.add(
                    "$label [${head.purpose}] ${body.take(40)}${if (body.length > 40) "…" else ""}" +
                        "（${roundHalfAwayFromZero(seconds).toInt()} 秒）$excised"
                )
            }
            plan.opening?.let { lines.add("片头「${it.template}」：${OpeningSummary.of(it)}") }
            plan.effectiveTitleCard?.let {
                // The title card's seconds are shown but not added to the total.
                lines.add("标题卡「${it.text}」${it.durationSeconds.toInt()} 秒（不含在总时长里）")
            }
            // The inset is shown as a percentage, and 0.06 or less is marked as at the bottom; for
            // example, 0.04 gives 4%.
            val position = plan.captionBottomInset?.let {
                "（离底边 ${roundHalfAwayFromZero(it * 100).toInt()}%${if (it <= 0.06) "，已贴底" else ""}）"
            } ?: ""
            lines.add(
                "字幕：${plan.captionStyleID}（${plan.captionMotion}）$position" +
                    "；音乐：${plan.music?.styleDescription ?: "无"}" +
                    (if (plan.denoise) "；降噪：开" else "")
            )
            lines.add("总时长约 ${roundHalfAwayFromZero(total).toInt()} 秒，共 ${groups.size} 段。")
            return lines.joinToString("\n")
        }
    }
}
