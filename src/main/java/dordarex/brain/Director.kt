/*
 * Asks a language model, through tool calls, to turn transcripts into either a single brief, a
 * list of topics or a question for the user. proposeBrief builds one prompt in which the model
 * sees aliases instead of real source IDs, then loops. Each pass sends the growing message list
 * through ToolCallRetry with a validator, and the chosen tool decides the outcome. An
 * inspect_frames call fetches images through frameProvider and appends an assistant turn and a
 * user turn before looping again, for at most maxInspectRounds rounds. Every name the model
 * returns is mapped back to the real ID before it leaves this class.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.dordarexJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * Holds only immutable configuration, so each proposeBrief call keeps its own messages, counter
 * and aliases.
 */
class Director(
    private val transport: LLMTransport,
    private val profile: DirectorProfile,
    private val model: String,
) {
    /**
     * Argument shapes for the four tools; each is decoded once by the validator and again when the
     * call is handled.
     */
    @Serializable private data class BriefArguments(val brief: Brief, val note: String)
    @Serializable private data class QuestionArguments(val question: String)
    @Serializable private data class InspectArguments(
        val frames: List<FrameRequest>,
        val reason: String? = null,
    )
    @Serializable private data class TopicsArguments(val topics: List<Topic>, val note: String)

    /**
     * Throws the same exception type as a JSON decode failure, so the validator treats an empty
     * topic list like malformed arguments.
     */
    private fun check(args: TopicsArguments) {
        if (args.topics.isEmpty()) {
            throw SerializationException("topics 为空，至少要给一条选题")
        }
    }

    // 看画面：模型可自主 inspect_frames 取关键帧（≤2 轮），也可直接 brief/topics/ask
    suspend fun proposeBrief(
        transcripts: List<Transcript>,
        userGoal: String,
        history: List<ChatMessagePayload>,
        facts: List<String> = emptyList(),
        keyframes: List<ChatImage> = emptyList(),
        capabilities: String = "",
        frameProvider: (suspend (List<FrameRequest>) -> List<ChatImage>)? = null,
        onInspect: ((Int) -> Unit)? = null,   // 开始看图时回调本轮请求的帧数
    ): DirectorOutcome {
        // A blank or whitespace-only goal trims to empty and gets the placeholder text.
        val goal = userGoal.trim()
        // Built from the transcripts' source IDs and used to translate in both directions: script
        // lines, frame requests and image captions.
        val aliases = SourceAliases(transcripts.map { it.sourceID })
        val userText = buildString {
            append("用户目标：")
            append(goal.ifEmpty { "（用户没有说明，按素材内容给出你的建议）" })
            if (facts.isNotEmpty()) {
                append("\n\n原片事实：\n")
                append(facts.joinToString("\n") { "- $it" })
            }
            if (capabilities.isNotEmpty()) append("\n\n$capabilities")
            // If MotionCatalog throws, the motion section is left out instead of failing the
            // request.
            val motionPrompt = runCatching { MotionCatalog.promptText() }.getOrNull()
            if (!motionPrompt.isNullOrEmpty()) {
                append("\n\n")
                append(motionPrompt)
            }
            append("\n\n逐字稿：\n")
            append(TranscriptFormatter.promptText(aliases.aliased(transcripts)))
            append(
                if (keyframes.isNotEmpty())
                    "\n\n下面是关键帧截图，每张前面标了时间点。先看画面再写方案，把观察写进 visualNotes。"
                else "\n\n" + blindNotice
            )
        }
        // Order is system prompt, prior history, then this turn's text with keyframes; each
        // inspect round appends one assistant and one user message.
        val messages = mutableListOf(ChatMessagePayload.system(profile.directorSystemMessage))
        messages += history
        messages += ChatMessagePayload.user(userText, keyframes)

        var inspectRounds = 0
        // Leaves only by return or throw.
        while (true) {
            // 有取帧能力且看图轮数未到上限时，才提供 inspect_frames
            val useFrames = inspectRounds < maxInspectRounds && frameProvider != null
            val offered = mutableListOf(
                ToolCatalog.tool("propose_brief", true),
                ToolCatalog.tool("ask_user", true),
                ToolCatalog.tool("propose_topics", true),
            )
            // Kept in step with offered so ToolCallRetry knows which names are valid.
            val offeredNames = mutableSetOf("propose_brief", "ask_user", "propose_topics")
            if (useFrames) {
                offered += ToolCatalog.tool("inspect_frames", true)
                offeredNames += "inspect_frames"
            }
            val request = ChatRequest(
                model = model,
                messages = messages.toList(),
                tools = offered,
                toolChoice = ToolChoice.Auto,
            )
            // 校验形状：参数能解析、topics 非空，不合格交给 ToolCallRetry 处理
            val call = ToolCallRetry.send(request, offeredNames, transport) { c ->
                when (c.name) {
                    "propose_brief" -> dordarexJson.decodeFromString<BriefArguments>(c.argumentsJSON)
                    "inspect_frames" -> dordarexJson.decodeFromString<InspectArguments>(c.argumentsJSON)
                    "propose_topics" -> check(dordarexJson.decodeFromString<TopicsArguments>(c.argumentsJSON))
                    else -> dordarexJson.decodeFromString<QuestionArguments>(c.argumentsJSON)
                }
            }
            when (call.name) {
                "propose_brief" -> {
                    // Decoding again cannot fail here, because the validator already accepted the
                    // same JSON.
                    val args = dordarexJson.decodeFromString<BriefArguments>(call.argumentsJSON)
                    // 真名复原：模型只见过别名，脚本行换回真名
                    return DirectorOutcome.BriefReady(
                        args.brief.copy(scriptDraft = aliases.realizedLines(args.brief.scriptDraft)),
                        args.note,
                    )
                }
                "ask_user" -> {
                    val args = dordarexJson.decodeFromString<QuestionArguments>(call.argumentsJSON)
                    return DirectorOutcome.Question(args.question)
                }
                "propose_topics" -> {
                    val args = dordarexJson.decodeFromString<TopicsArguments>(call.argumentsJSON)
                    // Keeps the non-empty rule on the path that returns topics.
                    check(args)
                    var topics = args.topics.map {
                        it.copy(brief = it.brief.copy(
                            scriptDraft = aliases.realizedLines(it.brief.scriptDraft),
                        ))
                    }
                    var note = args.note
                    // 上限执行：超出取前 maxTopics 并点明，不静默吞丢
                    if (topics.size > maxTopics) {
                        topics = topics.take(maxTopics)
                        note += "（只保留前 $maxTopics 条）"
                    }
                    return DirectorOutcome.Topics(topics, note)
                }
                "inspect_frames" -> {
                    // Without a provider the tool was never offered, so reaching here is treated
                    // as an unexpected tool.
                    val provider = frameProvider
                        ?: throw BrainError.ModelAskedUnexpectedTool(call.name)
                    val args = dordarexJson.decodeFromString<InspectArguments>(call.argumentsJSON)
                    // For example, 14 requested frames are cut to 10, and each alias is turned
                    // back into a real source ID for the provider.
                    val frames = args.frames.take(maxFramesPerRound).map {
                        FrameRequest(aliases.real(it.sourceID), it.sentence)
                    }
                    // Reports the count after truncation.
                    onInspect?.invoke(frames.size)
                    // 取不到就把原因回填给模型，不让整轮失败
                    var images: List<ChatImage> = emptyList()
                    var failure: String? = null
                    try {
                        // Captions from the provider may contain real names, so they are
                        // re-aliased before the model sees them.
                        images = provider(frames).map {
                            ChatImage(it.jpeg, aliased(it.caption, aliases))
                        }
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { failure = (e.message ?: e.toString()).take(60) }
                    // 以助手口吻记下本轮要看的画面，下一轮上下文跟得上
                    val asked = frames.joinToString("、") { r ->
                        "源 ${aliases.realToAlias[r.sourceID] ?: r.sourceID} 句 ⟨${r.sentence}⟩"
                    }
                    messages += ChatMessagePayload.assistant(
                        buildString {
                            append("我要看这些画面：").append(asked)
                            args.reason?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                append("，想确认").append(it)
                            }
                        }
                    )
                    // Counted whether or not images arrived, so a failed fetch still uses up a
                    // round.
                    inspectRounds++
                    messages += ChatMessagePayload.user(buildString {
                        // Failure takes priority, then the no-images case; only real images list
                        // their captions.
                        when {
                            failure != null -> append(
                                "画面取不到（$failure），请直接出方案或提问。"
                            )
                            images.isEmpty() -> append(
                                "你要的画面一张都取不到（句序号可能不存在），请直接出方案或提问。"
                            )
                            else -> {
                                append("你要的画面（共 ${images.size} 张）：\n")
                                append(images.joinToString("\n") { it.caption })
                                append("\n看完请继续：出方案用 propose_brief（用户要切多条就用 propose_topics），需要问用户用 ask_user。")
                            }
                        }
                        // Sent on the last allowed round, matching the next pass where
                        // inspect_frames is no longer offered.
                        if (inspectRounds >= maxInspectRounds) append("\n画面已看到上限，不能再要图了。")
                    }, images)
                }
                else -> throw BrainError.ModelAskedUnexpectedTool(call.name)
            }
        }
    }

    companion object {
        const val maxInspectRounds = 2
        const val maxFramesPerRound = 10
        const val maxTopics = 8
        const val blindNotice =
            "你看不到画面（当前模型不支持看图或没有关键帧），visualNotes 写「未看画面」。"

        // 把说明里的真名换成别名，长名先换，避免短名截断长名
        internal fun aliased(caption: String, aliases: SourceAliases): String {
            var s = caption
            for (real in aliases.realToAlias.keys.sortedByDescending { it.length }) {
                // The continue covers a key whose alias is missing.
                val alias = aliases.realToAlias[real] ?: continue
                s = s.replace(real, alias)
            }
            return s
        }
    }
}
