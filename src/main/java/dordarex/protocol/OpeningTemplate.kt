/*
 * Ties each template to its fixed id string; from matches raw text exactly and returns null for
 * unknown ids.
 */
package dordarex.protocol

/** Fixed first-frame templates. */
enum class OpeningTemplate(val id: String) {
    HEADLINE("大字标题"),
    NUMBER("数字冲击"),
    QUESTION("问句钩子"),
    LIST("清单预告"),
    ;

    companion object {
        fun from(raw: String): OpeningTemplate? = entries.firstOrNull { it.id == raw }
    }
}
