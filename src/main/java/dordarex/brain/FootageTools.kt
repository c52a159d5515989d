package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Reads the footage bundle's tool catalogue out of [ProtocolFiles].
 */
object FootageTools {

    class CatalogError(message: String) : Exception(message)

    /**
     * Every tool in the catalogue, in catalogue order.
     * @throws CatalogError if the catalogue isn't bundled.
     */
    fun all(): List<ToolDefinition> {
        /**
         * The file is parsed again on every call, so each tool() lookup re-reads the whole
         * catalogue.
         */
        val text = ProtocolFiles.files["footage/schema/tools.json"]
            ?: throw CatalogError("缺 footage/schema/tools.json")
        /**
         * A top level that isn't an array, or an entry that isn't an object, throws
         * IllegalArgumentException rather than CatalogError.
         */
        return dordarexJson.parseToJsonElement(text).jsonArray
            .map { ToolDefinition.fromJson(it.jsonObject) }
    }

    /**
     * The tool called [named].
     * @throws CatalogError if there is no such tool.
     */
    fun tool(named: String): ToolDefinition =
        all().firstOrNull { it.name == named }
            ?: throw CatalogError("没有这个工具：$named")
}
