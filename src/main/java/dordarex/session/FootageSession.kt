/*
 * Turns one project's footage into an editing plan. Each source is perceived into an index, a
 * director model gives a diagnosis and then a brief, and an editor model turns the brief into a
 * plan that is committed as a version of a persisted document. FootageSession publishes its
 * progress through StateFlows for a UI to observe: state, document, notice, steps, live text and
 * preview frame. Every document change goes through updateDocument, which saves at once; the
 * model-facing history is an in-memory list that is rebuilt from the chat at construction and
 * extended alongside each chat message. start must run first; chooseOption, submitGoal or
 * answerQuestion lead to a brief, approveBrief produces the first plan, and revise and revert then
 * move between versions.
 */
package dordarex.session

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.ContactSheet
import dordarex.brain.ContactSheetBuilder
import dordarex.brain.ContactSheetEntry
import dordarex.brain.FootageCatalog
import dordarex.brain.FootageDirector
import dordarex.brain.FootageDirectorOutcome
import dordarex.brain.FootageEditor
import dordarex.brain.FootagePrompts
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RateLimitRetryTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.RevisionIntent
import dordarex.brain.ShotRequest
import dordarex.brain.SourceAliases
import dordarex.brain.Usage
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.MusicClient
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.CutOption
import dordarex.protocol.FootageBrief
import dordarex.protocol.FootageDiagnosis
import dordarex.protocol.FootageDocument
import dordarex.protocol.FootageIndex
import dordarex.protocol.FootagePlan
import dordarex.protocol.FootageResolver
import dordarex.protocol.FootageVersion
import dordarex.protocol.MusicSpec
import dordarex.protocol.PlacedRange
import dordarex.protocol.Project
import dordarex.protocol.SegmentKind
import dordarex.protocol.Shot
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.UsageRecord
import dordarex.protocol.roundHalfAwayFromZero

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/**
 * Collaborators, the clock and the ID source are all injected. With the default musicClient and
 * aiMusic, no music client is ever built and resolveMusic always falls back to the built-in
 * library.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class FootageSession(
    val project: Project,
    private val store: ProjectStore,
    private val documents: FootageDocumentStore,
    private val blobs: BlobStore,
    private val perception: PerceptionRunner,
    private val shotPerception: ShotPerception,
    private val sheetBuilder: ContactSheetBuilder,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val musicClient: (binding: CapabilityManifest.ServiceBinding, key: String) -> MusicClient? = { _, _ -> null },
    private val aiMusic: () -> Boolean = { false },
    private val trialQuota: TrialQuota? = null,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    private val trace: ((String) -> Unit)? = null,
) {
    // The phases the UI shows. A run normally goes Idle → Perceiving → Diagnosing → OptionsReady
    // or AwaitingGoal → Thinking → BriefReady or Question → Planning → Ready. Failed carries a
    // user-facing message, and only start leaves Idle.
    sealed class State {
        data object Idle : State()
        data class Perceiving(val message: String) : State()
        data object Diagnosing : State()
        data class OptionsReady(val diagnosis: FootageDiagnosis) : State()
        data object AwaitingGoal : State()
        data object Thinking : State()
        data class BriefReady(val brief: FootageBrief, val note: String) : State()
        data class Question(val text: String) : State()
        data object Planning : State()
        data class Ready(val plan: FootagePlan, val note: String) : State()
        data class Failed(val message: String) : State()
    }

    // Written only by this class; every public entry point reads or sets it to decide what may
    // happen next.
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    // Loaded once at construction, or started empty for the project; from then on the flow, not
    // the store, is the source of truth.
    private val _document = MutableStateFlow(documents.load(project.id) ?: FootageDocument(project.id))
    val document: StateFlow<FootageDocument> = _document.asStateFlow()

    // Set together with _noticeIsError by showNotice; produce clears both before each editor run.
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _noticeIsError = MutableStateFlow(false)
    val noticeIsError: StateFlow<Boolean> = _noticeIsError.asStateFlow()

    /** Work-done steps in order, for the transparency panel. */
    private val _steps = MutableStateFlow<List<String>>(emptyList())
    val steps: StateFlow<List<String>> = _steps.asStateFlow()

    /** Rolling text of the model call now in flight. */
    private val _liveText = MutableStateFlow("")
    val liveText: StateFlow<String> = _liveText.asStateFlow()

    /** The frame most recently captured or analysed, for the preview while perception runs. */
    private val _previewFrame = MutableStateFlow<String?>(null)
    val previewFrame: StateFlow<String?> = _previewFrame.asStateFlow()

    // The brief approveBrief will send. It is seeded from the current version so that approving
    // still works after a project is reopened, and it is replaced whenever the director returns a
    // new brief.
    private var pendingBrief: FootageBrief? = _document.value.currentVersion?.brief

    // The model-facing history is rebuilt from the document's chat rather than persisted;
    // system notes are not sent to the model.
    private val history = _document.value.messages.mapNotNull { message ->
        when (message.role) {
            // Only user turns map to the user side, while director and editor turns both become
            // assistant turns.
            ChatRole.USER -> ChatMessagePayload.user(message.text)
            ChatRole.DIRECTOR, ChatRole.EDITOR -> ChatMessagePayload.assistant(message.text)
            ChatRole.SYSTEM -> null
        }
    }.toMutableList()

    // Read through the current document on every access, so an index saved by updateDocument is
    // visible immediately.
    private val indexes: Map<String, FootageIndex>
        get() = _document.value.indexes

    val workDirectory: String get() = store.workDirectory(project.id)
    // False for a project with no sources. An empty index recorded for an unreadable source still
    // counts as present.
    val hasIndexes: Boolean
        get() = project.sources.isNotEmpty() && project.sources.all { indexes[it.id] != null }

    /** Perceived but found nothing usable (neither shots nor speech). */
    val hasEmptyIndexes: Boolean
        get() = indexes.values.any { it.shots.isEmpty() && !it.hasSpeech }

    /** True when the current version has an earlier one to go back to. */
    val canRevert: Boolean
        get() {
            // Returns false when there is no current version, when the current version is the
            // first (index 0), or when its id is not in the list (index -1).
            val doc = _document.value
            val id = doc.currentVersionID ?: return false
            return doc.versions.indexOfFirst { it.id == id } > 0
        }

    // Built fresh from the account store on every read, so a changed binding or key takes effect
    // on the next model call.
    val manifest: CapabilityManifest
        get() = CapabilityManifest(accounts.accounts(), accounts.bindings())

    // MARK: - The pipeline

    suspend fun start() {
        // Runs only from Idle, so a second call while perceiving, or after Failed or Ready, does
        // nothing; retryPerception resets to Idle first.
        if (_state.value != State.Idle) return
        // Checked before any perception. For example, 21 sources give Failed with the message from
        // sourceLimitMessage(21).
        if (project.sources.size > maxSources) {
            _state.value = State.Failed(sourceLimitMessage(project.sources.size))
            return
        }
        // The position feeds the "source n of total" progress text.
        for ((position, source) in project.sources.withIndex()) {
            // Sources already indexed are skipped, so calling start again after a failure or
            // cancellation continues from the first source without an index.
            if (indexes[source.id] != null) continue
            val directory = sourceDirectory(source.id)
            try {
                // Speech is transcribed first and may be null; shot analysis follows for the same
                // directory.
                val transcript = transcribeIfAny(source, directory, position, project.sources.size)
                val analysed = shotPerception.analyze(source, directory) { progress ->
                    _state.value = State.Perceiving(
                        progressText(describe(progress), position, project.sources.size)
                    )
                    // done counts frames captured so far, so the newest frame has index done − 1:
                    // done = 3 previews shot-2.jpg.
                    if (progress is ShotProgress.CapturingFrames && progress.done > 0) {
                        _previewFrame.value = "$directory/shots/shot-${progress.done - 1}.jpg"
                    }
                }
                // With no cuts but a positive duration, the whole source becomes shot 0 from 0.0
                // to its duration. A zero or negative duration is treated as having no picture.
                val shots = analysed.shots.ifEmpty {
                    if (analysed.duration <= 0) throw NoPictureError(source.id)
                    // No cuts found: treat the source as one continuous shot.
                    listOf(Shot(0, 0.0, analysed.duration, "shots/shot-0.jpg"))
                }
                val index = FootageIndex(
                    source.id,
                    analysed.duration,
                    transcript,
                    shots,
                )
                // Each index is saved as soon as it exists, so a failure on a later source keeps
                // the earlier ones.
                updateDocument { it.copy(indexes = it.indexes + (source.id to index)) }
                shots.lastOrNull()?.let { _previewFrame.value = "$directory/${it.imagePath}" }
            } catch (cancel: CancellationException) {
                // Resets to Idle so start can run again, then rethrows so coroutine cancellation
                // still propagates.
                _state.value = State.Idle
                throw cancel
            } catch (error: NoPictureError) {
                // Record the empty result, so the source is not perceived again on the next start.
                updateDocument {
                    it.copy(indexes = it.indexes + (source.id to FootageIndex(source.id, 0.0, null, emptyList())))
                }
                // The source is not dropped from the project; only an empty index and a system
                // note are recorded.
                append(ChatRole.SYSTEM, "「${source.displayName}」读不到画面，已跳过。", null)
            } catch (error: Exception) {
                // Any other failure stops the whole loop. Sources indexed so far stay saved.
                _state.value = State.Failed(describe(error, source))
                return
            }
        }
        // all() is true on an empty map, so a project with no indexes at all also fails here, as
        // does one where every source has neither shots nor speech.
        if (indexes.values.all { it.shots.isEmpty() && !it.hasSpeech }) {
            _state.value = State.Failed("这些素材既没有画面也没有人声，没法剪。")
            return
        }
        // Resume where the document left off, so reopening a project does not repeat the diagnosis.
        val version = _document.value.currentVersion
        val document = _document.value
        // An existing version takes priority. With a plan it goes to Ready, without one to
        // BriefReady. Otherwise a missing diagnosis runs diagnose, a diagnosis without options
        // waits for a typed goal, and the rest show the options.
        when {
            version != null -> {
                pendingBrief = version.brief
                _state.value = version.plan?.let { State.Ready(it, version.aiNote) }
                    ?: State.BriefReady(version.brief, version.aiNote)
            }
            document.diagnosis == null -> diagnose()
            // The !! reads the diagnosis again after the branch above has ruled out null.
            document.diagnosis!!.options.isEmpty() -> _state.value = State.AwaitingGoal
            else -> _state.value = State.OptionsReady(document.diagnosis!!)
        }
    }

    /** Transcribe one source. null = no usable speech; a missing audio track is reported to the user. */
    private suspend fun transcribeIfAny(source: Source, directory: String, position: Int, total: Int): Transcript? {
        // Only the two PerceptionError cases below are absorbed; any other exception reaches
        // start's catch and fails the run.
        val transcript = try {
            perception.run(source, directory) { progress ->
                _state.value = State.Perceiving(progressText(describe(progress), position, total))
            }
        } catch (error: PerceptionError.NoSpeech) {
            // No speech is silent, while a missing audio track leaves a system note in the chat.
            return null
        } catch (error: PerceptionError.NoAudioTrack) {
            append(ChatRole.SYSTEM, "「${source.displayName}」没有音轨（只有画面没有声音），只当画面素材用。", null)
            return null
        }
        // A transcript with zero words counts as no speech.
        return transcript.takeIf { it.words.isNotEmpty() }
    }

    /** Re-run perception for sources that came back empty. */
    suspend fun retryPerception() {
        // Only indexes with neither shots nor speech are removed, so start perceives just those
        // sources again and skips the rest.
        val empties = indexes.filterValues { it.shots.isEmpty() && !it.hasSpeech }.keys
        if (empties.isNotEmpty()) updateDocument { it.copy(indexes = it.indexes - empties) }
        // Forcing Idle lets start's guard pass even from Failed or Ready.
        _state.value = State.Idle
        start()
    }

    /** Stage 1: diagnose the footage and offer options. */
    private suspend fun diagnose() {
        // Clearing the live text here and after the call keeps the previous call's stream from
        // showing during this one.
        _state.value = State.Diagnosing
        _liveText.value = ""
        try {
            val bound = textModel(Role.DIRECTOR)
            // Contact sheets are rendered only for vision models. For a blind model the list is
            // empty and facts() is told that no sheets exist.
            val sheets = if (bound.model.vision) contactSheets() else emptyList()
            val diagnosis = directorFor(bound.model, bound.apiKey).diagnose(
                catalogText(),
                facts(sheetsAvailable = sheets.isNotEmpty()),
                sheets,
            )
            // The diagnosis is persisted so that a later start resumes at the options instead of
            // diagnosing again.
            updateDocument { it.copy(diagnosis = diagnosis) }
            append(ChatRole.DIRECTOR, diagnosis.summary, null)
            history.add(ChatMessagePayload.assistant(diagnosis.summary))
            // A diagnosis without options falls back to a free-text goal.
            _state.value = if (diagnosis.options.isEmpty()) State.AwaitingGoal else State.OptionsReady(diagnosis)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            // Free-text fallback: never block the user on a diagnosis failure.
            showNotice("编导没看成素材（${describe(error)}），你直接说想怎么剪也行。", isError = true)
            _state.value = State.AwaitingGoal
        }
        // Runs on success and on non-cancellation failure; cancellation rethrows before reaching
        // it.
        _liveText.value = ""
    }

    /** Stage 2: the chosen option becomes the user message of the ordinary director conversation. */
    suspend fun chooseOption(option: CutOption) {
        // Choosing an option clears any typed goal; submitGoal does the reverse.
        updateDocument { it.copy(chosenOption = option, goal = null) }
        // The chat shows the option's title, while the history and the director receive
        // option.goalText, so the two texts differ.
        append(ChatRole.USER, "就按「${option.title}」剪", null)
        history.add(ChatMessagePayload.user(option.goalText))
        askDirector(option.goalText)
    }

    suspend fun submitGoal(goal: String) {
        // Clears any chosen option so that only the typed goal is on record.
        updateDocument { it.copy(chosenOption = null, goal = goal) }
        append(ChatRole.USER, goal, null)
        history.add(ChatMessagePayload.user(goal))
        askDirector(goal)
    }

    /** Answer the director's question; the answer goes to the director like a goal. */
    suspend fun answerQuestion(answer: String) {
        // Leaves the recorded option or goal untouched; the answer only extends the conversation.
        append(ChatRole.USER, answer, null)
        history.add(ChatMessagePayload.user(answer))
        askDirector(answer)
    }

    /** Stage 3: ask the director for a brief, or for the question it needs answered first. */
    private suspend fun askDirector(goal: String) {
        // Thinking shows until the director returns a brief or a question, or the call fails.
        _state.value = State.Thinking
        _liveText.value = ""
        try {
            val bound = textModel(Role.DIRECTOR)
            val sheets = if (bound.model.vision) contactSheets() else emptyList()
            // Lets the director fetch full frames of chosen shots mid-call. It is passed only to
            // vision models.
            val provider: suspend (List<ShotRequest>) -> List<ChatImage> = { requests -> shotImages(requests) }
            val outcome = directorFor(bound.model, bound.apiKey).proposeBrief(
                goal,
                catalogText(),
                facts(sheetsAvailable = sheets.isNotEmpty()),
                sheets,
                history.dropLast(1),
                sourceAliases(),
                if (bound.model.vision) provider else null, // no photos into a blind model
            )
            // Only a brief updates pendingBrief. A question leaves the earlier brief in place and
            // waits for answerQuestion.
            when (outcome) {
                is FootageDirectorOutcome.BriefReady -> {
                    pendingBrief = outcome.brief
                    append(ChatRole.DIRECTOR, outcome.note, null)
                    history.add(ChatMessagePayload.assistant(outcome.note))
                    _state.value = State.BriefReady(outcome.brief, outcome.note)
                }
                is FootageDirectorOutcome.Question -> {
                    append(ChatRole.DIRECTOR, outcome.text, null)
                    history.add(ChatMessagePayload.assistant(outcome.text))
                    _state.value = State.Question(outcome.text)
                }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: SerializationException) {
            // A parse failure of the director's reply gets its own message; every other error uses
            // describe(error).
            _state.value = State.Failed("编导给的方案格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）")
        } catch (error: Exception) {
            _state.value = State.Failed(describe(error))
        }
        _liveText.value = ""
    }

    /** Approve the current brief → the editor produces a plan. */
    suspend fun approveBrief() {
        // No-op until the director has produced a brief. With no instruction and no initial plan,
        // produce asks for a fresh plan.
        val brief = pendingBrief ?: return
        produce(brief, instruction = null, initialPlan = null, userText = "就这么剪")
    }

    /** A refinement instruction: settings-only → applied deterministically (no editor call). */
    suspend fun revise(instruction: String) {
        // Works only from Ready with a current version; otherwise it returns before recording the
        // instruction in chat or history.
        val ready = _state.value as? State.Ready ?: return
        val version = _document.value.currentVersion ?: return
        append(ChatRole.USER, instruction, null)
        history.add(ChatMessagePayload.user(instruction))
        // A requested duration also raises the brief's target, so the editor is not held to the old length.
        val intent = RevisionIntent.parse(instruction)
        val requestedSeconds = intent.targetSeconds
        // For example, an intent with targetSeconds = 45 yields a copy of the brief with
        // targetDurationSeconds 45; without a target the current brief is reused.
        val brief = requestedSeconds?.let { version.brief.copy(targetDurationSeconds = it) } ?: version.brief
        // Settings-only changes are applied locally to the playing plan, without an editor call or
        // review.
        if (intent.isSettingsOnly) {
            val updated = apply(intent, ready.plan)
            // An unchanged plan, such as a caption style outside captionStyles, commits nothing
            // and only raises a non-error notice.
            if (updated == ready.plan) {
                // Nothing changed: say so instead of committing an identical version.
                showNotice("这条要求剪辑层做不到，计划没变。", isError = false)
                return
            }
            val note = "已按你的要求改了设置，画面没有重剪。"
            // The new version keeps the possibly retargeted brief, the instruction as its user
            // text, a fixed note and no warnings.
            commit(FootageVersion(newID(), now(), instruction, note, brief, updated, emptyList()), note)
            return
        }
        // The editor gets only the content part of the instruction, or the whole instruction when
        // that part is empty. The intent is passed so that settings asked in the same message are
        // applied afterwards.
        produce(brief, instruction = intent.contentText.ifEmpty { instruction },
                initialPlan = ready.plan, userText = instruction, intent = intent)
    }

    // Suspends because a music mood change calls resolveMusic, which may generate a track.
    private suspend fun apply(intent: RevisionIntent, plan: FootagePlan): FootagePlan {
        var result = plan
        // A caption style outside captionStyles is ignored without notice.
        intent.captionStyle?.takeIf { it in captionStyles }?.let { result = result.copy(captionStyleID = it) }
        when (val change = intent.title) {
            // Removing the title stores an empty string, which describe and describeSettingChange
            // treat as no title card.
            RevisionIntent.TitleChange.Remove -> result = result.copy(title = "")
            is RevisionIntent.TitleChange.Set -> result = result.copy(title = change.text)
            null -> { /* no change */ }
        }
        when (val change = intent.music) {
            // Removing music sets a fixed mood text and clears the spec; a new mood resolves a new
            // spec from that text.
            RevisionIntent.MusicChange.Remove -> result = result.copy(musicMood = "不配乐", music = null)
            is RevisionIntent.MusicChange.Mood -> result = result.copy(musicMood = change.text, music = resolveMusic(change.text))
            null -> { /* no change */ }
        }
        intent.targetSeconds?.let { result = result.copy(targetDurationSeconds = it) }
        return result
    }

    /** Step back exactly one version. */
    fun revert() {
        // Moves only the current-version pointer. Versions are never deleted, and "previous" means
        // the entry before the current one in list order.
        val current = _document.value.currentVersionID ?: return
        val index = _document.value.versions.indexOfFirst { it.id == current }
        // Nothing happens on the first version or when the current id is not found.
        if (index <= 0) return
        val previous = _document.value.versions[index - 1]
        updateDocument { it.copy(currentVersionID = previous.id) }
        showNotice("已回到上一版", isError = false)
        // A previous version without a plan leaves the state as it was.
        previous.plan?.let { _state.value = State.Ready(it, previous.aiNote) }
    }

    /**
     * `intent` is the full parsed revision when it also asked for settings
     * (title/caption/music); those are applied on top of the editor's plan.
     */
    private suspend fun produce(brief: FootageBrief, instruction: String?, initialPlan: FootagePlan?, userText: String, intent: RevisionIntent? = null) {
        // Clears the notice, the step log and the live text so the panel shows only this run.
        _notice.value = null
        _noticeIsError.value = false
        _steps.value = emptyList()
        _liveText.value = ""
        // Remembered so that a failed revision can return to Ready with the plan that was playing.
        val previousState = _state.value
        _state.value = State.Planning
        try {
            val bound = textModel(Role.EDITOR)
            val editor = editorFor(bound.model, bound.apiKey)
            val aliases = sourceAliases()
            _steps.update { it + if (instruction == null) "剪辑师照方案剪片" else "剪辑师按你的要求修改" }
            // A fresh plan is proposed when there is no instruction or no plan to revise;
            // otherwise the editor revises initialPlan.
            val output = if (instruction == null || initialPlan == null) {
                editor.proposePlan(
                    brief,
                    catalogText(),
                    indexes,
                    aliases,
                    captionStyles,
                    {
                        // Each time the editor invokes this callback, the rolling text is cleared
                        // and a rework step is logged.
                        _liveText.value = ""
                        _steps.update { it + "时长离目标太远，剪辑师返工一次" }
                    },
                )
            } else {
                editor.revisePlan(
                    instruction,
                    initialPlan,
                    brief,
                    catalogText(),
                    indexes,
                    aliases,
                    captionStyles,
                    history.dropLast(1),
                    {
                        _liveText.value = ""
                        _steps.update { it + "时长离目标太远，剪辑师返工一次" }
                    },
                )
            }
            var plan = output.plan
            _liveText.value = ""
            // On a revision the editor's caption style, mood, title and music are overwritten by
            // those of the playing plan, so only settings from the intent can change them.
            if (initialPlan != null) {
                plan = plan.copy(
                    captionStyleID = initialPlan.captionStyleID,
                    musicMood = initialPlan.musicMood,
                    title = initialPlan.title,
                    music = initialPlan.music,
                )
                if (intent != null) plan = apply(intent, plan) // settings asked in the same breath land too
            } else {
                // A fresh plan gets its music resolved from the plan's own mood.
                plan = plan.copy(music = resolveMusic(plan.musicMood))
            }
            _steps.update { it + "剪辑师复验成片" }
            // The reviewer sees a text rendering of the plan, the editor's warnings, per-source
            // usage and recent user requests.
            var summary = describe(plan, indexes, aliases)
            if (output.warnings.isNotEmpty()) {
                summary += "\nApp 修正记录：\n" + output.warnings.joinToString("\n") { "- $it" }
            }
            // Source usage and the user's recent requests give the reviewer context.
            summary += usageContext(plan)
            // The brief given to the reviewer carries the plan's actual caption, title and mood
            // rather than the brief's originals.
            val reviewBrief = brief.copy(
                captionStyle = plan.captionStyleID,
                title = plan.title,
                musicMood = plan.musicMood,
            )
            // Any reviewer failure other than cancellation falls back to the editor's own note.
            val userNote = try {
                editor.review(
                    summary,
                    reviewBrief,
                    aliases,
                    facts(sheetsAvailable = false),
                    instruction,
                    appliedSettings(intent, plan, initialPlan),
                    intent?.isSettingsOnly ?: false,
                ).userText
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                // Keep the author's words; never let the reviewer take down a good plan.
                output.note
            }
            // Warnings are appended to whichever note was chosen, joined on one line.
            val note = userNote + (if (output.warnings.isEmpty()) "" else "\n修正记录：" + output.warnings.joinToString("；"))
            _liveText.value = ""
            // The revision came back unchanged: keep what was playing and say so.
            val current = _document.value.currentVersion
            // An unchanged revision is reported but not committed. The editor's note still goes to
            // chat and history without a version id, and the state returns to Ready with the
            // current version's note.
            if (initialPlan != null && plan == initialPlan && current != null) {
                showNotice("这条要求剪辑层做不到，计划没变。", isError = false)
                append(ChatRole.EDITOR, note, null)
                history.add(ChatMessagePayload.assistant(note)) // keep the dialogue coherent
                _state.value = State.Ready(plan, current.aiNote)
                _liveText.value = ""
                return
            }
            // The version records userText, which is the instruction for revisions or the fixed
            // approval text for a first plan.
            commit(FootageVersion(newID(), now(), userText, note, brief, plan, output.warnings), note)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            val current = _document.value.currentVersion
            // A failed re-edit must not dead-end the project: put the user back on the version
            // that was playing. Only a first proposal has nowhere to go back to.
            if (previousState is State.Ready && initialPlan != null && current != null) {
                showNotice("这次没改成：${describe(error)}", isError = true)
                _state.value = State.Ready(initialPlan, current.aiNote)
            } else if (error is SerializationException) {
                // A malformed plan comes from the model, not from the footage.
                _state.value = State.Failed("剪辑师给的计划格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）")
            } else {
                // Every other failure, including a missing model binding or key from textModel,
                // becomes Failed with describe(error).
                _state.value = State.Failed(describe(error))
            }
        }
        _liveText.value = ""
    }

    // Appends the version, makes it current, and tags the chat note with its id so messages can be
    // matched to versions.
    private fun commit(version: FootageVersion, note: String) {
        updateDocument {
            it.copy(versions = it.versions + version, currentVersionID = version.id)
        }
        append(ChatRole.EDITOR, note, version.id)
        history.add(ChatMessagePayload.assistant(note))
        // A version without a plan is saved but does not change the state.
        version.plan?.let { _state.value = State.Ready(it, note) }
    }

    /** What the revision changed beyond the content edit, stated from the plan that shipped — for the reviewer. */
    private fun appliedSettings(intent: RevisionIntent?, plan: FootagePlan, initialPlan: FootagePlan?): String {
        // Returns text only for a revision whose intent asked for caption, title or music and
        // whose shipped plan differs from initialPlan.
        intent ?: return ""
        initialPlan ?: return ""
        if (intent.captionStyle == null && intent.title == null && intent.music == null) return ""
        if (plan == initialPlan) return "" // the asked settings changed nothing
        // For example, if the intent asked for the mood "calm" but the plan's trimmed mood
        // differs, nothing is described rather than something that did not ship.
        val wanted = (intent.music as? RevisionIntent.MusicChange.Mood)?.text?.trim()
        // Describe only what actually shipped.
        if (wanted != null && plan.musicMood.trim() != wanted) return ""
        return describeSettingChange(intent, plan)
    }

    /**
     * Generated music when AI music is on and a music service is bound with a key; otherwise,
     * and on any generation failure, the built-in library track for the mood.
     */
    private suspend fun resolveMusic(mood: String): MusicSpec? {
        // The mood that MusicLibrary treats as none gives no music at all.
        if (MusicLibrary.isNone(mood)) return null
        if (aiMusic()) {
            val binding = manifest.services[Capability.MUSIC]
            // Generation needs a music binding, an account with a non-blank key, and a non-null
            // client from the factory; missing any of these goes straight to the library, without
            // a notice.
            val key = binding?.accountID?.let(accounts::apiKey)?.takeIf { it.isNotBlank() }
            val client = binding?.let { key?.let { k -> musicClient(it, k) } }
            if (client != null) {
                // The step shows at most the first 30 characters of the mood.
                _steps.update { it + "生成配乐：${mood.take(30)}" }
                val generated = try {
                    client.generateInstrumental("$mood，无人声背景音乐，适合旅行短片")
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (error: Exception) {
                    // A generation failure becomes null and falls through to the library, with a
                    // non-error notice.
                    null
                }
                if (generated != null) {
                    // The file lives under the work directory with a fresh id, and the spec stores
                    // only the relative name, which musicSource reads back as a work file.
                    val name = "music/music-${newID()}.mp3"
                    blobs.write("$workDirectory/$name", generated.mp3)
                    return MusicSpec(mood, 0.6, 1.0, name)
                }
                showNotice("配乐没生成成功，用了内置曲库。", isError = false)
            }
        }
        // The "library:" prefix is what musicSource strips to find the mood again.
        return MusicSpec(mood, 0.6, 1.0, "library:${MusicLibrary.mood(mood).id}")
    }

    /** Per-source segment counts and the user's last requests, appended to the reviewer's summary. */
    private fun usageContext(plan: FootagePlan): String {
        // Per-source counts are listed only for projects with more than one source; sources with
        // zero segments still get a line.
        val aliases = sourceAliases()
        var text = ""
        if (project.sources.size > 1) {
            text += "\n素材使用：\n" + project.sources.joinToString("\n") { source ->
                val alias = aliases.realToAlias[source.id] ?: source.id
                val count = plan.segments.count { it.sourceID == source.id }
                "- 源 $alias「${source.displayName}」：$count 段"
            }
        }
        // Takes the last three user messages from the document chat, which for a revision include
        // the instruction just recorded.
        val asks = _document.value.messages.filter { it.role == ChatRole.USER }.takeLast(3)
        if (asks.isNotEmpty()) {
            text += "\n用户说过的话（最近 3 句）：\n" + asks.joinToString("\n") { "- ${it.text}" }
        }
        return text
    }

    // MARK: - Plumbing

    private data class BoundModel(val model: CapabilityManifest.TextModel, val apiKey: String)

    // An empty model name counts as unbound. Both errors thrown here reach the callers' catch
    // blocks and become Failed states.
    private fun textModel(role: Role): BoundModel {
        // The manifest is rebuilt from the account store on every call.
        val model = (if (role == Role.DIRECTOR) manifest.director else manifest.editor)
            ?.takeIf { it.config.model.isNotEmpty() }
            ?: throw SessionError.RoleUnbound(role)
        val key = accounts.apiKey(model.accountID)
        if (key.isNullOrBlank()) throw SessionError.KeyMissing(role)
        return BoundModel(model, key)
    }

    // Layers the transport from the inside out: the factory transport, which streams into
    // appendLive and reports usage to record; rate-limit retry; tool-choice relaxation unless the
    // model forces tool choice; an optional max-token cap; and, outermost, the quota guard.
    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        val traced = transports.make(model.config, apiKey, ::appendLive, ::record)
        val base = RateLimitRetryTransport(traced, trace, now, ::noteRateLimitWait)
        // Relaxation is per model, not per client.
        val relaxed = if (model.forcedToolChoice) base else RelaxedToolChoiceTransport(base)
        val capped = model.maxTokens?.let { MaxTokensTransport(relaxed, it) } ?: relaxed
        // With no trial quota configured, or a non-trial account, no quota guard is added.
        val quota = trialQuota ?: return capped
        if (!isTrial(model.accountID)) return capped // only trial accounts are metered
        return QuotaGuardTransport(capped, quota)
    }

    /** Whether a model is billed against the free trial. */
    private fun isTrial(accountID: String): Boolean =
        accounts.accounts().firstOrNull { it.id == accountID }?.isTrial ?: false

    // Shows whole seconds, so a wait of 2.7 s reads as 2, followed by the attempt number.
    private fun noteRateLimitWait(attempt: Int, wait: Duration) {
        _steps.update { it + "模型那边限流了，等 ${wait.inWholeSeconds} 秒再试（第 $attempt 次）" }
    }

    // Each call builds a new director with a fresh transport chain and freshly loaded prompts.
    private fun directorFor(model: CapabilityManifest.TextModel, apiKey: String) =
        FootageDirector(makeTransport(model, apiKey), FootagePrompts.load(), model.config.model)

    private fun editorFor(model: CapabilityManifest.TextModel, apiKey: String) =
        FootageEditor(makeTransport(model, apiKey), FootagePrompts.load(), model.config.model)

    // For example, 1,990 characters plus a 20-character delta make 2,010, which is over 2,000, so
    // only the last 1,200 are kept.
    internal fun appendLive(delta: String) {
        // Only the tail is kept, so the live text cannot grow without bound.
        _liveText.update { (it + delta).let { full -> if (full.length > 2000) full.takeLast(1200) else full } }
    }

    /** The alias table for this project, built fresh from the project's sources in order. */
    private fun sourceAliases(): SourceAliases =
        SourceAliases(project.sources.map { it.id })

    // Each usage report from the transport is stored under the "footage" tag and saved at once.
    internal fun record(usage: Usage) {
        updateDocument {
            it.copy(usage = it.usage + UsageRecord(
                now(),
                "footage",
                usage.promptTokens,
                usage.completionTokens,
            ))
        }
    }

    // Keeps the project's source order, which catalogText and facts share with the alias table.
    private fun sourceInfos(): List<FootageCatalog.SourceInfo> =
        project.sources.map { FootageCatalog.SourceInfo(it.id, it.displayName) }

    // Uses the same alias table that the model's replies are read back through.
    private fun catalogText(): String =
        FootageCatalog.promptText(indexes, sourceInfos(), sourceAliases())

    /** Facts fed to both advisers. */
    private fun facts(sheetsAvailable: Boolean): List<String> {
        // The base facts come from the catalog; at most one extra sentence is added below.
        val base = FootageCatalog.facts(indexes, sourceInfos(), sourceAliases())
        // Stated only when it applies: there are shots, but none carries labels, so the
        // missing labels mean "not recognised", never "nothing there".
        val hasShots = indexes.values.any { it.shots.isNotEmpty() }
        val hasLabels = indexes.values.any { it.shots.any { shot -> shot.labels.isNotEmpty() } }
        if (hasShots && !hasLabels) {
            // The second half depends on sheetsAvailable. The reviewer call always passes false,
            // so it gets the no-sheet wording.
            return base + "这一端没有镜头标签（本机不做画面内容识别），目录里的镜头行只有时长；" +
                if (sheetsAvailable) "画面内容以联系表为准。"
                else "这一轮也没有联系表，画面内容无从判断，别当成画面里什么都没有。"
        }
        return base
    }

    // Slashes in a source id become underscores, so id "a/b" maps to "<workDirectory>/a_b" and
    // stays one directory level deep.
    private fun sourceDirectory(sourceID: String): String =
        "$workDirectory/${sourceID.replace("/", "_")}"

    // Sources without an index or an alias contribute no entries.
    private suspend fun contactSheets(): List<ChatImage> {
        // Entries are keyed by alias, not by source id.
        val aliases = sourceAliases()
        val entries = project.sources.flatMap { source ->
            val index = indexes[source.id] ?: return@flatMap emptyList<ContactSheetEntry>()
            val alias = aliases.realToAlias[source.id] ?: return@flatMap emptyList()
            val directory = sourceDirectory(source.id)
            index.shots.map { shot ->
                ContactSheetEntry(alias, shot, "$directory/${shot.imagePath}")
            }
        }
        // Rendering and layout are left to ContactSheet using sheetBuilder.
        return ContactSheet.render(entries, sheetBuilder)
    }

    /** Full frames of the shots the director asked to see. */
    private fun shotImages(requests: List<ShotRequest>): List<ChatImage> {
        // Requests are looked up by source id. A request for an unknown source, an out-of-range
        // shot, a source without an alias, or an unreadable file is dropped without error.
        val aliases = sourceAliases()
        return requests.mapNotNull { request ->
            val index = indexes[request.sourceID] ?: return@mapNotNull null
            val shot = index.shots.getOrNull(request.shot) ?: return@mapNotNull null
            val alias = aliases.realToAlias[request.sourceID] ?: return@mapNotNull null
            val bytes = blobs.read("${sourceDirectory(request.sourceID)}/${shot.imagePath}") ?: return@mapNotNull null
            // The label names the source by alias and the shot by its number, so the model can
            // match the image to its request.
            ChatImage(bytes, "[源 $alias ⟦${request.shot}⟧]")
        }
    }

    // The text and the error flag are always written together so the UI never pairs one notice
    // with the other's flag.
    private fun showNotice(text: String, isError: Boolean) {
        _notice.value = text; _noticeIsError.value = isError
    }

    // Each message gets a fresh id and timestamp; versionID is null except for notes that commit a
    // version.
    private fun append(role: ChatRole, text: String, versionID: String?) {
        updateDocument {
            it.copy(messages = it.messages + ChatMessage(newID(), role, text, versionID, now()))
        }
    }

    // Applies the transform atomically to the flow, then saves the whole document, so every
    // message, usage record and version is written immediately.
    private fun updateDocument(transform: (FootageDocument) -> FootageDocument) {
        _document.update(transform)
        documents.save(_document.value)
    }

    companion object {
        /**
         * Checked only in start, before any perception.
         */
        const val maxSources = 20

        /** The caption styles the pipeline can render; the editor is given this set. */
        val captionStyles: Set<String> = setOf("clean", "bar", "bold", "none")

        /**
         * Used both by start's Failed state and available to callers that check the limit ahead of
         * time.
         */
        fun sourceLimitMessage(count: Int): String = "一个 vlog 项目最多 $maxSources 条素材，这个项目有 $count 条。"

        /**
         * Where a plan's music comes from: a library mood or a file in the work directory.
         * An unknown library mood gives null.
         */
        fun musicSource(spec: MusicSpec?): MusicSource? {
            // A null spec or a spec without a file name gives null.
            val fileName = spec?.fileName ?: return null
            val prefix = "library:"
            return if (fileName.startsWith(prefix)) {
                // For example, "library:x" looks up the mood named "x"; an unknown name gives
                // null.
                MusicLibrary.Mood.named(fileName.removePrefix(prefix))?.let(MusicSource::Library)
            } else {
                // Any other name is a path relative to the work directory, as written by
                // resolveMusic.
                MusicSource.WorkFile(fileName)
            }
        }

        /** What a parsed setting intent concretely did to the plan, in plain language. */
        fun describeSettingChange(intent: RevisionIntent, plan: FootagePlan): String {
            // Changes are described from the plan's actual values, in the order caption, title,
            // music, and joined into one sentence.
            val changes = mutableListOf<String>()
            intent.captionStyle?.let { changes += "把字幕换成${EditingSession.captionName(plan.captionStyleID)}" }
            when (val change = intent.title) {
                RevisionIntent.TitleChange.Remove -> changes += "去掉标题卡"
                is RevisionIntent.TitleChange.Set -> changes += if (plan.title.isEmpty()) "去掉标题卡" else "把标题改成「${plan.title}」"
                null -> { /* no change */ }
            }
            when (val change = intent.music) {
                RevisionIntent.MusicChange.Remove -> changes += "去掉配乐"
                is RevisionIntent.MusicChange.Mood -> changes += "把配乐换成「${plan.musicMood}」"
                null -> { /* no change */ }
            }
            // With no changes the sentence says the settings did not change; the closing clause
            // about footage not being re-cut is always appended.
            return (if (changes.isEmpty()) "设置没变" else "已" + changes.joinToString("、")) + "，画面没有重剪。"
        }

        // A text summary of the plan, resolved against the perception indexes.
        fun describe(plan: FootagePlan, indexes: Map<String, FootageIndex>, aliases: SourceAliases): String {
            // Only the placed ranges are used; the second result of resolve is ignored.
            val (placed, _) = FootageResolver.resolve(plan, indexes)
            val lines = mutableListOf<String>()

            for (range in placed) {
                // Ranges pointing at a segment index outside the plan are skipped.
                val segment = plan.segments.getOrNull(range.segmentIndex) ?: continue
                val tag = aliases.realToAlias[range.sourceID] ?: range.sourceID
                // Rounds half away from zero, so 2.5 s shows as 3 and 2.4 s as 2.
                val seconds = range.duration.roundHalfAwayFromZero().toInt()
                when (range.kind) {
                    PlacedRange.Kind.SHOT -> {
                        val shots = segment.kind as? SegmentKind.Shots ?: continue
                        // Reversed bounds are printed in ascending order: start 7 and end 3 give
                        // ⟦3–7⟧.
                        val first = minOf(shots.start, shots.end)
                        val end = maxOf(shots.start, shots.end)
                        val overlay = range.overlayText?.let { " 画面字「$it」" } ?: ""
                        lines += "[${segment.purpose}] 源 $tag ⟦$first–$end⟧（${seconds} 秒）$overlay"
                    }
                    PlacedRange.Kind.SPEECH -> {
                        val clip = range.clip ?: continue
                        val transcript = indexes[range.sourceID]?.transcript ?: continue
                        // subList's end is exclusive, so the +1 includes endWordIndex: indices 4
                        // to 6 give words 4, 5 and 6.
                        val words = transcript.words.subList(clip.startWordIndex, clip.endWordIndex + 1)
                        val text = TranscriptFormatter.sentenceText(words, transcript.locale)
                        // The spoken text is cut to its first 40 characters.
                        lines += "[${segment.purpose}] 源 $tag 旁白「${text.take(40)}」（${seconds} 秒）"
                    }
                }
            }

            // An empty mood or title prints as the "none" placeholder.
            lines += "字幕：${plan.captionStyleID}；配乐：${plan.musicMood.ifEmpty { "无" }}；标题卡：${plan.title.ifEmpty { "无" }}"
            // The rounded placed total is shown next to the target so the reviewer can judge the
            // length.
            lines += "总时长：约 ${FootageResolver.total(placed).roundHalfAwayFromZero().toInt()} 秒" +
                "（目标 ${plan.targetDurationSeconds} 秒）"
            return lines.joinToString("\n")
        }
    }
}
