package dordarex.session

import dordarex.brain.RevisionIntent
import dordarex.brain.SourceAliases
import dordarex.brain.capabilities.Capability
import dordarex.protocol.Brief
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.ClipResolver
import dordarex.protocol.EditPlan
import dordarex.protocol.MotionNormalizer
import dordarex.protocol.OpeningSpec
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.PlanVersion
import dordarex.protocol.localized
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 编辑会话：拥有整份项目，驱动会话状态。
 */
class EditingSession(
    private val now: () -> String = { Instant.now().toString() },
    private val newID: () -> String = { UUID.randomUUID().toString() },
    private val keyframePath: (dir: String, index: Int) -> String =
        { dir, index -> "$dir/keyframes/kf-$index.jpg" },
) {

    /** 会话状态。  */
    private val _state = MutableStateFlow<State>(State.AwaitingGoal)

    /** 瞬态提示：只汇报刚发生的一件事（如"已回到上一版"）。  */
    private val _notice = MutableStateFlow<String?>(null)

    /** 实时预览图路径：感知取帧时逐张推进。  */
    private val _previewFrame = MutableStateFlow<String?>(null)

    /** 回退版本：把当前版本切到前一个有 plan 的版本，不动版本数组。  */
    fun revert() {
        val previous = previousPlanned() ?: return
        // A version without a plan leaves the project, notice and state unchanged.
        val plan = previous.plan ?: return
        updateProject { it.copy(currentVersionID = previous.id) }
        _notice.value = "已回到上一版"
        _state.value = State.Ready(plan, previous.aiNote)
    }

    /** 重做版本：当前版本前进到下一个有 plan 的版本，不动版本数组。  */
    fun redo() {
        val next = nextPlanned() ?: return
        val plan = next.plan ?: return
        updateProject { it.copy(currentVersionID = next.id) }
        _notice.value = "已回到下一版"
        _state.value = State.Ready(plan, next.aiNote)
    }

    /** 往项目对话里追加一条消息。  */
    private fun append(role: ChatRole, text: String, versionID: String? = null) {
        updateProject { it.copy(messages = it.messages + ChatMessage(newID(), role, text, versionID, now())) }
    }

    /** 复盘上下文：多源时列出各源被用的段数，再附上用户最近 3 句话。  */
    private fun reviewContext(plan: EditPlan): String {
        var text = ""
        val heard = current.sources.filter { current.transcripts[it.id] != null }
        // Usage per source is listed only when more than one source has a transcript.
        if (heard.size > 1) {
            val aliases = SourceAliases(current.transcripts)
            // Segment counts are taken after merging contiguous clips.
            val merged = ClipResolver.mergeContiguous(plan.clips)
            text += "\n素材使用：\n" + heard.joinToString("\n") { source ->
                val alias = aliases.realToAlias[source.id] ?: source.id
                val count = merged.count { it.sourceID == source.id }
                "- 源 $alias「${source.displayName}」：$count 段"
            }
        }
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
        // An identical plan means nothing landed, even if the intent asked for a setting change.
        if (plan == initialPlan) return ""
        val wantedMood = (intent.music as? RevisionIntent.MusicChange.Mood)?.text?.trim()
        // Returns empty when the requested mood text, trimmed, differs from the plan's music
        // style, so a mood change that did not land is never reported as applied.
        if (wantedMood != null && plan.music?.styleDescription?.trim() != wantedMood) return ""
        return describeSettingChange(intent, plan, brief)
    }

    companion object {
        val captionStyles: Set<String>

        val exposedCapabilities: Set<Capability>

        /** 调整路由：从 [RevisionIntent] 的信号决定走开场建议、只改设置还是交给模型。  */
        fun route(intent: RevisionIntent, plan: EditPlan, instruction: String): RevisionRoute {
            // A purely vague opening request short-circuits before any other signal is checked.
            if (intent.vagueOpening == RevisionIntent.VagueOpening.ONLY) return RevisionRoute.OpeningAdvice(intent)
            // Removing an opening that the plan does not have is dropped from the intent, and the
            // rest is sent to the editor.
            if (intent.opening == RevisionIntent.OpeningChange.Remove && plan.opening == null) {
                return RevisionRoute.Editor(intent.copy(opening = null))
            }
            // Music mentioned without a parsed music or level change still goes to the editor,
            // even when the intent is otherwise settings-only.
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
            // A plan takes precedence over a brief on the same version.
            version.plan?.let { return State.Ready(it, version.aiNote) }
            version.brief?.let { return State.BriefReady(it, version.aiNote) }
            return State.AwaitingGoal
        }

        /** 把开场换成指定模板；规整后模板不再是它时返回 null。  */
        fun retemplated(opening: OpeningSpec?, id: String, brief: Brief): OpeningSpec? {
            val spec = (opening ?: OpeningSpec(id)).copy(template = id)
            val normalized = MotionNormalizer.normalize(spec, brief.title, brief.coreMessage).first
            // Normalization may switch the template; a result with any other template counts as
            // failure.
            return if (normalized?.template == id) normalized else null
        }

        /** 把文字填进开场模板对应的主字段；空文字时原样返回。  */
        fun retitled(opening: OpeningSpec?, text: String, brief: Brief): OpeningSpec? {
            val t = text.trim()
            // A blank text keeps the opening as it is, including null.
            if (t.isEmpty()) return opening
            val base = opening ?: OpeningSpec(OpeningTemplate.HEADLINE.id)
            val spec = when (OpeningTemplate.from(base.template)) {
                // LIST or unknown templates have no single main field, so a fresh HEADLINE spec
                // replaces the base and drops its other fields.
                null, OpeningTemplate.LIST -> OpeningSpec(OpeningTemplate.HEADLINE.id, t)
                OpeningTemplate.NUMBER -> base.copy(number = t)
                OpeningTemplate.QUESTION -> base.copy(question = t)
                OpeningTemplate.HEADLINE -> base.copy(headline = t)
            }
            return MotionNormalizer.normalize(spec, brief.title, brief.coreMessage).first
        }

        /** 开场模板需要用户补的文字。  */
        fun openingNeeds(id: String): String =
            when (OpeningTemplate.from(id)) {
                null, OpeningTemplate.HEADLINE -> localized("一行字")
                OpeningTemplate.NUMBER -> localized("一个数字（比如 300%、7 天）")
                OpeningTemplate.QUESTION -> localized("一个问句和一句短答案")
                OpeningTemplate.LIST -> localized("两到三条要点")
            }
    }
}
