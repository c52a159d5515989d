/*
 * Holds the footage prompt texts read from ProtocolFiles entries under the footage/ prefix, plus
 * optional knowledge documents.
 */
package dordarex.brain

data class FootagePrompts(
    val diagnose: String,
    val system: String,
    val editor: String,
    val review: String,
    val knowledge: List<String>
) {
    /**
     * Puts the system prompt first, then each knowledge text under its own heading, separated by
     * blank lines.
     */
    val directorSystemMessage: String
        get() = (listOf(system) + knowledge.map { "参考知识：\n$it" }).joinToString("\n\n")

    class LoadError(message: String) : Exception(message)

    companion object {
        const val prefix = "footage/"

        fun load(): FootagePrompts {
            // Sorting by key keeps the knowledge order the same on every load.
            val knowledge = ProtocolFiles.files.keys
                .filter { it.startsWith("${prefix}knowledge/") && it.endsWith(".md") }
                .sorted()
                .map { ProtocolFiles.files.getValue(it) }
            return FootagePrompts(
                read("diagnose.md"),
                read("system.md"),
                read("editor.md"),
                read("review.md"),
                knowledge
            )
        }

        private fun read(name: String): String {
            val key = prefix + name
            // Any missing required prompt throws LoadError naming the key, while zero knowledge
            // files just yield an empty list.
            return ProtocolFiles.files[key] ?: throw LoadError("缺文件：$key")
        }
    }
}
