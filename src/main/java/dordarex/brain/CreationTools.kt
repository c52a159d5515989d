/*
 * Loads the tool catalog from ProtocolFiles.files: all parses the JSON array under
 * creation/schema/tools.json into ToolDefinition values, and tool picks the first one whose name
 * matches. Nothing is cached, so every call re-reads and re-parses the whole text.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * creation/schema/tools.json 的读取入口。
 */
object CreationTools {
    class CatalogError(message: String) : Exception(message)

    /** 全部工具。 */
    fun all(): List<ToolDefinition> {
        val text = ProtocolFiles.files["creation/schema/tools.json"]
            ?: throw CatalogError("缺 creation/schema/tools.json")
        return dordarexJson.parseToJsonElement(text)
            .jsonArray
            .map { ToolDefinition.fromJson(it.jsonObject) }
    }

    /** 按名字取一个工具。 */
    fun tool(named: String): ToolDefinition =
        all().firstOrNull { it.name == named }
            ?: throw CatalogError("没有这个工具：$named")
}
