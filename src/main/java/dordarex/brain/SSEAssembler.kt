/*
 * Rebuilds one chat completion from a stream of SSE JSON chunks and returns the visible text of
 * each chunk as it arrives. Callers pass every `data:` payload to consume in stream order, then
 * call response when the stream ends. Both methods share builder state that accumulates across
 * calls. Tool-call fragments are merged per index and emitted in ascending index order.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Aggregates streamed SSE chunks into a complete [ChatResponse],
 * concatenating content tokens and tool-call arguments by tool-call index.
 */
class SSEAssembler {
    private val content = StringBuilder()
    /**
     * Keyed by tool-call index, so pieces of one call spread over several chunks land in one
     * entry.
     */
    private val calls = mutableMapOf<Int, Entry>()
    private var usage: Usage? = null
    private var finishReason: String? = null

    private class Entry(
        var id: String = "",
        var name: String = "",
        val arguments: StringBuilder = StringBuilder()
    )

    /** Feed one SSE `data:` payload; returns the text shown for it, if any. */
    fun consume(json: String): String? {
        val root = dordarexJson.parseToJsonElement(json).jsonObject
        /**
         * The latest usage object replaces any earlier one, and a non-object value is ignored.
         */
        root["usage"]?.let { if (it is JsonObject) usage = Usage.fromJson(it) }
        val choice = (root["choices"] as? JsonArray)?.firstOrNull()?.jsonObject
        /**
         * Empty finish reasons are skipped, so the last non-empty one in the stream is kept.
         */
        choice?.get("finish_reason")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
            ?.let { finishReason = it }
        /**
         * A chunk without a delta still records usage and finish reason above, but it shows no
         * text.
         */
        val delta = choice?.get("delta") as? JsonObject ?: return null

        val token = StringBuilder()
        /**
         * Reasoning text is shown to the caller but never added to content, so the final message
         * lacks it.
         */
        delta["reasoning_content"]?.jsonPrimitive?.contentOrNull?.let { token.append(it) }
        delta["content"]?.jsonPrimitive?.contentOrNull?.let {
            content.append(it)
            token.append(it)
        }
        (delta["tool_calls"] as? JsonArray)?.forEach { element ->
            val call = element.jsonObject
            // A fragment without an index is merged into call 0.
            val index = call["index"]?.jsonPrimitive?.intOrNull ?: 0
            val entry = calls.getOrPut(index) { Entry() }
            // Only non-empty values overwrite, so a later empty id keeps the one already seen.
            call["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { entry.id = it }
            (call["function"] as? JsonObject)?.let { fn ->
                fn["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { entry.name = it }
                fn["arguments"]?.jsonPrimitive?.contentOrNull?.let {
                    // Pieces are joined raw, e.g. "{\"a\":" then "1}" gives "{\"a\":1}".
                    entry.arguments.append(it)
                    token.append(it)
                }
            }
        }
        return token.toString().takeIf { it.isNotEmpty() }
    }

    fun response(): ChatResponse {
        // Order follows index, not arrival: fragments for index 1 and then 0 still yield call 0
        // first.
        val toolCalls = calls.keys.sorted().map { index ->
            val entry = calls.getValue(index)
            // A call with no id gets one from its index, e.g. index 2 becomes "call_2".
            ToolCallPayload(
                id = entry.id.ifEmpty { "call_$index" },
                name = entry.name,
                argumentsJSON = entry.arguments.toString()
            )
        }
        val message = ChatMessagePayload(
            role = "assistant",
            content = content.toString().ifEmpty { null },
            toolCalls = toolCalls.ifEmpty { null }
        )
        return ChatResponse(
            choices = listOf(ChatResponse.Choice(message, finishReason)),
            usage = usage
        )
    }
}
