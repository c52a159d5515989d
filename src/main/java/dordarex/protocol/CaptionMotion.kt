/*
 * Lists the caption motion options and maps a stored value to one of them.
 */
package dordarex.protocol

/** 字幕运动选项。 */
object CaptionMotion {
    const val KARAOKE = "逐词跟读"
    const val FADE_IN = "整条淡入"
    const val NONE = "无"

    val all: List<String> = listOf(KARAOKE, FADE_IN, NONE)

    /** 样式为 none 时返回 NONE；否则取去掉首尾空白后的合法选项，缺失或非法时回落到 KARAOKE。 */
    fun normalized(raw: String?, captionStyleID: String): String = when {
        captionStyleID == "none" -> NONE
        // A null raw gives null, which is not in all, so !! is reached only for non-null input.
        raw?.trim() in all -> raw!!.trim()
        else -> KARAOKE
    }
}
