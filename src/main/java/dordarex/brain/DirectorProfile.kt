package dordarex.brain

/**
 * 体裁包：一种节目形态的提示词 + 参考文档。
 */
data class DirectorProfile(
    val genre: String,
    /** 总导演的系统提示。 */
    val systemPrompt: String,
    /** 剪辑 Agent 的系统提示。 */
    val editorPrompt: String,
    /** 复审 Agent 的系统提示。 */
    val reviewPrompt: String,
    /** 参考文档。 */
    val knowledge: List<String>,
    /**
     * 接在每个 Agent 系统提示之后的 motion 说明。空 = 不追加。
     */
    val motionPrompt: String = "",
) {
    class LoadError(message: String) : Exception(message)

    /** 装给总导演：系统提示 + 参考知识，再接 motion。 */
    val directorSystemMessage: String
        get() = appendingMotion(
            (listOf(systemPrompt) + knowledge.map { "参考知识：\n$it" }).joinToString("\n\n")
        )

    /** 装给剪辑 Agent。 */
    val editorSystemMessage: String
        get() = appendingMotion(editorPrompt)

    /** 装给复审 Agent。 */
    val reviewSystemMessage: String
        get() = appendingMotion(reviewPrompt)

    /**
     * An empty motionPrompt leaves the text unchanged; otherwise the motion text follows after a
     * blank line, e.g. "A" with motion "M" gives "A\n\nM".
     */
    internal fun appendingMotion(text: String): String =
        if (motionPrompt.isEmpty()) text else "$text\n\n$motionPrompt"

    companion object {
        /** 从 director/<genre>/ 加载文件。 */
        fun load(genre: String = "口播知识分享"): DirectorProfile {
            val prefix = "director/$genre/"
            // A genre counts as present if any path starts with the prefix, so a folder holding
            // only knowledge files passes here and then fails in read on the first missing
            // required file.
            if (ProtocolFiles.files.keys.none { it.startsWith(prefix) }) {
                throw LoadError("没有这个体裁：$genre")
            }
            fun read(name: String): String =
                ProtocolFiles.files[prefix + name]
                    ?: throw LoadError("缺文件：$prefix$name")
            return DirectorProfile(
                genre = genre,
                systemPrompt = read("system.md"),
                editorPrompt = read("editor.md"),
                reviewPrompt = read("review.md"),
                knowledge = ProtocolFiles.files.keys
                    .filter { it.startsWith("${prefix}knowledge/") && it.endsWith(".md") }
                    .sorted()
                    .map { ProtocolFiles.files.getValue(it) },
                // motion.md 可缺（空不是错误）
                motionPrompt = ProtocolFiles.files[prefix + "motion.md"] ?: "",
            )
        }
    }
}
