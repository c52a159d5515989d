/*
 * Turns a user's idea, or a change request on an existing storyboard, into a chat request whose
 * answer must come back as a tool call, then maps that call to a question or a normalized
 * storyboard. Both propose and revise only build the user text and hand it to run. Run assembles
 * messages and tools, sends them through ToolCallRetry, and decodes the arguments of the returned
 * call. The tools list, the tool choice and the set of expected names all follow allowQuestion and
 * have to change together.
 */
package dordarex.brain

import dordarex.protocol.Storyboard
import dordarex.protocol.StoryboardNormalizer
import dordarex.protocol.VisualTier
import dordarex.protocol.dordarexJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * 创作决策器：通过工具调用让模型给出分镜（`propose_storyboard`），
 * 仅在允许提问时才开放 `ask_user`。拿到分镜后做归一化。
 */
class CreationDirector(
    private val transport: LLMTransport,
    private val prompts: CreationPrompts,
    private val model: String,
    private val tier: VisualTier,
    private val motionCatalog: String = "",
) {
    /**
     * Entry for a first draft. It is the only path where the model may answer with a question
     * instead of a storyboard.
     */
    suspend fun propose(
        idea: String,
        history: List<ChatMessagePayload>,
        allowQuestion: Boolean,
    ): CreationDirectorOutcome {
        val trimmed = idea.trim()
        // The idea is trimmed first, so an input of only spaces counts as empty and is replaced by
        // a fallback asking for a common knowledge-sharing short.
        val userText = "用户的想法：" + trimmed.ifEmpty { "（用户没有说明，按常见的知识分享短片给出你的建议）" }
        return run(userText, history, allowQuestion)
    }

    /**
     * 在当前分镜基础上按用户的修改要求重新出分镜；不开放提问。
     */
    suspend fun revise(
        instruction: String,
        current: Storyboard,
        idea: String,
        history: List<ChatMessagePayload>,
    ): CreationDirectorOutcome {
        // The scene table comes before the JSON so that a phrase like "scene 3" in the instruction
        // can be matched to the numbering the model sees.
        val userText = buildString {
            append("用户最初的想法：\n").append(idea)
            append("\n\n当前各场编号（用户说\"第 n 场\"指的就是这里的 n）：\n")
            append(StoryboardNormalizer.sceneTable(current))
            append("\n\n当前分镜（用户已经看过成片，现在要在这个基础上改；没提到的场原样保留）：\n")
            append(dordarexJson.encodeToString(current))
            append("\n\n用户的修改要求：\n").append(instruction)
        }
        return run(userText, history, allowQuestion = false)
    }

    private suspend fun run(
        userText: String,
        history: List<ChatMessagePayload>,
        allowQuestion: Boolean,
    ): CreationDirectorOutcome {
        // The system prompt comes first, then the earlier turns in their order, then the new user
        // text last.
        val messages = buildList<ChatMessagePayload> {
            add(ChatMessagePayload.system(prompts.directorSystemMessage(tier, motionCatalog)))
            addAll(history)
            add(ChatMessagePayload.user(userText))
        }
        val tools = buildList<ToolDefinition> {
            add(CreationTools.tool("propose_storyboard"))
            if (allowQuestion) add(CreationTools.tool("ask_user"))
        }
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = tools,
            // 允许提问时两个工具都开放、由模型自选；否则钉死 propose_storyboard
            toolChoice = if (allowQuestion) ToolChoice.Auto
                         else ToolChoice.Required("propose_storyboard"),
        )
        // This set repeats the tool names offered above. Adding a tool there without adding it
        // here, or the reverse, makes the two disagree.
        val expected = buildSet {
            add("propose_storyboard")
            if (allowQuestion) add("ask_user")
        }

        // The callback decodes each candidate call. On storyboard calls it also runs
        // StoryboardNormalizer.check, so the arguments are parsed again after a call is chosen.
        val outcome = ToolCallRetry.send(request, expected, transport) { call ->
            if (call.name == "propose_storyboard")
                StoryboardNormalizer.check(storyboardArguments(call).storyboard)
            else
                dordarexJson.decodeFromString<QuestionArguments>(call.argumentsJSON)
        }
        // Any call name other than ask_user falls into the storyboard branch.
        return when (outcome.name) {
            "ask_user" ->
                CreationDirectorOutcome.Question(
                    dordarexJson.decodeFromString<QuestionArguments>(outcome.argumentsJSON).question,
                )
            else -> {
                val argument = storyboardArguments(outcome)
                // Normalization is tied to the tier, and the repairs it reports are passed on to
                // the caller alongside the plan.
                val (plan, repairs) = StoryboardNormalizer.normalize(argument.storyboard, tier)
                CreationDirectorOutcome.StoryboardReady(plan, argument.note, repairs)
            }
        }
    }

    /** 解析 propose_storyboard 的参数，兼容带 storyboard 包装与裸分镜两种形式。 */
    private fun storyboardArguments(call: ToolCallPayload): StoryboardArguments =
        dordarexJson.decodeFromString(StoryboardArgumentsSerializer, call.argumentsJSON)

    @Serializable
    private data class StoryboardArguments(
        val storyboard: Storyboard,
        val note: String = "",
    )

    @Serializable
    private data class QuestionArguments(val question: String)

    /** 兼容带包装与裸顶层两种参数场景。 */
    private object StoryboardArgumentsSerializer :
        JsonTransformingSerializer<StoryboardArguments>(StoryboardArguments.serializer()) {
        // Wraps bare arguments. For example, {"scenes":[…],"note":"n"} becomes
        // {"storyboard":{"scenes":[…],"note":"n"},"note":"n"}.
        override fun transformDeserialize(element: JsonElement): JsonElement {
            val obj = element.jsonObject
            // Arguments that already have a storyboard key pass through unchanged.
            if (obj.containsKey("storyboard")) return obj
            return buildJsonObject {
                put("storyboard", obj)
                obj["note"]?.let { put("note", it) }
            }
        }
    }
}
