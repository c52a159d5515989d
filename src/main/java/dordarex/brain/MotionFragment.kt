/*
 * Grafts the two property maps read by fromJson into the JSON-schema parameters of the three named
 * tools. merged picks a fixed key path per tool name, and the recursive insert walks that path and
 * rebuilds only the objects along it. Both maps are fixed at construction, so repeated merges give
 * the same result.
 */
package dordarex.brain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** 把运镜词表片段并入本地工具的参数 schema。
 *
 * 注入点：
 * - `propose_brief`：`properties.brief.properties`；
 * - `propose_topics`：`properties.topics.items.properties.brief.properties`；
 * - `propose_plan`：`properties.plan.properties.clips.items.properties`，
 *   只并入 [clipProperties]。
 *
 * 路径上任一环节缺失时 schema 原样返回。 */
class MotionFragment(
    private val briefProperties: Map<String, JsonElement>,
    private val clipProperties: Map<String, JsonElement>,
) {

    companion object {
        /**
         * A missing key yields an empty map, so that tool's schema comes back unchanged; a present
         * non-object value makes jsonObject throw.
         */
        fun fromJson(o: JsonObject): MotionFragment = MotionFragment(
            briefProperties = o["briefProperties"]?.jsonObject ?: emptyMap(),
            clipProperties = o["clipProperties"]?.jsonObject ?: emptyMap(),
        )

        /** 沿 [path] 找到目标对象，把 [properties] 逐键并入（同名覆盖）；
         * 路径上任一环节缺失或不是对象 -> 原样返回。 */
        internal fun insert(properties: Map<String, JsonElement>, value: JsonElement, path: List<String>): JsonElement {
            val obj = value as? JsonObject ?: return value
            // With path ["properties","brief","properties"] this is reached after three recursive
            // steps, at the innermost object.
            if (path.isEmpty()) return JsonObject(obj + properties)
            // A missing key stops the walk, and the original value is returned.
            val child = obj[path.first()] ?: return value
            val merged = insert(properties, child, path.drop(1))
            // Structural equality detects an unchanged subtree, such as a failed path or empty
            // properties, and returns the original value instead of a copy.
            return if (merged == child) value else JsonObject(obj + (path.first() to merged))
        }
    }

    /** 只有这三个工具会被注入；其它工具原样返回。 */
    fun merged(tool: ToolDefinition): ToolDefinition = when (tool.name) {
        "propose_brief" -> tool.copy(
            parameters = insert(briefProperties, tool.parameters, listOf("properties", "brief", "properties")) as? JsonObject ?: tool.parameters,
        )
        "propose_plan" -> tool.copy(
            parameters = insert(clipProperties, tool.parameters, listOf("properties", "plan", "properties", "clips", "items", "properties")) as? JsonObject ?: tool.parameters,
        )
        "propose_topics" -> tool.copy(
            parameters = insert(briefProperties, tool.parameters, listOf("properties", "topics", "items", "properties", "brief", "properties")) as? JsonObject ?: tool.parameters,
        )
        else -> tool
    }
}
