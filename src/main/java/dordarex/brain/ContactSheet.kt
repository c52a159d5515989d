/*
 * Splits shot entries, in the order given, into sheets of nine and caps the total at 24 sheets. It
 * turns each group into a captioned image through a ContactSheetBuilder. render calls groups, then
 * builder.build for each group, then caption. A group whose build returns null is skipped.
 */
package dordarex.brain

// 联系表：把镜头按每张 perSheet 镜分组，每张 columns 列拼成一张图。
object ContactSheet {
    const val columns = 3
    const val perSheet = 9
    const val tile = 320
    const val maxSheets = 24
    /**
     * 24 * 9 = 216 shots; groups drops any entries beyond that.
     */
    const val maxShots = maxSheets * perSheet

    /** 输入注册表镜号顺序 → 分组；超过 [maxShots] 的尾部丢弃。 */
    fun groups(entries: List<ContactSheetEntry>): List<List<ContactSheetEntry>> =
        entries.take(maxShots).chunked(perSheet)

    /**
     * Ceiling division: 7 tiles in 3 columns gives (7 + 2) / 3 = 3 rows, and 0 tiles gives 0.
     */
    fun rows(count: Int): Int = (count + columns - 1) / columns

    /** 图下可读标题：联系表序号与本张的镜号范围。 */
    fun caption(number: Int, group: List<ContactSheetEntry>): String {
        // first() and last() throw on an empty group, but chunked never yields an empty chunk.
        val first = group.first()
        val last = group.last()
        // When both ends share an alias it is printed once; otherwise each end carries its own
        // alias.
        val range = if (first.alias == last.alias) {
            "${first.alias} ⟦${first.shot.index}⟧–⟦${last.shot.index}⟧"
        } else {
            "${first.alias} ⟦${first.shot.index}⟧–${last.alias} ⟦${last.shot.index}⟧"
        }
        return "[联系表 $number：$range]"
    }

    /** 生成可读联系表：图像生成失败的组跳过。 */
    suspend fun render(entries: List<ContactSheetEntry>, builder: ContactSheetBuilder): List<ChatImage> {
        val sheets = mutableListOf<ChatImage>()
        for (group in groups(entries)) {
            val jpeg = builder.build(group) ?: continue
            // Numbering counts only the sheets produced, so if the second group fails, the third
            // group's caption reads sheet 2.
            sheets.add(ChatImage(jpeg, caption(sheets.size + 1, group)))
        }
        return sheets
    }
}
