/*
 * Returns null for every item, so all items share one content type.
 */
package dordarex.desktop.ui

/** 项目项统一 contentType（恒为 null）。 */
object ProjectItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
