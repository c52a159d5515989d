/*
 * Normalizes a decoded opening spec. It resolves the template id and falls back to a headline
 * opening when the template is unknown or lacks its required fields. Then every text field is
 * clamped to the character limit. normalize returns the result with the warnings collected along
 * the way, degrade picks the headline text, and truncated does the clamping both of them use.
 */
package dordarex.protocol

/**
 * opening 的规整：校验模板、缺料时降级为大字标题、按字数上限裁剪文字。
 *
 * 模板不在 [OpeningTemplate] 清单里、或所选模板缺必需的字段时，降级成 headline 并记一条 warning。
 * 文字统一经 [truncated] 按字符数夹紧 + 首尾标点收净。
 */
object MotionNormalizer {
    /** 片头文字的字数上限。 */
    const val maximumHeadline = 14

    /**
     * @return 规整后的 opening（没有可用正文时为 null）+ 本次 warnings。
     */
    fun normalize(raw: OpeningSpec?, briefTitle: String, coreMessage: String): Pair<OpeningSpec?, List<String>> {
        raw ?: return null to emptyList()
        val warnings = mutableListOf<String>()
        var spec = raw
        val template = OpeningTemplate.from(spec.template.trim())
        if (template == null && spec.template.isNotEmpty()) {
            // Only the first 20 characters of the bad template go into the warning.
            warnings += localized("片头模板「%s」不在清单里，已换成大字标题", spec.template.take(20))
        }
        // Branches are checked in order and only the first match applies. A known template that
        // passes its checks is rewritten to its canonical id, and an unknown one degrades in the
        // else branch.
        spec = when {
            template == OpeningTemplate.NUMBER && spec.number == null -> {
                warnings += localized("片头「数字冲击」没给数字，已换成大字标题")
                degrade(spec, briefTitle, coreMessage)
            }
            template == OpeningTemplate.QUESTION && (spec.question.trimmed().isEmpty() || spec.answer.trimmed().isEmpty()) -> {
                warnings += localized("片头「问句钩子」缺问句或答案，已换成大字标题")
                degrade(spec, briefTitle, coreMessage)
            }
            // Blank items don't count, so ["a", " "] has one usable item and degrades.
            template == OpeningTemplate.LIST &&
                spec.items.count { it.trimmed().isNotEmpty() } < 2 -> {
                warnings += localized("片头「清单预告」不足两条，已换成大字标题")
                degrade(spec, briefTitle, coreMessage)
            }
            // 大字标题缺正文时，从其余字段捞回
            template == OpeningTemplate.HEADLINE && spec.headline.trimmed().isEmpty() ->
                degrade(spec, briefTitle, coreMessage)
            else -> template?.let { spec.copy(template = it.id) } ?: degrade(spec, briefTitle, coreMessage)
        }
        // Clamping runs after the template choice, so an already degraded headline is clamped
        // twice. That is harmless because the output already fits the limit. Items emptied by
        // clamping are dropped, and a null answer stays null.
        spec = spec.copy(
            headline = truncated(spec.headline),
            question = truncated(spec.question),
            caption = truncated(spec.caption),
            items = spec.items.map(::truncated).filter { it.isNotEmpty() },
            answer = spec.answer?.let(::truncated),
        )
        // 裁剪后仍没有正文的大字标题整段丢弃。
        if (spec.template == OpeningTemplate.HEADLINE.id && spec.headline.isEmpty()) return null to warnings
        return spec to warnings
    }

    /** 退成大字标题：依次取 headline、caption、简报标题、核心信息中第一条非空的作正文。 */
    internal fun degrade(spec: OpeningSpec, briefTitle: String, coreMessage: String): OpeningSpec =
        spec.copy(
            template = OpeningTemplate.HEADLINE.id,
            headline = truncated(listOf(spec.headline.trimmed(), spec.caption.trimmed(), briefTitle.trimmed(), coreMessage.trimmed()).firstOrNull { it.isNotEmpty() }.orEmpty()),
        )

    /** 按字符数裁到 [limit]，拉丁词不从中间断开，并收掉首尾空白与逗号、顿号。 */
    fun truncated(raw: String, limit: Int = maximumHeadline): String {
        val text = raw.trim()
        if (text.length <= limit) return text
        // With limit 14, "Build faster with Kotlin" has 'w' and 'i' at indices 13 and 14. The cut
        // steps back to 13, and the result trims to "Build faster".
        var end = limit
        // 断点落在拉丁词中间时，退到词首再断。
        if (isLatin(text[end - 1]) && isLatin(text[end])) {
            while (end > 0 && isLatin(text[end - 1])) end--
            if (end == 0) end = limit  // 单个超长词：没词可断，退回按字符截
        }
        // Whitespace and the listed commas are stripped from both ends, so a cut just after a
        // comma leaves none dangling.
        return text.substring(0, end).trim { it.isWhitespace() || it in "，,、" }
    }

    /**
     * ASCII 字母、数字以及 `.`、`_`、`-` 视为拉丁词的一部分。
     */
    private fun isLatin(c: Char) = (c.code < 128 && c.isLetterOrDigit()) || c == '.' || c == '_' || c == '-'

    /**
     * Treats null as empty, so the nullable answer and the non-null fields share one blank check.
     */
    private fun String?.trimmed(): String = this.orEmpty().trim()
}
