/*
 * Holds one tool's name, description and parameter schema. It converts them to and from the
 * wrapper {"type":"function","function":{name, description, parameters}}. Parsing ignores the
 * outer "type", requires only function.name, and fills in defaults for the rest.
 */
package dordarex.brain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 一个工具定义。
 *
 * @param name 工具名。
 * @param description 工具描述。
 * @param parameters 参数的 JSON schema。
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
) {
    /** 转成 `type = function` 的工具 JSON。 */
    fun toJson(): JsonObject = buildJsonObject {
        // Always writes "function" as the type, whatever type the tool was parsed from.
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("description", description)
            put("parameters", parameters)
        }
    }

    companion object {
        /** 从工具 JSON 解析出 [ToolDefinition]。 */
        fun fromJson(o: JsonObject): ToolDefinition {
            // A missing "function" key fails with this message, and a non-object value fails
            // inside jsonObject.
            val function = o["function"]?.jsonObject
                ?: error("工具定义缺 function")
            val name = function["name"]?.jsonPrimitive?.content
                ?: error("工具定义缺 name")
            // A missing description or a JSON null becomes "".
            val description = function["description"]?.jsonPrimitive?.contentOrNull ?: ""
            // A parameters value that is not an object, such as an array, is silently replaced by
            // an empty schema {}.
            val parameters = function["parameters"] as? JsonObject ?: buildJsonObject { }
            return ToolDefinition(name, description, parameters)
        }
    }
}
