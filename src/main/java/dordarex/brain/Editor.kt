/*
 * Asks a language model, through a forced tool call, for a sentence-level edit plan, and checks
 * that plan against the brief's target duration. proposePlan and revisePlan build a Chinese prompt
 * in which source ids are swapped for aliases, then hand it to run. run decodes the tool
 * arguments, maps aliases back to real ids, resolves clips leniently and validates the plan.
 * reworkIfOffTarget then may request one revision and keeps whichever result lands nearer the
 * target. review is a separate forced tool call that judges a finished plan and stamps the turn's
 * instruction onto the result.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.EditPlan
import dordarex.protocol.PlanDuration
import dordarex.protocol.PlanValidator
import dordarex.protocol.SentenceClipResolver
import dordarex.protocol.SentencePlan
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.dordarexJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Holds no per-call state beyond its constructor values; each call builds its own SourceAliases
 * from the transcripts it receives.
 */
class Editor(
    private val transport: LLMTransport,
    private val profile: DirectorProfile,
    private val model: String,
) {
    // Accepts either {"plan": {...}, "note": "..."} or the plan's fields at the top level next to "note".
    private fun decodePlanArguments(argumentsJSON: String): PlanArguments {
        // Arguments that are not a JSON object throw here.
        val root = dordarexJson.parseToJsonElement(argumentsJSON).jsonObject
        // A missing, non-primitive or non-string "note" becomes an empty note.
        val note = (root["note"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
        // Without a "plan" key, everything except "note" is treated as the plan, so
        // {"clips":[…],"note":"x"} decodes as the plan {"clips":[…]}.
        val planElement: JsonElement = root["plan"] ?: JsonObject(root - "note")
        // Decoding failures throw, which is what lets the retry loop in run reject a reply.
        return PlanArguments(dordarexJson.decodeFromJsonElement(SentencePlan.serializer(), planElement), note)
    }

    suspend fun proposePlan(
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        capabilities: String = "",
        onRework: (() -> Unit)? = null,
    ): EditorResult {
        // The prompt refers to sources by their aliases — see SourceAliases.
        val aliases = SourceAliases(transcripts)
        // Caption styles are sorted so the prompt text is the same for the same set; an empty
        // capabilities string just leaves a blank line.
        val user = listOf(
            "创作方案（Brief）：",
            json(aliasedBrief(brief, aliases)),
            "",
            "可用字幕样式：${captionStyles.sorted().joinToString(", ")}",
            capabilities,
            "",
            "逐字稿：",
            transcriptText(aliases.aliased(transcripts)),
        ).joinToString("\n")

        // A first proposal has no chat history, so the rework step receives an empty history too.
        val messages = listOf(ChatMessagePayload.system(profile.editorSystemMessage), ChatMessagePayload.user(user))
        return reworkIfOffTarget(
            run(messages, transcripts, captionStyles),
            brief, transcripts, captionStyles, emptyList(), capabilities, onRework,
        )
    }

    /**
     * Source ids with no alias pass through unchanged, both here and in revisionMessages.
     */
    private fun aliasedBrief(brief: Brief, aliases: SourceAliases) = brief.copy(
        scriptDraft = brief.scriptDraft.map { it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID) },
    )

    suspend fun revisePlan(
        instruction: String,
        currentPlan: SentencePlan,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload> = emptyList(),
        capabilities: String = "",
        onRework: (() -> Unit)? = null,
    ): EditorResult {
        // Unlike proposePlan, the prompt carries the current plan and the instruction, and prior
        // history is replayed.
        val messages = revisionMessages(
            instruction, currentPlan, brief, transcripts, captionStyles, history, capabilities,
        )
        return reworkIfOffTarget(
            run(messages, transcripts, captionStyles),
            brief, transcripts, captionStyles, history, capabilities, onRework,
        )
    }

    private fun revisionMessages(
        instruction: String,
        currentPlan: SentencePlan,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        capabilities: String,
    ): List<ChatMessagePayload> {
        val aliases = SourceAliases(transcripts)
        // The current plan is aliased with the same mapping as the brief and transcripts, so all
        // three agree within one prompt.
        val aliasedPlan = currentPlan.copy(
            clips = currentPlan.clips.map { it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID) },
        )
        // The segment table comes before the plan JSON so that "第 n 段" in the instruction can be
        // matched to a 1-based clip position.
        val user = listOf(
            "创作方案（Brief）：",
            json(aliasedBrief(brief, aliases)),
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
            capabilities,
            "",
            "逐字稿：",
            transcriptText(aliases.aliased(transcripts)),
        ).joinToString("\n")
        // History sits between the system message and the new user message, keeping the new
        // request last.
        return listOf(ChatMessagePayload.system(profile.editorSystemMessage)) + history +
            ChatMessagePayload.user(user)
    }

    // If the plan lands off the brief's target duration, edit once more and
    // report the outcome in the warnings.
    private suspend fun reworkIfOffTarget(
        first: EditorResult,
        brief: Brief,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
        history: List<ChatMessagePayload>,
        capabilities: String,
        onRework: (() -> Unit)?,
    ): EditorResult {
        // A null deviation means the first plan is close enough; it is returned with attempts
        // still 1, and onRework is not called.
        val target = brief.targetDurationSeconds
        val available = transcripts.values.sumOf { it.duration }
        val firstTotal = PlanDuration.total(first.plan, transcripts)
        val deviation = PlanDuration.deviation(firstTotal, target, available)
            ?: return first
        onRework?.invoke()
        // The rework is built from the model's proposed clips, which run has already mapped to
        // real ids; revisionMessages re-aliases them. A null proposal becomes an empty plan.
        val firstPlan = SentencePlan(
            clips = first.plan.proposed ?: emptyList(),
            captionStyleID = first.plan.captionStyleID,
            titleCard = first.plan.titleCard,
            music = first.plan.music,
            aspect = first.plan.aspect,
        )
        val instruction = PlanDuration.reworkInstruction(firstTotal, target, deviation)
        // Attempts is 2 from here on, even if the rework request fails.
        var best = first.copy(attempts = 2)
        /** A failed rework request must not lose the plan already in hand. */
        fun giveUp() =
            best.copy(warnings = best.warnings + PlanDuration.reworkFailedNote(firstTotal, target))
        // Anything run throws, including validation failure of the reworked plan, falls back to
        // the first plan plus a failure note. Cancellation is rethrown so coroutine cancellation
        // is not swallowed.
        val second = try {
            run(
                revisionMessages(instruction, firstPlan, brief, transcripts, captionStyles, history, capabilities),
                transcripts, captionStyles,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return giveUp()
        }
        // A reworked plan whose duration cannot be computed is handled like a failed request.
        val reworkedTotal = try { PlanDuration.total(second.plan, transcripts) } catch (e: CancellationException) { throw e } catch (e: Exception) { return giveUp() }
        // Take the rework unless it lands further from the target than the first attempt.
        if (kotlin.math.abs(reworkedTotal - target) <= kotlin.math.abs(firstTotal - target)) best = second.copy(attempts = 2)
        // Warnings come from whichever result won; a note that a rework happened is always added.
        val warnings = best.warnings.toMutableList()
        warnings += PlanDuration.reworkedNote(firstTotal, target)
        val finalTotal = PlanDuration.total(best.plan, transcripts)
        // The still-off note is added only when the kept plan remains outside tolerance.
        if (PlanDuration.deviation(finalTotal, target, available) != null) {
            warnings += PlanDuration.stillOffNote(finalTotal, target)
        }
        return best.copy(warnings = warnings)
    }

    private suspend fun run(
        messages: List<ChatMessagePayload>,
        transcripts: Map<String, Transcript>,
        captionStyles: Set<String>,
    ): EditorResult {
        val aliases = SourceAliases(transcripts)
        // run and review both force exactly one tool, so the reply must be a call to it.
        val tool = ToolCatalog.tool("propose_plan", withMotion = true)
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(tool),
            toolChoice = ToolChoice.Required("propose_plan"),
        )
        // Replies whose arguments don't decode are rejected and retried.
        val result = ToolCallRetry.send(request, setOf("propose_plan"), transport) {
            decodePlanArguments(it.argumentsJSON)
        }
        // The accepted reply is decoded again here; the value built inside the retry check is not
        // kept.
        val args = decodePlanArguments(result.argumentsJSON)
        // The model proposed aliases; map them back to the real ids.
        val proposed = aliases.realized(args.plan.clips)
        // Lenient resolution returns usable clips together with warnings, rather than failing on
        // the clips it cannot place.
        val (clips, warnings) = SentenceClipResolver.resolveLenient(proposed, transcripts)
        // A caption style the model names that is not on offer is replaced with "clean".
        val captionStyleID = if (args.plan.captionStyleID in captionStyles) args.plan.captionStyleID else "clean"
        val plan = EditPlan(
            clips = clips,
            captionStyleID = captionStyleID,
            titleCard = args.plan.titleCard,
            music = args.plan.music,
            aspect = args.plan.aspect,
            proposed = proposed,
        )
        // Validation runs on the finished plan, and anything it throws propagates to the caller.
        PlanValidator.validate(plan, transcripts, captionStyles)
        // A single run counts as one attempt; reworkIfOffTarget raises this to 2.
        return EditorResult(plan = plan, note = args.note, attempts = 1, warnings = warnings)
    }

    suspend fun review(
        plan: EditPlan,
        planSummary: String,
        brief: Brief,
        facts: List<String>,
        instruction: String? = null,
        appliedSettings: String = "",
        settingsOnly: Boolean = false,
    ): ReviewResult {
        // Review uses the real brief and a prose summary, so no aliasing is involved.
        var user = listOf(
            "编导方案：",
            json(brief),
            "",
            "原片事实：",
            facts.joinToString("\n") { "- $it" },
            "",
            "你的成片计划：",
            planSummary,
        ).joinToString("\n")
        // Applied settings are mentioned only when there is an instruction; without one the prompt
        // has no instruction section.
        if (!instruction.isNullOrEmpty()) {
            user += "\n\n用户本轮的修改要求：\n$instruction"
            if (appliedSettings.isNotEmpty()) {
                user += "\n（其中设置类的部分 App 已经直接落实：$appliedSettings 判断 instructionHandled 时按成片实际状态算，这些不算剪辑师没做。）"
            }
        }
        val tool = ToolCatalog.tool("review_result", withMotion = true)
        val messages = listOf(ChatMessagePayload.system(profile.reviewSystemMessage), ChatMessagePayload.user(user))
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(tool),
            toolChoice = ToolChoice.Required("review_result"),
        )
        val result = ToolCallRetry.send(request, setOf("review_result"), transport) {
            dordarexJson.decodeFromString(ReviewResult.serializer(), it.argumentsJSON)
        }
        // The review is decoded from the accepted reply's arguments.
        val review = dordarexJson.decodeFromString(ReviewResult.serializer(), result.argumentsJSON)
        // Carry this turn's instruction and applied settings into the result.
        return review.copy(
            appliedSettings = appliedSettings,
            settingsOnly = settingsOnly,
            instruction = instruction ?: "",
        )
    }

    /**
     * Sorting by sourceID keeps the transcript order stable whatever the map's iteration order.
     */
    private fun transcriptText(transcripts: Map<String, Transcript>): String =
        TranscriptFormatter.promptText(transcripts.values.sortedBy { it.sourceID })

    private fun json(brief: Brief) = dordarexJson.encodeToString(Brief.serializer(), brief)

    private fun json(plan: SentencePlan) = dordarexJson.encodeToString(SentencePlan.serializer(), plan)

    /**
     * Holds the decoded plan and the model's note, which is empty when none was given.
     */
    data class PlanArguments(
        val plan: SentencePlan,
        val note: String,
    )

    companion object {
        /** Numbers the plan's segments the way the user refers to them ("第 n 段"). */
        internal fun segmentTable(plan: SentencePlan): String {
            // An empty plan gets a placeholder line rather than an empty table.
            if (plan.clips.isEmpty()) return "（当前计划还没有分段）"
            // Numbering is 1-based: the first clip is listed as "第 1 段", showing its source,
            // sentence range and purpose.
            return plan.clips.mapIndexed { i, c ->
                "第 ${i + 1} 段：${c.sourceID} ⟨${c.startSentence}⟩–⟨${c.endSentence}⟩ ${c.purpose}"
            }.joinToString("\n")
        }
    }
}
