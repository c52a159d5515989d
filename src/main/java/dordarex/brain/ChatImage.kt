/*
 * Holds one image and its caption, and compares them by byte content, so two separate arrays with
 * equal bytes count as equal.
 */
package dordarex.brain

/**
 * 对话图片载体：`jpeg` 为 JPEG 字节；`caption` 为一段纯文本，
 * 非空时会放在图片前面一并发给模型。
 */
class ChatImage(val jpeg: ByteArray, val caption: String) {
    override fun equals(other: Any?): Boolean =
        other is ChatImage && other.caption == caption && other.jpeg.contentEquals(jpeg)
    override fun hashCode(): Int = 31 * caption.hashCode() + jpeg.contentHashCode()
}
