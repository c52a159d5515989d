/*
 * Turns a creative brief and a source catalog into an edit plan by making a language model call
 * the propose_plan tool, and separately gets a review_result tool call that judges a finished
 * plan. Real source IDs are swapped for aliases in everything sent to the model, then swapped back
 * in the plan it returns. The plan is then resolved against the footage indexes and rejected if
 * none of it lands on footage. Both a first proposal and a user revision go through run and then
 * reworkIfOffTarget, which asks for one more version when the duration misses the target and keeps
 * whichever version is closer. The result's round is 1 when no rework was attempted and 2 once
 * rework started.
 */
package dordarex.brain

import dordarex.protocol.FootageBrief
import dordarex.protocol.FootageIndex
import dordarex.protocol.FootagePlan
import dordarex.protocol.FootageResolver
import dordarex.protocol.PlacedRange
import dordarex.protocol.PlanDuration
import dordarex.protocol.PlanValidationError
import dordarex.protocol.SegmentKind
import dordarex.protocol.dordarexJson
import dordarex.protocol.roundHalfAwayFromZero
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 剪辑师：Brief + 素材目录 → FootagePlan。
 *
 *  - 发给模型的 sourceID 都是别名，模型交回的计划再换回真 sourceID；
 *  - 时长偏离目标时带着返工指令再出一版。
 */
