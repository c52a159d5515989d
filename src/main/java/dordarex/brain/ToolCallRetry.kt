package dordarex.brain

/**
 * 工具调用的共用「一次重试」封装。
 *
 * [send] 把两层修复收敛到一处：
 * 1. 没出 tool_call → 注入补发句再要一次；
 * 2. decode 抛 [IllegalArgumentException]（arguments 不是合法 JSON）→ 把原话 + 错误信息喂回模型，请它只重发一次。
 *
 * 并验证工具名落在 [expecting]。
 */
object ToolCallRetry {
    /** 没出 tool_call 时追加给模型的 user message。 */
    const val toolCallNudge = "请现在直接调用工具给出结构化结果，不要再用文字描述。"

    /** arguments 非法 JSON 时追加给模型的 user message（带上错误信息）。 */
    fun badJSONNudge(error: String): String =
        "你刚才的工具参数不是合法 JSON（$error）。请重新调用同一个工具，只输出一次完整、合法的 JSON。" +
            "两种常见的写坏法：一是字符串里的引号多加了反斜杠转义；二是本该是数组的字段写成了字符串，或者数组的 ] 后面多写了一个引号。" +
            "请对着工具定义把每个字段的类型逐个核对一遍再输出。"

    /** LLM 回复的 finish_reason 为 length 时追加在错误信息后的标记。 */
    const val truncatedNote = "（模型输出被截断，finish_reason=length）"

    /**
     * 发送 [request] 并解码首个 tool_call，走补发与非法 JSON 重试两层修复；
     * [decode] 负责解析 arguments（解析失败抛 [IllegalArgumentException]）。返回解码成功的 tool_call。
     * @throws LLMError.NoToolCall 补发后仍无 tool_call（或重试仍无 tool_call）；[BrainError.ModelAskedUnexpectedTool] 工具名越界；
     *   重试后仍非法则 decode 的错误直接抛出。
     */
    suspend fun send(
        request: ChatRequest,
        expecting: Set<String>,
        transport: LLMTransport,
        decode: (ToolCallPayload) -> Unit,
    ): ToolCallPayload {
        val response = transport.send(request)
        // Tracks the response that produced the call, so the truncation note reflects the nudged
        // reply when one was needed.
        var producing = response
        val (call, messages) = response.firstToolCall?.let { it to request.messages } ?: run {
            // 没出 tool_call：把模型脱稿给的内容追为历史 assistant，再追一条 user 句催它调用，重发一次。
            val m = request.messages.toMutableList().apply {
                // Empty text is skipped rather than sent as a blank assistant message.
                response.text?.takeIf { it.isNotEmpty() }?.let { add(ChatMessagePayload.assistant(it)) }
                add(ChatMessagePayload.user(toolCallNudge))
            }
            val second = transport.send(request.copy(messages = m))
            producing = second
            val call = second.firstToolCall
                ?: throw LLMError.NoToolCall
            // Returns the nudged history so a bad-JSON retry continues from it.
            call to m
        }

        // Checked before decoding, so an unexpected tool's arguments are never parsed.
        if (call.name !in expecting) throw BrainError.ModelAskedUnexpectedTool(call.name)

        // decode 抛错 → arguments 非法 JSON：把原话 + 错误信息喂回模型，请它只重发一次
        try {
            decode(call)
        } catch (e: IllegalArgumentException) {
            // finish_reason=length 时在错误信息后注明输出被截断
            val detail = shortDescription(e) +
                (if (producing.finishReason == "length") truncatedNote else "")
            val retry = messages.toMutableList().apply {
                add(ChatMessagePayload.assistant(call.argumentsJSON))
                add(ChatMessagePayload.user(badJSONNudge(detail)))
            }
            // There is no nudge here: at most three sends in total, and a missing call now throws.
            val retried = transport.send(request.copy(messages = retry)).firstToolCall
                ?: throw LLMError.NoToolCall
            if (retried.name !in expecting) throw BrainError.ModelAskedUnexpectedTool(retried.name)
            decode(retried)   // 仍非法则直接抛，不再重试
            return retried
        }
        return call
    }

    private fun shortDescription(error: Throwable): String {
        val full = error.message ?: error.toString()
        // Capped at 400 characters to bound the text added to the retry prompt.
        return full.take(400)
    }
}
