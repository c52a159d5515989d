package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.DirectorProfile
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RateLimitRetryTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.SourceAliases
import dordarex.brain.Usage
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.MusicClient
import dordarex.protocol.Brief
import dordarex.protocol.ChatRole
import dordarex.protocol.PlanVersion
import dordarex.protocol.Project
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private val captionStyles = setOf("clean", "bar", "bold")

private val exposedCapabilities = setOf(Capability.MUSIC)

/** 内置语气：对话里"不要音乐"的各种说法。 */
private val noMusicWords = setOf("无", "不配乐", "不配", "none", "no")

/**
 * 一次剪辑会话：持有项目和对话历史，对外暴露状态流，并为导演／剪辑角色组装模型传输链。
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class EditingSession(
    initialProject: Project,
    private val store: ProjectStore,
    private val blobs: BlobStore,
    private val perception: PerceptionRunner,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val musicClient: (CapabilityManifest.ServiceBinding, String) -> MusicClient,
    private val profile: DirectorProfile,
    private val trialQuota: TrialQuota? = null,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    private val trace: ((String) -> Unit)? = null,
    private val keyframePath: (dir: String, index: Int) -> String = { dir, index -> "$dir/keyframe_$index.jpg" },
) {
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _project = MutableStateFlow(initialProject)
    val project: StateFlow<Project> = _project.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())
    val steps: StateFlow<List<DirectorStep>> = _steps.asStateFlow()

    private val _liveText = MutableStateFlow("")
    val liveText: StateFlow<String> = _liveText.asStateFlow()

    private val _previewFrame = MutableStateFlow<String?>(null)
    val previewFrame: StateFlow<String?> = _previewFrame.asStateFlow()

    private var pendingBrief: Brief? = initialProject.currentVersion?.brief
    private val history: MutableList<ChatMessagePayload> =
        initialProject.messages.mapNotNull {
            when (it.role) {
                ChatRole.USER -> ChatMessagePayload.user(it.text)
                ChatRole.DIRECTOR, ChatRole.EDITOR -> ChatMessagePayload.assistant(it.text)
                ChatRole.SYSTEM -> null
            }
        }.toMutableList()

    private val canDoLine =
        "能做的：挑句子、删句子删词、调顺序、改字幕（样式／位置／动效）、换片头或改片头文案、改标题卡、配乐、降噪。"

    private val current: Project get() = _project.value
    val workDirectory: String get() = store.workDirectory(current.id)

    // True only when every source has a transcript or is skipped, and at least one source has a
    // transcript. With no sources, or with all of them skipped, this is false.
    val hasTranscripts: Boolean
        get() = current.sources.all {
            current.transcripts[it.id] != null || current.skippedSourceIDs.contains(it.id)
        } && current.sources.any { current.transcripts[it.id] != null }

    /** 有没有更早的、带方案的版本可以回退。 */
    val canRevert: Boolean get() = previousPlanned() != null
    /** 当前是不是还有更新的版本能回去。 */
    val canRedo: Boolean get() = nextPlanned() != null

    private val currentIndex: Int
        get() {
            // Returns -1 when there is no current version or its id is not in the list, which
            // makes both revert and redo unavailable.
            val cv = current.currentVersionID ?: return -1
            return current.versions.indexOfFirst { it.id == cv }
        }

    private fun previousPlanned(): PlanVersion? {
        val i = currentIndex
        if (i < 0) return null
        // Versions without a plan are passed over, so revert goes to the nearest earlier version
        // that has one.
        return current.versions.take(i).lastOrNull { it.plan != null }
    }

    private fun nextPlanned(): PlanVersion? {
        val i = currentIndex
        if (i < 0) return null
        return current.versions.drop(i + 1).firstOrNull { it.plan != null }
    }

    val manifest: CapabilityManifest
        get() = CapabilityManifest(accounts.accounts(), accounts.bindings())

    private fun textModel(role: Role): Pair<CapabilityManifest.TextModel, String> {
        val m = manifest
        // Every role other than the director uses the editor binding.
        val model = if (role == Role.DIRECTOR) m.director else m.editor
        // A binding with an empty model name counts as unbound.
        if (model == null || model.config.model.isEmpty()) throw SessionError.RoleUnbound(role)
        val key = accounts.apiKey(model.accountID)
        if (key.isNullOrBlank()) throw SessionError.KeyMissing(role)
        return model to key
    }

    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        // The layers go from the inside out: raw transport, rate-limit retry, relaxed tool choice,
        // output cap, and the trial quota guard as the outermost layer.
        val inner = transports.make(model.config, apiKey, ::appendLive, ::record)
        val withRetry = RateLimitRetryTransport(inner, trace, now, ::noteRateLimitWait)
        // 没有强制工具调用的模型：用 RelaxedToolChoiceTransport 放宽 tool_choice。
        val relaxed: LLMTransport = if (!model.forcedToolChoice) RelaxedToolChoiceTransport(withRetry) else withRetry
        // 绑定里配了 output 上限，就让请求带上。
        val capped = model.maxTokens?.let { MaxTokensTransport(relaxed, it) } ?: relaxed
        // Without a quota configured, trial accounts get no guard at all.
        val quota = trialQuota ?: return capped
        return if (isTrial(model.accountID)) QuotaGuardTransport(capped, quota) else capped
    }

    // An account id that is not found counts as not trial.
    private fun isTrial(accountID: String): Boolean =
        accounts.accounts().firstOrNull { it.id == accountID }?.isTrial == true

    /** 限流等待记成一步，让用户看得见。 */
    private fun noteRateLimitWait(attempt: Int, wait: Duration) {
        // The wait is shown in whole seconds, truncated.
        _steps.update { it + DirectorStep("rate_limit", "模型那边限流了，等 ${wait.inWholeSeconds} 秒再试（第 $attempt 次）") }
    }

    private fun appendLive(delta: String) {
        _liveText.update { text ->
            val next = text + delta
            // Once the text passes 2,000 characters, only the last 1,200 are kept, so trimming
            // happens in occasional steps rather than on every delta. For example, 1,995 plus a
            // 10-character delta gives 2,005, which is cut to 1,200.
            if (next.length > 2_000) next.takeLast(1_200) else next
        }
    }

    private fun record(usage: Usage) {
        updateProject { it.recording(usage, now()) }
    }

    private fun updateProject(transform: (Project) -> Project) {
        // Every change, including each usage record, is saved right away.
        _project.update(transform)
        store.save(_project.value)
    }

    private val facts: List<String>
        get() {
            val aliases = SourceAliases(current.transcripts)
            return current.sources.mapNotNull { source ->
                if (current.skippedSourceIDs.contains(source.id)) {
                    "「${source.displayName}」：没有人声，已跳过，不在逐字稿里"
                } else {
                    // A source that has no transcript and is not skipped is left out of the facts.
                    val t = current.transcripts[source.id] ?: return@mapNotNull null
                    // Duration is truncated to whole seconds, so 125.9 becomes 2 min 5 s.
                    val minutes = t.duration.toInt() / 60
                    val seconds = t.duration.toInt() % 60
                    val captions = if (t.burnedInCaptions) "原片已有字幕"
                    else "原片有没有烧字幕这一端没做自动检测：你能看到关键帧就自己判断，画面里已经有字幕就别再叠一层、captionStyle 填 none；看不到画面就按没有字幕处理"
                    val bright = if (t.brightCaptionArea) "，画面底部偏亮" else ""
                    "源 ${aliases.realToAlias[source.id] ?: source.id}「${source.displayName}」：时长 $minutes 分 $seconds 秒，$captions$bright"
                }
            }
        }

}
