package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.CreationDirector
import dordarex.brain.CreationDirectorOutcome
import dordarex.brain.CreationPrompts
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RateLimitRetryTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.RevisionIntent
import dordarex.brain.Usage
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.CreationDocument
import dordarex.protocol.CreationVersion
import dordarex.protocol.MotionNormalizer
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.Project
import dordarex.protocol.SceneAsset
import dordarex.protocol.Storyboard
import dordarex.protocol.StoryboardNormalizer
import dordarex.protocol.UsageRecord
import dordarex.protocol.VisualTier

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/**
 * One Creation conversation's controller: drives the Director, produces assets via [SceneProducer],
 * and projects the working [CreationDocument] into UI state.
 *
 * The session exposes [project], [document] and the presentation flows below. Every document
 * change is saved from here through [documents].
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class CreationSession(
    val project: Project,
    private val store: ProjectStore,
    private val documents: CreationDocumentStore,
    private val blobs: BlobStore,
    private val renderer: SceneRenderer,
    private val download: AssetDownloader,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val videoClient: (CapabilityManifest.ServiceBinding, String) -> VideoClient,
    private val imageClient: (CapabilityManifest.ServiceBinding, String) -> ImageClient,
    private val speechClient: (CapabilityManifest.ServiceBinding, String) -> SpeechClient,
    private val motionCatalog: String = "",
    private val forcedTier: VisualTier? = null,
    private val trialQuota: TrialQuota? = null,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    private val trace: ((String) -> Unit)? = null,
) {
    /** The conversation's phases as the UI sees them. */
    sealed class State {
        /** Ready for the first turn; [start] only proceeds from here. */
        data object Idle : State()
        /** The Director is writing the storyboard. */
        data object Thinking : State()

        /** A draft storyboard awaits the user's approve / revise / redo. */
        data class StoryboardReady(val version: CreationVersion) : State()

        /** The Director asked one clarifying question; the user's answer resumes the turn. */
        data class Question(val text: String) : State()

        /** A production job runs; per-scene progress goes to [sceneStatus]. */
        data object Producing : State()

        /** The current version's clips are complete. A fresh session resumes here. */
        data class Ready(val version: CreationVersion) : State()

        /** A turn failed; [message] explains why. */
        data class Failed(val message: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    // This loads once at construction. With no saved document, the session starts from an empty
    // one for this project id. Later changes never reload from the store.
    private val _document = MutableStateFlow(documents.load(project.id) ?: CreationDocument(project.id))
    val document: StateFlow<CreationDocument> = _document.asStateFlow()

    /** One-shot conversation notes (e.g. a rejected revision); cleared when production starts. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** The current turn's "still working" steps — the panel lists them while the agent thinks. */
    private val _steps = MutableStateFlow<List<String>>(emptyList())
    val steps: StateFlow<List<String>> = _steps.asStateFlow()

    /** Live text from the agent in the current turn (truncated tail); empty between turns. */
    private val _liveText = MutableStateFlow("")
    val liveText: StateFlow<String> = _liveText.asStateFlow()

    /** Per-scene progress hint during production ("等待中" until a scene starts). */
    private val _sceneStatus = MutableStateFlow<List<String>>(emptyList())
    val sceneStatus: StateFlow<List<String>> = _sceneStatus.asStateFlow()

    /** The chat history sent to the Director, seeded from the persisted messages. */
    private val history: MutableList<ChatMessagePayload> = _document.value.messages.mapNotNull { m ->
        when (m.role) {
            ChatRole.USER -> ChatMessagePayload.user(m.text)
            ChatRole.DIRECTOR, ChatRole.EDITOR -> ChatMessagePayload.assistant(m.text)
            // System messages stay in the document but are never sent to the Director. Editor
            // notes go as assistant turns.
            ChatRole.SYSTEM -> null
        }
    }.toMutableList()

    // Guards against overlapping production runs; reset when a run ends, however it ends.
    private var producing = false

    val idea: String get() = project.creationIdea ?: ""
    val workDirectory: String get() = store.workDirectory(project.id)

    /** Whether revert has somewhere to go (a committed version precedes the current one). */
    val canRevert: Boolean
        get() {
            val doc = _document.value
            val currentID = doc.currentVersionID ?: return false
            val position = doc.versions.indexOfFirst { it.id == currentID }
            // Both -1 (the current id is not in the list) and 0 (the first version) mean there is
            // nothing to revert to.
            return position > 0
        }

    /** The current accounts and their service bindings. */
    val manifest: CapabilityManifest
        get() = CapabilityManifest(
            accounts.accounts(),
            accounts.bindings(),
        )

    /** A capability's binding with its key — a binding without a key doesn't count. */
    private fun bound(capability: Capability): Pair<CapabilityManifest.ServiceBinding, String>? {
        val binding = manifest.services[capability] ?: return null
        val key = accounts.apiKey(binding.accountID)
        // An empty or blank key makes the capability count as unbound everywhere, including for
        // tier choice and client creation.
        if (key.isNullOrBlank()) return null
        return binding to key
    }

    /** The richest visual tier the bindings allow, capped by [forcedTier]. */
    val preferredTier: VisualTier
        get() {
            // The order is video, then image, then typography, whichever is bound first. A bound
            // video capability wins even if image is also bound.
            val base = when {
                bound(Capability.VIDEO) != null -> VisualTier.VIDEO
                bound(Capability.IMAGE) != null -> VisualTier.IMAGE
                else -> VisualTier.TYPOGRAPHY
            }
            return SceneProducer.effective(base, forcedTier)
        }

    val hasVoice: Boolean get() = bound(Capability.TTS) != null

    /** The Director's binding. A missing or model-less binding throws RoleUnbound; a blank key throws KeyMissing. */
    private fun textModel(): Pair<CapabilityManifest.TextModel, String> {
        val model = manifest.director
        // A configured Director with an empty model name is treated the same as no Director.
        if (model == null || model.config.model.isEmpty()) {
            throw SessionError.RoleUnbound(Role.DIRECTOR)
        }
        val key = accounts.apiKey(model.accountID)
        if (key.isNullOrBlank()) {
            throw SessionError.KeyMissing(Role.DIRECTOR)
        }
        return model to key
    }

    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        // The wrappers nest in this order: raw, rate-limit retry, relaxed tool choice, max tokens,
        // quota guard. The quota guard sits outside the retry layer, so a backoff retry inside
        // RateLimitRetryTransport does not pass through the guard again.
        val raw = transports.make(model.config, apiKey, ::appendLive, ::record)
        // Rate-limit waits surface as one step line per backoff.
        val limited = RateLimitRetryTransport(raw, trace, now, ::noteRateLimitWait)
        val relaxed: LLMTransport = if (model.forcedToolChoice) limited
            else RelaxedToolChoiceTransport(limited)
        val capped: LLMTransport = model.maxTokens?.let { cap ->
            MaxTokensTransport(relaxed, cap)
        } ?: relaxed
        // Trial accounts go through the quota guard.
        return if (trialQuota != null && isTrial(model.accountID)) {
            QuotaGuardTransport(capped, trialQuota)
        } else capped
    }

    // An account id that matches no account counts as not trial, so it skips the quota guard.
    private fun isTrial(accountID: String): Boolean =
        accounts.accounts().firstOrNull { it.id == accountID }?.isTrial == true

    private fun noteRateLimitWait(attempt: Int, wait: Duration) {
        // One line is added per backoff, so repeated waits stack up in the step list.
        _steps.update { it + "模型那边限流了，等 ${wait.inWholeSeconds} 秒再试（第 $attempt 次）" }
    }

    private fun director(tier: VisualTier): CreationDirector {
        val (model, key) = textModel()
        return CreationDirector(
            transport = makeTransport(model, key),
            prompts = CreationPrompts.load(),
            model = model.config.model,
            tier = tier,
            motionCatalog = motionCatalog,
        )
    }

    private fun appendLive(delta: String) {
        // This keeps a hysteresis gap. Once past 2000 characters, only the last 1200 are kept, so
        // later deltas append for a while before the next trim. For example, 1990 + 20 = 2010
        // characters becomes the last 1200.
        _liveText.update { text ->
            val next = text + delta
            // Keep only the tail once the live text grows long.
            if (next.length > 2000) next.takeLast(1200) else next
        }
    }

    private fun record(usage: Usage) {
        updateDocument { doc ->
            doc.copy(
                usage = doc.usage + UsageRecord(now(), "creation", usage.promptTokens, usage.completionTokens),
            )
        }
    }

    // MARK: - Public API (UI-initiated)

    /** Begin the conversation. A document with a current version resumes or produces it; a saved
     *  draft is shown again; otherwise the Director writes from the seed idea. */
    suspend fun start() {
        // Calls from any state but Idle are ignored, so a repeated start cannot launch a second
        // turn.
        if (_state.value !is State.Idle) return
        val current = _document.value.currentVersion
        if (current != null) {
            // A version marked produced but with a file missing from the work directory is
            // produced again.
            if (current.isProduced && assetsExist(current)) {
                _state.value = State.Ready(current)
            } else {
                produce(current)
            }
            return
        }
        val draft = _document.value.draft
        if (draft != null) {
            _state.value = State.StoryboardReady(draft)
            return
        }
        askDirector(idea, allowQuestion = true)
    }

    private fun assetsExist(version: CreationVersion): Boolean {
        val scenes = _document.value.scenes
        // An empty sceneKeys list passes vacuously. A version with no scene keys counts as having
        // all its assets.
        return version.sceneKeys.all { key ->
            val scene = scenes[key] ?: return@all false
            blobs.exists("$workDirectory/${scene.fileName}")
        }
    }

    private suspend fun askDirector(message: String, allowQuestion: Boolean) {
        _state.value = State.Thinking
        _liveText.value = ""
        _steps.value = listOf("编导在写分镜")
        val tier = preferredTier
        try {
            val director = director(tier)
            when (val outcome = director.propose(message, history.toList(), allowQuestion)) {
                is CreationDirectorOutcome.Question -> {
                    append(ChatRole.DIRECTOR, outcome.text)
                    history.add(ChatMessagePayload.assistant(outcome.text))
                    _state.value = State.Question(outcome.text)
                }
                is CreationDirectorOutcome.StoryboardReady -> {
                    // A first draft records the seed idea as its instruction.
                    val draft = CreationVersion(
                        id = newID(),
                        createdAt = now(),
                        instruction = idea,
                        aiNote = outcome.note,
                        storyboard = outcome.storyboard,
                        tier = tier,
                        warnings = outcome.warnings,
                    )
                    updateDocument { it.copy(draft = draft) }
                    append(ChatRole.DIRECTOR, outcome.note)
                    history.add(ChatMessagePayload.assistant(outcome.note))
                    _state.value = State.StoryboardReady(draft)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: SerializationException) {
            // Retried once inside the Director; the user can send again.
            _state.value = State.Failed(
                "编导给的分镜格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）",
            )
        } catch (error: Exception) {
            _state.value = State.Failed(describe(error))
        }
        // This runs after success or a caught failure. A cancellation rethrows first and skips it.
        _liveText.value = ""
    }

    /** Resume a suspended turn with the user's answer to the Director's question. */
    suspend fun answerQuestion(answer: String) {
        append(ChatRole.USER, answer)
        history.add(ChatMessagePayload.user(answer))
        // The answer reaches the Director twice, once in history and once joined to the seed idea.
        // With questions disallowed, at most one question is asked per seed turn.
        askDirector("${idea}\n补充：$answer", allowQuestion = false)
    }

    /** Re-run the failed step: a Director turn with [text] added, a production retry for a current
     *  version that is not fully produced, or a fresh seed turn. */
    suspend fun retry(text: String? = null) {
        // An empty string counts as no text and falls through to the production or seed retry.
        if (!text.isNullOrEmpty()) {
            append(ChatRole.USER, text)
            history.add(ChatMessagePayload.user(text))
            askDirector("${idea}\n补充：$text", allowQuestion = false)
            return
        }
        val current = _document.value.currentVersion
        // A committed version that is fully produced with all files present restarts the seed turn
        // instead.
        if (current != null && (!current.isProduced || !assetsExist(current))) {
            produce(current)
            return
        }
        askDirector(idea, allowQuestion = true)
    }

    /** Ask the Director to rewrite the draft storyboard with [instruction]. A failed rewrite keeps
     *  the current draft and leaves a conversation note. */
    suspend fun reviseDraft(instruction: String) {
        val ready = _state.value as? State.StoryboardReady ?: return
        val draft = ready.version
        append(ChatRole.USER, instruction)
        history.add(ChatMessagePayload.user(instruction))
        _state.value = State.Thinking
        _liveText.value = ""
        _steps.value = listOf("编导按你的要求改分镜")
        try {
            val director = director(draft.tier)
            val result = director.revise(
                current = draft.storyboard,
                instruction = instruction,
                idea = idea,
                history = history.dropLast(1), // the instruction is passed on its own
            )
            if (result !is CreationDirectorOutcome.StoryboardReady) {
                // The Director asked instead of rewriting: no change to the draft this turn.
                _state.value = State.StoryboardReady(draft)
                _liveText.value = ""
                return
            }
            // A revised draft keeps the draft's tier, even if the bindings have changed since it
            // was written.
            val revised = CreationVersion(
                id = newID(),
                createdAt = now(),
                instruction = instruction,
                aiNote = result.note,
                storyboard = result.storyboard,
                tier = draft.tier,
                warnings = result.warnings,
            )
            updateDocument { it.copy(draft = revised) }
            append(ChatRole.DIRECTOR, result.note)
            history.add(ChatMessagePayload.assistant(result.note))
            _state.value = State.StoryboardReady(revised)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Draft untouched; the conversation keeps a note so the attempt is never silent.
            _notice.value = "这次没改成：${describe(error)}"
            _state.value = State.StoryboardReady(draft)
        }
        _liveText.value = ""
    }

    /** Commit the draft as the next version and produce its assets. */
    suspend fun approve() {
        val ready = _state.value as? State.StoryboardReady ?: return
        val version = ready.version
        // Clearing the draft, adding the version and moving the current pointer happen in one
        // update, so there is one save.
        updateDocument { doc ->
            doc.copy(draft = null, versions = doc.versions + version, currentVersionID = version.id)
        }
        append(ChatRole.USER, "就这么做")
        history.add(ChatMessagePayload.user("就这么做"))
        produce(version)
    }

    /** Produce one committed version's assets through [SceneProducer]. */
    private suspend fun produce(version: CreationVersion) {
        // A second call while a run is active returns at once and leaves state and scene status
        // untouched. The flag is plain and unsynchronised, so it only guards calls made on one
        // thread or dispatcher.
        if (producing) return
        producing = true
        // The finally clears the flag on success, failure and cancellation alike. Without it, one
        // cancelled run would block every later production.
        try { runProduction(version) } finally { producing = false }
    }

    private suspend fun runProduction(version: CreationVersion) {
        _state.value = State.Producing
        _notice.value = null
        _steps.value = emptyList()
        val scenes = version.storyboard.scenes
        _sceneStatus.value = List(scenes.size) { "等待中" }

        val video = bound(Capability.VIDEO)?.let { (binding, key) -> videoClient(binding, key) }
        val image = bound(Capability.IMAGE)?.let { (binding, key) -> imageClient(binding, key) }
        val tts = bound(Capability.TTS)?.let { (binding, key) -> speechClient(binding, key) }
        // Only bound capabilities get a client; an unbound one is passed as null.
        val producer = SceneProducer(video, image, tts, renderer, blobs, download, workDirectory, forcedTier)
        try {
            val output = producer.produce(
                storyboard = version.storyboard,
                preferredTier = version.tier,
                cachedVoices = _document.value.voices,
                cachedScenes = _document.value.scenes,
                onAsset = ::storeAsset,
                progress = ::update,
            )
            val finished = version.copy(
                warnings = version.warnings + output.warnings,
                sceneKeys = output.sceneKeys,
                voiceKeys = output.voiceKeys,
            )
            // The producer's voice and scene maps replace the document's maps wholesale, including
            // the entries that storeAsset wrote one by one during the run.
            updateDocument { doc ->
                doc.copy(
                    versions = doc.versions.map { if (it.id == version.id) finished else it },
                    voices = output.voices,
                    scenes = output.scenes,
                )
            }
            val note = buildString {
                // This reads the document after the update above, so the summary counts this run's
                // scene assets.
                append("生成完了：${scenes.size} 场，画面用了${tierSummary(finished, _document.value.scenes)}。")
                if (output.warnings.isNotEmpty()) {
                    append("\n生成记录：").append(output.warnings.joinToString("；"))
                }
            }
            append(ChatRole.EDITOR, note, versionID = finished.id)
            _state.value = State.Ready(finished)
        } catch (error: CancellationException) {
            // Cancellation is not a failure: the session returns to Idle.
            _state.value = State.Idle
            throw error
        } catch (error: Exception) {
            _state.value = State.Failed("生成没完成：${describe(error)}")
        }
    }

    /** Each produced asset is saved into the document as soon as it arrives, so a cancelled job
     *  keeps every finished scene. */
    private fun storeAsset(asset: ProducedAsset) {
        // Each asset is saved to the document store as it arrives, not batched at the end.
        updateDocument { doc ->
            when (asset) {
                is ProducedAsset.Voice -> doc.copy(voices = doc.voices + (asset.asset.key to asset.asset))
                is ProducedAsset.Scene -> doc.copy(scenes = doc.scenes + (asset.asset.key to asset.asset))
            }
        }
    }

    /** Producer progress → the per-scene status line. An index outside the current list is ignored. */
    private fun update(progress: ProductionProgress) {
        _sceneStatus.update { status ->
            if (progress.sceneIndex !in status.indices) return@update status
            status.toMutableList().also { it[progress.sceneIndex] = stageText(progress.stage) }
        }
    }

    /**
     * Settings-only revisions without a duration target apply to the storyboard directly (title,
     * music, caption style, and the headline opener following the title), reusing produced assets.
     * Anything else goes to the Director for a rewritten storyboard, which becomes a new version
     * and is produced at once.
     */
    suspend fun revise(instruction: String) {
        val ready = _state.value as? State.Ready ?: return
        val current = ready.version
        append(ChatRole.USER, instruction)
        history.add(ChatMessagePayload.user(instruction))
        val intent = RevisionIntent.parse(instruction)
        if (intent.isSettingsOnly && intent.targetSeconds == null) {
            val storyboard = current.storyboard.applying(intent)
            // The user's instruction is already in messages and history even when nothing changes
            // and no version is made.
            if (storyboard == current.storyboard) {
                _notice.value = "这条要求做不到，分镜没变。"
                return
            }
            val note = "已按你的要求改了设置，画面没有重新生成。"
            // The new version reuses the current scene and voice keys, so it is shown as Ready
            // without running production.
            val version = CreationVersion(
                id = newID(),
                createdAt = now(),
                instruction = instruction,
                aiNote = note,
                storyboard = storyboard,
                tier = current.tier,
                warnings = emptyList(),
                sceneKeys = current.sceneKeys,
                voiceKeys = current.voiceKeys,
            )
            updateDocument { doc ->
                doc.copy(versions = doc.versions + version, currentVersionID = version.id)
            }
            append(ChatRole.EDITOR, note, versionID = version.id)
            history.add(ChatMessagePayload.assistant(note))
            _state.value = State.Ready(version)
            return
        }
        _state.value = State.Thinking
        _liveText.value = ""
        _steps.value = listOf("编导按你的要求改分镜")
        try {
            val director = director(current.tier)
            val result = director.revise(
                current = current.storyboard,
                instruction = instruction,
                idea = idea,
                history = history.dropLast(1),
            )
            if (result !is CreationDirectorOutcome.StoryboardReady) {
                // The Director asked instead of rewriting: no new version this turn.
                _state.value = State.Ready(current)
                _liveText.value = ""
                return
            }
            // Reapply the settings part of the instruction to the rewritten storyboard.
            val storyboard = result.storyboard.applying(intent)
            // The comparison is against the current storyboard, not the Director's draft. A
            // rewrite that ends up identical after applying the settings makes no version.
            if (storyboard == current.storyboard) {
                _notice.value = "这条要求做不到，分镜没变。"
                append(ChatRole.DIRECTOR, result.note)
                history.add(ChatMessagePayload.assistant(result.note))
                _state.value = State.Ready(current)
                _liveText.value = ""
                return
            }
            append(ChatRole.DIRECTOR, result.note)
            history.add(ChatMessagePayload.assistant(result.note))
            val version = CreationVersion(
                id = newID(),
                createdAt = now(),
                instruction = instruction,
                aiNote = result.note,
                storyboard = storyboard,
                tier = current.tier,
                warnings = result.warnings,
            )
            updateDocument { doc ->
                doc.copy(versions = doc.versions + version, currentVersionID = version.id)
            }
            _liveText.value = ""
            produce(version)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _notice.value = "这次没改成：${describe(error)}"
            _state.value = State.Ready(current)
            _liveText.value = ""
        }
    }

    /** Applies the settings a revision command may rewrite: caption style (only a known one),
     *  music, and the title (at most 12 characters), with a headline opener following the title. */
    private fun Storyboard.applying(intent: RevisionIntent): Storyboard {
        var updated = this
        // A caption style outside Storyboard.captionStyles is dropped without notice.
        intent.captionStyle?.takeIf { it in Storyboard.captionStyles }?.let {
            updated = updated.copy(captionStyleID = it)
        }
        when (val music = intent.music) {
            // Removing music is stored as the literal 不配乐 mood, not as an empty value.
            RevisionIntent.MusicChange.Remove -> updated = updated.copy(musicMood = "不配乐")
            is RevisionIntent.MusicChange.Mood -> updated = updated.copy(musicMood = music.text)
            null -> {}
        }
        when (val title = intent.title) {
            // Removing the title leaves any opener text as it was; only Set updates the opener.
            RevisionIntent.TitleChange.Remove -> updated = updated.copy(title = "")
            is RevisionIntent.TitleChange.Set -> {
                // The stored title is cut to 12 characters, but the headline opener is built from
                // the full title text through MotionNormalizer.truncated. For example, a
                // 15-character title stores its first 12, while the opener starts from all 15.
                updated = updated.copy(title = title.text.take(StoryboardNormalizer.maximumTitle))
                // Follow the title on headline openings so both halves stay in sync.
                updated.opening?.let { opening ->
                    if (opening.template == OpeningTemplate.HEADLINE.id) {
                        updated = updated.copy(
                            opening = opening.copy(headline = MotionNormalizer.truncated(title.text)),
                        )
                    }
                }
            }
            null -> {}
        }
        return updated
    }

    /** Restore the previous committed version, producing it again if its assets are missing.
     *  No-op without a prior version. */
    suspend fun revert() {
        val doc = _document.value
        val currentID = doc.currentVersionID ?: return
        val position = doc.versions.indexOfFirst { it.id == currentID }
        // Here -1 means the current id is not in versions and 0 means the first version; both
        // leave the document unchanged.
        if (position <= 0) return
        val previous = doc.versions[position - 1]
        // Only the current pointer moves back. Later versions stay in the list, and a further
        // revert steps back again from here.
        updateDocument { it.copy(currentVersionID = previous.id) }
        _notice.value = "已回到上一版"
        if (previous.isProduced && assetsExist(previous)) {
            _state.value = State.Ready(previous)
        } else {
            // produce switches the state to Producing when its run begins.
            _state.value = State.Idle
            produce(previous)
        }
    }

    // MARK: - Reads

    /** The given version's scenes + voices in storyboard order; null while the version is not
     *  fully produced. Assets come from the document's maps — no disk access. */
    fun composerInputs(version: CreationVersion): List<CreationSceneInput>? {
        if (!version.isProduced) return null
        val doc = _document.value
        return version.storyboard.scenes.mapIndexed { index, scene ->
            val asset = doc.scenes[version.sceneKeys[index]] ?: return null
            // Missing voice keys or missing voice assets give a scene with no voice rather than
            // null.
            val voiceKey = version.voiceKeys.getOrNull(index)
            val voice = voiceKey?.let { doc.voices[it] }
            CreationSceneInput(scene, asset, voice)
        }
    }

    // MARK: - Persistence

    private fun append(role: ChatRole, text: String, versionID: String? = null) {
        updateDocument { doc ->
            doc.copy(
                messages = doc.messages + ChatMessage(
                    id = newID(), role = role, text = text, planVersionID = versionID, createdAt = now(),
                ),
            )
        }
    }

    private fun updateDocument(transform: (CreationDocument) -> CreationDocument) {
        _document.update(transform)
        // Every change, including each usage record and chat line, is written out immediately,
        // using the value after the update.
        documents.save(_document.value)
    }

    companion object {
        fun stageText(stage: ProductionStage): String = when (stage) {
            ProductionStage.VOICING -> "配音中"
            ProductionStage.FILMING -> "生视频中（约 1–3 分钟）"
            ProductionStage.DRAWING -> "出图中"
            ProductionStage.CARDING -> "做文字卡"
            ProductionStage.ENCODING -> "转码中"
            ProductionStage.DONE -> "已完成"
        }

        /** One "<tier> N 场" clause per tier used, in tier order; the version's tier when no asset has one. */
        fun tierSummary(version: CreationVersion, scenes: Map<String, SceneAsset>): String {
            // Keys without an asset are skipped. For example, two video scenes and one image scene
            // give the video clause with 2 场, then the image clause with 1 场, joined by 、.
            val counts = mutableMapOf<VisualTier, Int>()
            version.sceneKeys.forEach { key ->
                val tier = scenes[key]?.tier ?: return@forEach
                counts[tier] = (counts[tier] ?: 0) + 1
            }
            if (counts.isEmpty()) return version.tier.displayName
            // The order follows VisualTier.entries, not scene order, and tiers with no scenes are
            // left out.
            return VisualTier.entries.mapNotNull { tier ->
                counts[tier]?.let { "${tier.displayName} $it 场" }
            }.joinToString("、")
        }
    }
}
