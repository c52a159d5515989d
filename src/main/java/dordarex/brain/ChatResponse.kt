/*
 * Decodes a non-streaming chat response. decode parses the text into a JsonObject, and fromJson
 * maps each entry of choices to a Choice and reads the optional usage. The convenience properties
 * look only at the first choice. They return null, or zero for the count, when choices is empty.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 聊天响应(非流式)。 */
data class ChatResponse(
    val choices: List<Choice>,
    val usage: Usage? = null,
) {
    data class Choice(val message: ChatMessagePayload, val finishReason: String? = null)

    /** 首个 tool_calls,无则 null。 */
    val firstToolCall: ToolCallPayload? get() = choices.firstOrNull()?.message?.toolCalls?.firstOrNull()

    /** 首个 choice 的文本内容。 */
    val text: String? get() = choices.firstOrNull()?.message?.content

    val finishReason: String? get() = choices.firstOrNull()?.finishReason

    /** 首个 choice 的 tool_calls 数量。 */
    val toolCallCount: Int get() = choices.firstOrNull()?.message?.toolCalls?.size ?: 0

    companion object {
        fun fromJson(o: JsonObject): ChatResponse {
            // If choices is missing or is not an array, error throws IllegalStateException; a
            // choice element that is not an object throws from jsonObject.
            val choices = (o["choices"] as? JsonArray)?.map { ch ->
                val msg = (ch.jsonObject["message"]?.jsonObject)
                    ?: error("choice 缺 message")
                val m = ChatMessagePayload.fromJson(msg)
                // contentOrNull gives null for JSON null, and takeIf then maps an empty
                // finish_reason to null as well.
                val fr = ch.jsonObject["finish_reason"]?.jsonPrimitive?.contentOrNull
                Choice(m, fr?.takeIf { it.isNotEmpty() })
            } ?: error("响应缺 choices")

            // A usage that is absent or not an object yields null instead of failing the decode.
            val usage = (o["usage"] as? JsonObject)?.let { Usage.fromJson(it) }
            return ChatResponse(choices, usage)
        }

        /**
         * Malformed JSON throws from the parser, and a top level that is not an object throws from
         * jsonObject.
         */
        fun decode(text: String): ChatResponse =
            fromJson(dordarexJson.parseToJsonElement(text).jsonObject)
    }
}
