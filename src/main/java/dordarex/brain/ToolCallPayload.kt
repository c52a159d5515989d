/*
 * Holds one tool call in the function-call shape. fromJson reads it from a response object, toJson
 * writes it back in the same shape, and decodeArguments parses the stored argument text with the
 * shared dordarexJson instance.
 */
@file:OptIn(kotlin.uuid.ExperimentalUuidApi::class)

package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.uuid.Uuid

data class ToolCallPayload(
    val id: String,
    val name: String,
    val argumentsJSON: String,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            // Arguments are always written back as a JSON string, even when they arrived as a
            // nested object.
            put("arguments", argumentsJSON)
        }
    }

    inline fun <reified T> decodeArguments(): T =
        dordarexJson.decodeFromString<T>(argumentsJSON)

    companion object {
        /**
         * 解析响应里的单个 tool_call。id 可能缺失/为空，缺省用 [fallbackID] 补一个。
         */
        fun fromJson(o: JsonObject, fallbackID: String = Uuid.random().toString()): ToolCallPayload {
            val fn = o["function"]?.jsonObject
                ?: error("tool call 缺 function")
            val argsElem = fn["arguments"]
            // arguments 可能是字符串，也可能直接是 JSON 对象，两种都接受。
            val argsJSON = when {
                // Missing arguments become "{}", so decodeArguments still receives an empty object
                // instead of failing on absent text.
                argsElem == null -> "{}"
                // A primitive's content is its unquoted text, so "{\"a\":1}" passes through as
                // {"a":1}, while an object argument is serialized by toString into the same text.
                argsElem is JsonPrimitive -> argsElem.content
                else -> argsElem.toString()
            }
            val id = (o["id"]?.jsonPrimitive?.contentOrNull)?.takeIf { it.isNotEmpty() } ?: fallbackID
            val name = fn["name"]?.jsonPrimitive?.content ?: ""
            return ToolCallPayload(id, name, argsJSON)
        }
    }
}
