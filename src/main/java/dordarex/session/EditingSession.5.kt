package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.RevisionIntent
import dordarex.protocol.Brief
import dordarex.protocol.CaptionMotion
import dordarex.protocol.CaptionStyle
import dordarex.protocol.ChatRole
import dordarex.protocol.DisplayWidth
import dordarex.protocol.EditPlan
import dordarex.protocol.MusicSpec
import dordarex.protocol.PlanVersion
import dordarex.protocol.Project
import dordarex.protocol.TitleCard
import kotlinx.coroutines.flow.MutableStateFlow

class EditingSession(
    private val store: ProjectStore,
    private val blobs: BlobStore,
    private val newID: () -> String,
    private val now: () -> String
) {
    private val _state = MutableStateFlow<State>(State.Idle)
    private val _notice = MutableStateFlow<String?>(null)

    /** 计划生成的逐步进度。 */
    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())
    /** 生成过程中的实时文字草稿。 */
    private val _liveText = MutableStateFlow("")

    private var pendingBrief: Brief? = null

    private val history: MutableList<ChatMessagePayload> = mutableListOf()

    /** 请求做不到时，接在回复后面的「能做什么」说明。 */
    private val canDoLine: String = "可以换字幕样式、标题、片头、配乐，调音量、降噪、字幕位置和片长，或者直接说想怎么剪。"

    /** 把当前工程各素材的关键帧图拷到子工程目录下；单张拷贝失败就跳过。 */
    private fun copyKeyframes(child: Project) {
        val childRoot = store.workDirectory(child.id)
        for (source in current.sources) {
            val frames = current.transcripts[source.id]?.keyframes ?: continue
            val from = sourceDirectory(source.id) + "/keyframes"
            // Slashes in source IDs become underscores, so each source stays one directory level
            // under the child root.
            val to = childRoot + "/" + source.id.replace("/", "_") + "/keyframes"
            for (frame in frames) {
                // Each frame is caught separately, so one failed copy doesn't stop the rest. A
                // frame that reads as null is skipped.
                runCatching {
                    blobs.read("$from/${frame.imagePath}")?.let { blobs.write("$to/${frame.imagePath}", it) }
                }
            }
        }
    }

    // Revising (conversation)

    /** 按用户一句话修改当前版本：只回建议、只改设置，或交给编辑器重做。 */
    suspend fun revise(instruction: String) {
        // Without a version, plan or brief, this returns before the instruction is recorded, so
        // nothing is added to the chat or history.
        val version = current.currentVersion ?: return
        val plan = version.plan ?: return
        val brief = version.brief ?: pendingBrief ?: return
        append(ChatRole.USER, instruction)
        history.add(ChatMessagePayload.user(instruction))
        var intent = RevisionIntent.parse(instruction)
        // Advice is computed before routing so both the settings path and the editor path can
        // prefix it.
        val advice = if (intent.vagueOpening == null) "" else vagueOpeningAdvice(plan.opening, brief)
        when (val route = route(intent, plan, instruction)) {
            is RevisionRoute.OpeningAdvice -> {
                answerWithoutEditing(advice, plan)
                return
            }
            is RevisionRoute.SettingsOnly -> applySettingsOnly(route.intent, plan, brief, instruction, advice)
            is RevisionRoute.Editor -> {
                intent = route.intent
                RevisionIntent.unsupportedRequest(instruction)?.let { what ->
                    // 整句基本只有这个做不到的请求时，直接说明，不进编辑器。
                    if (RevisionIntent.parse(instruction).contentText.length <= what.length + 6) {
                        answerWithoutEditing("「$what」做不到。$canDoLine", plan)
                        return
                    }
                }
                // The target length only changes the brief handed to produce; the current
                // version's brief is left as it is.
                val retargeted = intent.targetSeconds?.let { brief.copy(targetSeconds = it) } ?: brief
                produce(retargeted, instruction, plan, instruction, intent, advice)
            }
        }
    }

    private fun answerWithoutEditing(reply: String, plan: EditPlan) {
        // This clears the previous turn's notice so it isn't shown with this reply.
        _notice.value = null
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
        val revised = apply(intent = intent, plan = plan, brief = brief)
        val total = prefixed(advice, describeSettingChange(intent, revised, brief))
        val version = PlanVersion(
            id = newID(), createdAt = now(), instruction = instruction,
            // 这轮改了哪些设置的说明。
            note = total,
            brief = brief, // 沿用原简报。
            plan = revised,
        )
        // The version is stored and made current first, so the chat message can reference its ID.
        updateProject { it.copy(versions = it.versions + version, currentVersionID = version.id) }
        append(ChatRole.EDITOR, total, version.id)
        history.add(ChatMessagePayload.assistant(total))
        _state.value = State.Ready(revised, total)
    }

    /** 把设置意图落到计划上：只改意图里表达了的字段，其余一律不动。 */
    private suspend fun apply(intent: RevisionIntent, plan: EditPlan, brief: Brief): EditPlan {
        var p = plan
        intent.captionStyle?.let { style ->
            p = p.copy(captionStyleID = if (allSourcesBurnedIn) "none" else style)
            // 原片带字幕时不静默，告诉用户为什么没加。
            if (style != "none") {
                if (allSourcesBurnedIn) _notice.value = "原片自己带字幕，再叠一层会重影，这版没加。"
                else if (someSourceBurnedIn) _notice.value = "有素材原片自己带字幕，那几段没叠，其余照加。"
            }
        }
        when (val title = intent.title) {
            // Removing the title also drops the opening, because the title may live in the opening
            // text.
            RevisionIntent.TitleChange.Remove -> { p = p.copy(titleCard = null, opening = null) }
            is RevisionIntent.TitleChange.Set -> {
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
        // The opening change runs after the title change, so an explicit opening instruction
        // overrides what the title step did to the opening.
        when (val opening = intent.opening) {
            RevisionIntent.OpeningChange.Remove -> p = p.copy(opening = null)
            // 换模板；换不成就保持原样。
            is RevisionIntent.OpeningChange.Template ->
                retemplated(p.opening, opening.id, brief)?.let { p = p.copy(opening = it) }
            is RevisionIntent.OpeningChange.Text -> p = p.copy(opening = retitled(p.opening, opening.text, brief))
            null -> Unit
        }
        // This runs after the caption style change, so motion is normalized against the new style
        // ID.
        intent.captionMotion?.let { p = p.copy(captionMotion = CaptionMotion.normalized(it, p.captionStyleID)) }
        intent.denoise?.let { p = p.copy(denoise = it) }
        intent.musicLevel?.let { direction ->
            p.music?.let { m ->
                val base = m.volume.takeIf { it in 0.3..3.0 } ?: 1.0
                // Unknown or out-of-range volumes restart from 1.0, and each step multiplies or
                // divides by 1.5, clamped to 0.3..3.0. For example 1.0 goes up to 1.5, then 2.25,
                // then 3.375, which is clamped to 3.0.
                val stepped = (if (direction > 0) base * 1.5 else base / 1.5).coerceIn(0.3, 3.0)
                p = p.copy(music = m.copy(volume = stepped))
            }
        }
        intent.captionShift?.let { direction ->
            val style = CaptionStyle.named(p.captionStyleID)
            // 相对当前有效高度上移/下移一档，夹在安全区内；0 清掉显式高度回默认。
            val current = p.captionBottomInset ?: style.bottomInset
            // Directions 2 and -2 jump straight to the extremes. Other values move 0.05 per unit
            // from the effective height, so a style inset of 0.10 with direction 1 becomes 0.15.
            val next = when (direction) {
                2 -> 0.30 // 最高位
                -2 -> 0.04 // 最低位
                0 -> null
                else -> (current + direction * 0.05).coerceIn(0.03, 0.30)
            }
            p = p.copy(captionBottomInset = next)
        }
        // This runs after the volume step, so a newly generated spec replaces the stepped volume.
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
        if (proposed != null && instruction != null && RevisionIntent.mentionsMusic(instruction)) {
            val style = proposed.styleDescription.trim()
            // Only a non-empty style that differs from the old one triggers generation. If
            // generation fails, the previous spec is kept.
            if (style.isNotEmpty() && style != previous?.styleDescription?.trim()) {
                return generateMusic(style) ?: previous
            }
            return previous
        }
        return previous
    }
}