class FootageEditor(
    private val transport: LLMTransport,
    private val prompts: FootagePrompts,
    private val model: String,
) {
    /** propose_plan 工具的 arguments：plan 子对象 + 可选 note 字段。 */
    private data class PlanArguments(val plan: FootagePlan, val note: String)

    /** 没有 plan 子对象时，把去掉 note 的整个参数对象当作 plan。 */
    private fun decodePlanArguments(argumentsJSON: String): PlanArguments {
        /**
         * Parsing as a JSON object throws when the tool arguments are not an object.
         */
        val root = dordarexJson.parseToJsonElement(argumentsJSON).jsonObject
        /**
         * A missing or non-string note becomes an empty string, so "note": 3 yields "".
         */
        val note = (root["note"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content ?: ""
        /**
         * Both argument shapes are accepted. {"plan": {...}, "note": "n"} decodes the nested
         * object, while a flat {"segments": [...], "note": "n"} drops the note key and decodes the
         * rest as the plan.
         */
        val planJson = root["plan"] ?: JsonObject(root - "note")
        return PlanArguments(
            dordarexJson.decodeFromJsonElement(FootagePlan.serializer(), planJson),
            note,
        )
    }

    /**
     * 首版剪辑。captionStyleID 不可用时回落（有说话片段 → "clean"、否则 "none"）。
     *
     * [onRework] 在时长返工开始前回调一次。
     */
    suspend fun proposePlan(
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        onRework: (() -> Unit)? = null,
    ): FootageEditorResult {
        // The brief is embedded as JSON with aliased source IDs, and the caption styles are sorted
        // so the same set always produces the same prompt text.
        val userText = listOf(
            "创作方案（Brief）：",
            json(aliased(brief, aliases)),
            "",
            "可用字幕样式：${captionStyles.sorted().joinToString(", ")}",
            "",
            "素材目录：",
            catalog,
        ).joinToString("\n")
        val messages = listOf(
            ChatMessagePayload.system(prompts.editor),
            ChatMessagePayload.user(userText),
        )
        val raw = run(messages, indexes, aliases, captionStyles)
        return reworkIfOffTarget(raw, brief, catalog, indexes, aliases, captionStyles,
            history = emptyList(), onRework)
    }

    /**
     * 上一版计划 + 用户的修改要求 → 整版重出 FootagePlan（propose_plan），
     * 时长偏离时同样返工一次。
     */
    suspend fun revisePlan(
        instruction: String,
        currentPlan: FootagePlan,
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload> = emptyList(),
        onRework: (() -> Unit)? = null,
    ): FootageEditorResult {
        // The messages are the system prompt, then the prior conversation, then one user turn that
        // holds the current plan and the instruction.
        val messages = revisionMessages(
            instruction, currentPlan, brief, catalog, aliases, captionStyles, history,
        )
        val raw = run(messages, indexes, aliases, captionStyles)
        // Any rework started here reuses the same history and treats the plan just produced as the
        // current plan.
        return reworkIfOffTarget(raw, brief, catalog, indexes, aliases, captionStyles,
            history, onRework)
    }

    /**
     * 自评（全新对话，不续聊 history）：成片计划 vs 原片事实 → ReviewResult。
     * instruction 非空时附在 user 消息里；appliedSettings 是 App 已直接落实的设置部分。
     */
    suspend fun review(
        planSummary: String,
        brief: FootageBrief,
        aliases: SourceAliases,
        facts: List<String>,
        instruction: String? = null,
        appliedSettings: String = "",
        settingsOnly: Boolean = false,
    ): ReviewResult {
        // The review opens a fresh conversation with only the system prompt and this message, so
        // earlier revision history plays no part in the verdict.
        var userText = listOf(
            "编导方案：",
            json(aliased(brief, aliases)),
            "",
            "原片事实：",
            facts.joinToString("\n") { "- $it" },
            "",
            "你的成片计划：",
            planSummary,
        ).joinToString("\n")
        // Applied settings go into the prompt only when there is an instruction; without one,
        // appliedSettings is still copied onto the result below.
        if (!instruction.isNullOrEmpty()) {
            userText += "\n\n用户本轮的修改要求：\n$instruction"
            if (appliedSettings.isNotEmpty()) {
                userText += "\n（其中设置类的部分 App 已经直接落实：$appliedSettings" +
                    " 判断 instructionHandled 时按成片实际状态算，这些不算剪辑师没做。）"
            }
        }
        val tool = FootageTools.tool("review_result")
        val messages = listOf(
            ChatMessagePayload.system(prompts.review),
            ChatMessagePayload.user(userText),
        )
        val request = ChatRequest(model, messages, listOf(tool), ToolChoice.Required("review_result"))
        // The lambda decodes ReviewResult from a returned call's arguments; the call that send
        // returns is decoded again below to build the result.
        val call = ToolCallRetry.send(request, setOf("review_result"), transport) {
            dordarexJson.decodeFromString<ReviewResult>(it.argumentsJSON)
        }
        // Fields the model does not decide are overwritten with the caller's values, and a null
        // instruction is stored as an empty string.
        return dordarexJson.decodeFromString<ReviewResult>(call.argumentsJSON).copy(
            appliedSettings = appliedSettings,
            settingsOnly = settingsOnly,
            instruction = instruction ?: "",
        )
    }

    /**
     * 修订的消息史：[系统] · 续聊历史 · [用户] 上下文 + 修改要求。
     * 当前计划里的 sourceID 先换成别名再发给模型。
     */
    private fun revisionMessages(
        instruction: String,
        currentPlan: FootagePlan,
        brief: FootageBrief,
        catalog: String,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
    ): List<ChatMessagePayload> {
        // Only segment source IDs are aliased; an ID with no alias entry is sent unchanged.
        val aliasedPlan = currentPlan.copy(
            segments = currentPlan.segments.map {
                it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID)
            },
        )
        val userText = listOf(
            "创作方案（Brief）：",
            json(aliased(brief, aliases)),
            "",
            "当前各段编号（用户说\"第 n 段\"指的就是这里的 n）：",
            segmentTable(aliasedPlan),
            "",
            "当前计划（用户已经看过成片，现在要在这个基础上改）：",
            json(aliasedPlan),
            "",
            "用户的修改要求：",
            instruction,
            "",
            "可用字幕样式：${captionStyles.sorted().joinToString(", ")}",
            "",
            "素材目录：",
            catalog,
        ).joinToString("\n")
        // History sits between the system prompt and the new user turn, so the newest request is
        // always the last message.
        return listOf(ChatMessagePayload.system(prompts.editor)) +
            history + ChatMessagePayload.user(userText)
    }

    /** 调 propose_plan，把计划里的别名换回真 sourceID 再 resolve。 */
    private suspend fun run(
        messages: List<ChatMessagePayload>,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
    ): FootageEditorResult {
        val tool = FootageTools.tool("propose_plan")
        // ToolChoice.Required makes the model answer through propose_plan instead of with free
        // text.
        val request = ChatRequest(model, messages, listOf(tool), ToolChoice.Required("propose_plan"))
        val call = ToolCallRetry.send(request, setOf("propose_plan"), transport) {
            decodePlanArguments(it.argumentsJSON)
        }
        // The arguments are decoded once inside the retry lambda and once more here on the
        // returned call.
        val args = decodePlanArguments(call.argumentsJSON)
        var plan = args.plan.copy(
            segments = args.plan.segments.map {
                // Aliases in the model's plan are mapped back through aliases.real before anything
                // is resolved.
                it.copy(sourceID = aliases.real(it.sourceID))
            },
        )
        // 一段都落不到素材上的计划直接拒收，resolve 的警示一并带上。
        val resolved = FootageResolver.resolve(plan, indexes)
        // The error lists the rejection reason first, followed by every warning from the resolver.
        if (resolved.ranges.isEmpty()) {
            throw PlanValidationError(
                listOf("计划里一段都没有落到素材上") + resolved.warnings,
            )
        }
        // An unknown style ID is replaced with "clean" when at least one resolved range is SPEECH,
        // and with "none" otherwise; a style that is in captionStyles is kept as returned.
        if (plan.captionStyleID !in captionStyles) {
            plan = plan.copy(captionStyleID =
                if (resolved.ranges.any { it.kind == PlacedRange.Kind.SPEECH }) "clean" else "none")
        }
        return FootageEditorResult(plan, args.note, resolved.warnings, 1)
    }

    /**
     * 时长偏离目标时带着返工指令重出一版，更接近目标的那版胜出（平手取返工版）；
     * 返工失败时保留首版并加一条警示。
     */
    private suspend fun reworkIfOffTarget(
        firstResult: FootageEditorResult,
        brief: FootageBrief,
        catalog: String,
        indexes: Map<String, FootageIndex>,
        aliases: SourceAliases,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        onRework: (() -> Unit)?,
    ): FootageEditorResult {
        val target = brief.targetDurationSeconds
        // The total is measured from resolved ranges, so segments that fail to resolve add nothing
        // to the duration.
        val firstTotal = FootageResolver.total(
            FootageResolver.resolve(firstResult.plan, indexes).ranges,
        )
        // A null deviation means no rework, so the first result is returned as is, with round 1
        // and without calling onRework.
        val deviation = FootageResolver.durationDeviation(firstResult.plan, brief, indexes)
            ?: return firstResult
        // The callback fires only when a rework request is about to be sent.
        onRework?.invoke()  // 返工即将开始
        // 进入返工后，不管留哪一版都记作第二轮结果。
        var reworked = firstResult.copy(firstResult.plan, firstResult.note, firstResult.warnings, 2)
        val rework = reworkInstruction(firstTotal, target, deviation)
        try {
            // The first plan is passed in as the current plan, so the model edits it rather than
            // starting over.
            val reworkResult = run(
                revisionMessages(rework, firstResult.plan, brief, catalog,
                    aliases, captionStyles, history),
                indexes, aliases, captionStyles,
            )
            val reworkTotal = FootageResolver.total(
                FootageResolver.resolve(reworkResult.plan, indexes).ranges,
            )
            // Ties go to the rework. With a target of 60, a first total of 80 and a rework total
            // of 40 are both 20 seconds off, so the rework is kept.
            if (abs(reworkTotal - target) <= abs(firstTotal - target)) {
                reworked = reworkResult.copy(reworkResult.plan, reworkResult.note, reworkResult.warnings, 2)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the general catch below does not turn a cancelled
            // coroutine into a normal result.
            throw e
        } catch (e: Exception) {
            // On any other failure the first plan is returned with round 2 and a rework-failed
            // note, and the reworked and still-off notes are not added.
            return reworked.copy(warnings = reworked.warnings +
                PlanDuration.reworkFailedNote(firstTotal, target))
        }
        // The reworked note is appended even when the first version won the comparison.
        val msgs = reworked.warnings.toMutableList()
        msgs.add(PlanDuration.reworkedNote(firstTotal, target))
        val reworkedTotal = FootageResolver.total(
            FootageResolver.resolve(reworked.plan, indexes).ranges,
        )
        // The kept version is checked again, and if it still deviates, a still-off note with its
        // measured total is added.
        if (FootageResolver.durationDeviation(reworked.plan, brief, indexes) != null) {
            msgs.add(PlanDuration.stillOffNote(reworkedTotal, target))
        }
        return reworked.copy(warnings = msgs)
    }

    /** 别名化的 Brief 拷贝（propose/revise/review 同用）。 */
    private fun aliased(brief: FootageBrief, aliases: SourceAliases) = brief.copy(
        scriptDraft = brief.scriptDraft.map {
            // Script draft entries with no alias keep their real source ID.
            it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID)
        },
    )

    private fun json(brief: FootageBrief): String =
        dordarexJson.encodeToString(FootageBrief.serializer(), brief)

    private fun json(plan: FootagePlan): String =
        dordarexJson.encodeToString(FootagePlan.serializer(), plan)

    companion object {
        /**
         * 计划的分段编号表：用户说的"第 n 段"就是这里的第 n 段。
         * 镜头区间用 ⟦⟧，句子区间用 ⟨⟩。
         */
        fun segmentTable(plan: FootagePlan): String =
            if (plan.segments.isEmpty()) {
                "（当前计划还没有分段）"
            } else {
                // Numbering starts at 1 to match how users refer to "segment n".
                plan.segments.mapIndexed { i, s ->
                    val range = when (val k = s.kind) {
                        is SegmentKind.Shots -> "⟦${k.start}⟧–⟦${k.end}⟧"
                        is SegmentKind.Sentences -> "⟨${k.start}⟩–⟨${k.end}⟩"
                        // A segment with no kind still gets a row, shown as empty, so later
                        // segments keep their numbers.
                        null -> "（空）"
                    }
                    "第 ${i + 1} 段：${s.sourceID} $range ${s.purpose}"
                }.joinToString("\n")
            }

        /** 返工指令：实测时长、目标时长与 ±25% 的窗口，再按偏长/偏短给出方向。 */
        fun reworkInstruction(
            total: Double, targetSeconds: Int, deviation: PlanDuration.Deviation,
        ): String {
            // The measured total is rounded half away from zero, so 82.5 seconds is shown as 83.
            val measured = total.roundHalfAwayFromZero().toInt()
            // The window bounds are truncated by toInt. A 7-second target gives 5.25 → 5 and 8.75
            // → 8, while a target of 60 gives 45–75.
            val low = (targetSeconds * 0.75).toInt()
            val high = (targetSeconds * 1.25).toInt()
            val opener = "成片实测约 $measured 秒，目标 $targetSeconds 秒（允许 ±25%，即 $low–$high 秒）。"
            // Each deviation direction gets its own wording, and both tell the model to leave the
            // other segments unchanged.
            val instruction = when (deviation) {
                PlanDuration.Deviation.TOO_LONG ->
                    "偏长：删掉信息增量最低的整段（镜头段或旁白段），" +
                    "或缩短镜头段的起止序号；不要改别的段。"
                PlanDuration.Deviation.TOO_SHORT ->
                    "偏短：从素材目录里补整个镜头或整句旁白成新的段；" +
                    "不要改别的段。"
            }
            return opener + instruction
        }
    }
}
