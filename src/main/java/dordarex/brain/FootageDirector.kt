/*
 * Drives two tool-call exchanges with the model over a footage catalog, both sent through
 * ToolCallRetry. diagnose sends one user message built from facts, catalog and contact sheets,
 * forces diagnose_footage, and trims the options it gets back. proposeBrief builds system prompt,
 * prior history and the new user turn, then loops: each pass offers propose_brief and ask_user,
 * plus inspect_shots while a frame provider exists and rounds remain. An inspect call appends an
 * assistant and a user message carrying the fetched frames and loops again, while the other two
 * tools end the loop with a result.
 */
package dordarex.brain

import dordarex.protocol.FootageBrief
import dordarex.protocol.FootageDiagnosis
import dordarex.protocol.dordarexJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/** 素材诊断 + 剪辑方案辩论：手写 prompt + 工具，走 [ToolCallRetry] 校验/重试。
 *  方案辩论可以让模型调 inspect_shots 取帧，取帧结果写进对话后再继续，
 *  直到模型用 propose_brief 出方案或用 ask_user 反问；取帧轮次有上限。 */
class FootageDirector(
    private val transport: LLMTransport,
    private val prompts: FootagePrompts,
    private val model: String,
) {

    /** diagnose 结果校验：选项为空视为参数错误，交给 [ToolCallRetry] 重试。 */
    private fun check(d: FootageDiagnosis) {
        if (d.options.isEmpty()) {
            throw SerializationException("options 为空，至少要给两种剪法")
        }
    }

    /** 素材体检：强制一次 diagnose_footage，返回结构化体检单。 */
    suspend fun diagnose(
        catalog: String,
        facts: List<String>,
        sheets: List<ChatImage>,
    ): FootageDiagnosis {
        // The facts section is left out entirely when there are none, and the closing notice
        // depends on whether any contact sheets are attached.
        val parts = buildString {
            if (facts.isNotEmpty()) {
                append("原片事实：\n")
                append(facts.joinToString("\n") { "- $it" })
                append("\n\n")
            }
            append("素材目录：\n$catalog")
            if (sheets.isEmpty()) {
                append("\n\n$blindNotice")
            } else {
                append("\n\n下面是联系表：每格左上角的 S1 ⟦3⟧ 对应目录里的镜头。先看画面再判断。$sheetCapNotice")
            }
        }
        val messages = listOf(
            ChatMessagePayload.system(prompts.diagnose),
            ChatMessagePayload.user(parts, sheets),
        )
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(FootageTools.tool("diagnose_footage")),
            toolChoice = ToolChoice.Required("diagnose_footage"),
        )
        // The validator decodes and checks each candidate call; its decoded value is not kept, so
        // the accepted payload is decoded again below.
        val payload = ToolCallRetry.send(request, setOf("diagnose_footage"), transport) {
            check(dordarexJson.decodeFromString<FootageDiagnosis>(it.argumentsJSON))
        }
        val diagnosis = dordarexJson.decodeFromString<FootageDiagnosis>(payload.argumentsJSON)
        // 选项多于上限时截断。
        if (diagnosis.options.size > maxOptions) {
            // For example, five options become the first three, in the order the model gave them.
            return diagnosis.copy(options = diagnosis.options.take(maxOptions))
        }
        return diagnosis
    }

    /**
     * 剪辑方案辩论。[history] 接在系统消息之后、本轮用户消息之前。
     * 模型想看画面时调 inspect_shots 取帧，结果续上后再出方案；也可以用 ask_user 反问用户。
     */
    suspend fun proposeBrief(
        goal: String,
        catalog: String,
        facts: List<String>,
        sheets: List<ChatImage>,
        history: List<ChatMessagePayload>,
        aliases: SourceAliases,
        frameProvider: (suspend (List<ShotRequest>) -> List<ChatImage>)?,
    ): FootageDirectorOutcome {
        // A blank or whitespace-only goal is replaced with an instruction to propose based on the
        // footage itself.
        val parts = buildString {
            append("用户目标：")
            append(goal.trim().ifEmpty { "（用户没有说明，按素材内容给出你的建议）" })
            if (facts.isNotEmpty()) {
                append("\n\n原片事实：\n")
                append(facts.joinToString("\n") { "- $it" })
            }
            append("\n\n素材目录：\n$catalog")
            if (sheets.isEmpty()) {
                append("\n\n$blindNotice")
            } else {
                append("\n\n下面是联系表：每格左上角的 S1 ⟦3⟧ 对应目录里的镜头。先看画面再写方案，把观察写进 visualNotes。$sheetCapNotice")
            }
        }
        // The order is system prompt, then history, then this turn's user message; later inspect
        // rounds keep appending to this same list.
        val messages = mutableListOf(ChatMessagePayload.system(prompts.directorSystemMessage))
        messages.addAll(history)
        messages.add(ChatMessagePayload.user(parts, sheets))

        // inspect_shots 至多 maxInspectRounds 轮，到上限后只提供 propose_brief / ask_user。
        var inspectRounds = 0
        while (true) {
            // inspect_shots is offered only when a frameProvider is given and fewer than
            // maxInspectRounds rounds have run, so without a provider the loop makes a single
            // send.
            val offerInspect = frameProvider != null && inspectRounds < maxInspectRounds
            val tools = buildList {
                add(FootageTools.tool("propose_brief"))
                add(FootageTools.tool("ask_user"))
                if (offerInspect) add(FootageTools.tool("inspect_shots"))
            }
            // Kept in step with the tool list above; for example, after two inspect rounds both
            // hold only propose_brief and ask_user.
            val expected = buildSet {
                add("propose_brief")
                add("ask_user")
                if (offerInspect) add("inspect_shots")
            }
            val request = ChatRequest(
                model = model,
                messages = messages.toList(),
                tools = tools,
                toolChoice = ToolChoice.Auto, // 由模型自己选调哪个工具
            )
            // The argument type is picked by tool name, and any name other than propose_brief or
            // inspect_shots is decoded as QuestionArguments.
            val payload = ToolCallRetry.send(request, expected, transport) {
                when (it.name) {
                    "propose_brief" -> dordarexJson.decodeFromString<BriefArguments>(it.argumentsJSON)
                    "inspect_shots" -> dordarexJson.decodeFromString<InspectArguments>(it.argumentsJSON)
                    else -> dordarexJson.decodeFromString<QuestionArguments>(it.argumentsJSON)
                }
            }

            when (payload.name) {
                "propose_brief" -> {
                    // 把方案里的别名换回真实 id。
                    val args = dordarexJson.decodeFromString<BriefArguments>(payload.argumentsJSON)
                    // Only the scriptDraft entries have their sourceID mapped to real ids; the
                    // other brief fields pass through as the model wrote them.
                    val brief = args.brief.copy(
                        scriptDraft = args.brief.scriptDraft.map {
                            it.copy(sourceID = aliases.real(it.sourceID))
                        },
                    )
                    return FootageDirectorOutcome.BriefReady(brief, args.note)
                }
                "ask_user" -> {
                    val args = dordarexJson.decodeFromString<QuestionArguments>(payload.argumentsJSON)
                    return FootageDirectorOutcome.Question(args.question)
                }
                "inspect_shots" -> {
                    // If inspect_shots arrives while no provider exists, it is handled the same
                    // way as any other unexpected tool.
                    val provider = frameProvider ?: throw BrainError.ModelAskedUnexpectedTool(payload.name)
                    val args = dordarexJson.decodeFromString<InspectArguments>(payload.argumentsJSON)
                    // At most maxShotsPerRound shots are kept, e.g. 14 requested become the first
                    // 10, and aliases are resolved to real ids before fetching.
                    val requests = args.shots.take(maxShotsPerRound).map {
                        ShotRequest(sourceID = aliases.real(it.sourceID), shot = it.shot)
                    }
                    // 取帧失败不终止辩论：告诉模型失败，让它直接出方案或反问。
                    var failure: String? = null
                    var images: List<ChatImage> = emptyList()
                    try {
                        images = provider(requests)
                    } catch (e: CancellationException) {
                        throw e // 取消信号不能被当成"取帧失败"吞掉
                    } catch (e: Exception) {
                        // Only the first 60 characters of the exception message, or of its
                        // toString when the message is null, go back to the model.
                        failure = (e.message ?: e.toString()).take(60)
                    }

                    // The assistant turn restates the request using alias names again, falling
                    // back to the real id when no alias is known, so the model sees the names it
                    // used.
                    val assistantText = buildString {
                        append("我要看这些镜头：")
                        append(requests.joinToString("、") {
                            val alias = aliases.realToAlias[it.sourceID] ?: it.sourceID
                            "源 $alias ⟦${it.shot}⟧"
                        })
                        args.reason?.trim()?.takeIf { it.isNotEmpty() }?.let { append("，想确认$it") }
                    }
                    messages.add(ChatMessagePayload.assistant(assistantText))

                    // The counter rises even when fetching fails or returns nothing, so failed
                    // rounds still count; the cap note is added on the round that reaches the
                    // limit, here the second.
                    inspectRounds++
                    val userText = when {
                        failure != null -> "画面取不到（$failure），请直接出方案或提问。"
                        images.isEmpty() -> "你要的镜头一张都取不到（镜头序号可能不存在），请直接出方案或提问。"
                        else -> buildString {
                            append("你要的镜头（共 ${images.size} 张）：\n")
                            append(images.joinToString("\n") { it.caption })
                            append("\n看完请继续：出方案用 propose_brief，需要问用户用 ask_user。")
                        }
                    } + if (inspectRounds >= maxInspectRounds) {
                        "\n画面已看到上限，不能再要图了。"
                    } else ""
                    // The images, possibly none, travel with this user message, and the next pass
                    // re-sends the whole grown list.
                    messages.add(ChatMessagePayload.user(userText, images))
                }
                else -> throw BrainError.ModelAskedUnexpectedTool(payload.name)
            }
        }
    }

    /**
     * These are the argument shapes for the three model tools, each decoded from a call's
     * argumentsJSON.
     */
    @Serializable
    private data class BriefArguments(val brief: FootageBrief, val note: String)

    @Serializable
    private data class QuestionArguments(val question: String)

    @Serializable
    private data class InspectArguments(
        val shots: List<ShotRequest>,
        val reason: String? = null,
    )

    companion object {
        /** 方案辩论中最多取帧的轮数。 */
        const val maxInspectRounds = 2

        /** 单次 inspect_shots 最多取几个镜头。 */
        const val maxShotsPerRound = 10

        /** diagnose 返回的选项上限。 */
        const val maxOptions = 3

        const val blindNotice =
            "你看不到画面（当前模型不支持看图或没有截图），只按目录里的标签和时长判断，visualNotes 写「未看画面」。"

        const val sheetCapNotice = "联系表只放得下前 216 个镜头，没入图的镜头只按目录里的文字判断。"
    }
}
