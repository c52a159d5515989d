/*
 * Builds the JSON body for a chat request: toJson assembles the object from the fields, and
 * encodeToString serializes it through the shared dordarexJson instance. Optional keys are written
 * only when set, so the defaults (no tools, not streaming, no max tokens) leave those keys out
 * entirely.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 聊天请求体。 */
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessagePayload>,
    val tools: List<ToolDefinition> = emptyList(),
    val toolChoice: ToolChoice = ToolChoice.Auto,
    val temperature: Double = 0.4,
    val stream: Boolean = false,
    val maxTokens: Int? = null,
) {
    fun encodeToString(): String = dordarexJson.encodeToString(JsonObject.serializer(), toJson())

    fun toJson(): JsonObject = buildJsonObject {
        put("model", model)
        putJsonArray("messages") { messages.forEach { add(it.toJson()) } }
        put("temperature", temperature)
        // A null maxTokens omits the max_tokens key rather than writing JSON null.
        if (maxTokens != null) put("max_tokens", maxTokens)
        // Streaming also asks for usage in stream_options; when stream is false neither key
        // appears.
        if (stream) {
            put("stream", true)
            putJsonObject("stream_options") { put("include_usage", true) }
        }
        // toolChoice is written only alongside a non-empty tools list, so with no tools it has no
        // effect on the body.
        if (tools.isNotEmpty()) {
            putJsonArray("tools") { tools.forEach { add(it.toJson()) } }
            // Auto becomes the string "auto"; Required becomes an object naming one function, e.g.
            // Required("search") gives {"type":"function","function":{"name":"search"}}.
            when (val c = toolChoice) {
                ToolChoice.Auto -> put("tool_choice", "auto")
                is ToolChoice.Required -> putJsonObject("tool_choice") {
                    put("type", "function")
                    putJsonObject("function") { put("name", c.name) }
                }
            }
        }
    }
}
