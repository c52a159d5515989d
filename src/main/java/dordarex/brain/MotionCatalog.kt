/*
 * Reads the catalog JSON from ProtocolFiles.files and decodes it into opening and caption-motion
 * entries, which the public calls turn into id lists or a prompt listing. Each public call re-runs
 * load, so the JSON is decoded again every time.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.Serializable

// 解析 protocol/motion/catalog.json，供 prompt 与 id 列举使用。
object MotionCatalog {

    class CatalogError(message: String) : Exception(message)

    @Serializable
    data class Entry(
        val id: String,
        val summary: String,
        val use: String,
        val slots: Map<String, String>? = null,
    )

    @Serializable
    data class File(
        val openings: List<Entry>,
        val captionMotions: List<Entry>,
    )

    internal fun load(): File {
        /**
         * A missing path throws CatalogError; malformed JSON fails inside decodeFromString
         * instead.
         */
        val text = ProtocolFiles.files[MOTION_CATALOG_PATH]
            ?: throw CatalogError("缺 protocol/$MOTION_CATALOG_PATH")
        return dordarexJson.decodeFromString(File.serializer(), text)
    }

    fun openingIDs(): List<String> = load().openings.map { it.id }

    fun captionMotionIDs(): List<String> = load().captionMotions.map { it.id }

    /** 给 LLM 的可用模板列表（从 catalog 动态拼）。 */
    fun promptText(): String {
        val cat = load()
        val lines = mutableListOf("可用片头模板（挑一个填 opening）：")
        for (entry in cat.openings) {
            // Slot names are sorted, so slots {b, a} render as "a、b"; null slots leave nothing
            // after "要填：".
            val slotKeys = entry.slots?.keys?.sorted()?.joinToString("、") ?: ""
            lines.add("- ${entry.id}：${entry.summary}。适合：${entry.use}。要填：${slotKeys}")
        }
        lines.add("可用字幕动效（填 captionMotion）：")
        // Caption lines never list slots, even when an entry has them.
        for (entry in cat.captionMotions) {
            lines.add("- ${entry.id}：${entry.summary}。适合：${entry.use}")
        }
        return lines.joinToString("\n")
    }

    private const val MOTION_CATALOG_PATH = "motion/catalog.json"
}
