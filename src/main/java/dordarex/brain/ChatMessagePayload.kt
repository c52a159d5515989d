/*
 * Builds chat messages in the role, content, tool_calls JSON shape and converts them in both
 * directions. Factory functions create system, user, assistant, tool-call and tool-result
 * messages. toJson writes plain string content, but switches to a list of text parts and inline
 * JPEG parts when images are present. fromJson reads a message back, flattening array content to
 * its text and never restoring images.
 */
package dordarex.brain

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

data class ChatMessagePayload(
    val role: String,
    val content: String? = null,
    val toolCalls: List<ToolCallPayload>? = null,
    val toolCallID: String? = null,
    val images: List<ChatImage>? = null,
) {
    companion object {
        fun fromJson(o: JsonObject): ChatMessagePayload {
            val contentEl = o["content"]
            // Content may be a string or an array of parts. For an array, only the text fields are
            // kept and joined with no separator, so [{text:"a"},{image_url:…},{text:"b"}] gives
            // "ab".
            val content: String? = when (contentEl) {
                null -> null
                is JsonPrimitive -> contentEl.contentOrNull
                is JsonArray -> contentEl.mapNotNull { part ->
                    (part as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull
                }.joinToString("")
                else -> null
            }
            // Each call is passed to ToolCallPayload.fromJson along with a string built from its
            // position, such as call_0 or call_1.
            val toolCalls = (o["tool_calls"] as? JsonArray)
                ?.mapIndexed { i, el -> ToolCallPayload.fromJson(el.jsonObject, "call_$i") }
            return ChatMessagePayload(
                role = o["role"]?.jsonPrimitive?.contentOrNull ?: "assistant",
                content = content,
                toolCalls = toolCalls,
                toolCallID = o["tool_call_id"]?.jsonPrimitive?.contentOrNull,
            )
        }

        fun system(text: String) = ChatMessagePayload(role = "system", content = text)
        /**
         * An empty image list is stored as null, so toJson writes plain string content.
         */
        fun user(text: String, images: List<ChatImage> = emptyList()) =
            ChatMessagePayload(role = "user", content = text, images = images.takeIf { it.isNotEmpty() })
        fun assistant(text: String) = ChatMessagePayload(role = "assistant", content = text)
        fun assistantToolCall(call: ToolCallPayload) =
            ChatMessagePayload(role = "assistant", toolCalls = listOf(call))
        fun toolResult(callID: String, content: String, images: List<ChatImage> = emptyList()) =
            ChatMessagePayload(role = "tool", content = content, toolCallID = callID, images = images.takeIf { it.isNotEmpty() })
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("role", role)
        // With images, content becomes an array: the message text comes first, then each image's
        // caption (if any) followed by that image.
        if (!images.isNullOrEmpty()) {
            putJsonArray("content") {
                // Empty or null text adds no part, so an image-only message holds just caption and
                // image parts.
                if (!content.isNullOrEmpty()) {
                    addJsonObject { put("type", "text"); put("text", content) }
                }
                for (img in images) {
                    if (img.caption.isNotEmpty()) {
                        addJsonObject { put("type", "text"); put("text", img.caption) }
                    }
                    addJsonObject {
                        put("type", "image_url")
                        putJsonObject("image_url") {
                            // The JPEG bytes are embedded inline as a base64 data URL.
                            put("url", "data:image/jpeg;base64," + Base64.encode(img.jpeg))
                        }
                    }
                }
            }
        } else if (content != null) {
            put("content", content)
        }
        // tool_calls and tool_call_id are written only when set, so system and user messages carry
        // neither.
        if (toolCalls != null) {
            putJsonArray("tool_calls") { toolCalls.forEach { add(it.toJson()) } }
        }
        if (toolCallID != null) put("tool_call_id", toolCallID)
    }
}
