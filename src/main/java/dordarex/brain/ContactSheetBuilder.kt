/*
 * ContactSheet.render passes each group here and drops any group that returns null.
 */
package dordarex.brain

// 把一组镜头拼成一张联系表图；失败时返回 null。
interface ContactSheetBuilder {
    suspend fun build(entries: List<ContactSheetEntry>): ByteArray?
}
