/*
 * Loads the tool list from the bundled protocol text "schema/tools.json" and turns each array
 * element into a ToolDefinition. When motion is requested, it also merges a motion fragment into
 * every tool. Each call reads and parses the text again, and the name lookup scans that fresh
 * list.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Kotlin 侧的工具定义，从 protocol 的 `schema/tools.json` 读取。
 */
object ToolCatalog {
    /** 全部工具；`withMotion = true` 时再用 motion fragment 合并进每个工具。 */
    fun all(withMotion: Boolean = false): List<ToolDefinition> {
        val toolsText = ProtocolFiles.files["schema/tools.json"]
            ?: throw CatalogError("缺 protocol/schema/tools.json")
        // A top-level value that is not an array, or an element that is not an object, throws
        // during parsing.
        val tools = dordarexJson.parseToJsonElement(toolsText).jsonArray
            .map { ToolDefinition.fromJson(it.jsonObject) }
        if (!withMotion) return tools
        // A missing motion fragment is not an error, and the tools come back unmerged.
        val fragmentText = ProtocolFiles.files["schema/motion-tools.json"] ?: return tools
        val fragment = MotionFragment.fromJson(
            dordarexJson.parseToJsonElement(fragmentText).jsonObject,
        )
        return tools.map { fragment.merged(it) }
    }

    /** 按 name 取工具。找不到抛 [CatalogError]。 */
    fun tool(named: String, withMotion: Boolean = false): ToolDefinition {
        // With duplicate names, the first tool in file order wins.
        return all(withMotion).firstOrNull { it.name == named }
            ?: throw CatalogError("没有这个工具：$named")
    }

    class CatalogError(message: String) : Exception(message)
}
