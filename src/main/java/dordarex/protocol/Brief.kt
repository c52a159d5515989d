/*
 * Holds a serializable video brief, where every field after targetDurationSeconds falls back to a
 * default when absent, and effectiveTitle picks the top title depending on whether an opening is
 * set.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Opening and captionMotion are left out of encoded output when they hold their defaults. For
 * example, title "Intro" with opening null gives effectiveTitle "Intro", while a blank title or
 * any non-null opening gives null.
 */
@Serializable
data class Brief(
    val audience: String,
    val coreMessage: String,
    val hook: String,
    val structure: List<String>,
    val targetDurationSeconds: Int,
    val keep: List<String> = emptyList(),
    val drop: List<String> = emptyList(),
    val tone: String = "",
    val musicMood: String = "",
    val visualNotes: String = "",
    /** 口播稿逐行内容，缺省为空。 */
    val scriptDraft: List<BriefLine> = emptyList(),
    /** 字幕样式，缺省为 clean。 */
    val captionStyle: String = "clean",
    /** 大标题，缺省为空。 */
    val title: String = "",
    /** 开场画面 + 字卡。有它时大标题由它承载；缺省时无开场。 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = LooseOpeningSerializer::class)
    val opening: OpeningSpec? = null,
    /** 底部字幕动效，缺省为逐词跟读；取缺省值时不写出。 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val captionMotion: String = "逐词跟读",
) {
    /** 顶部大标题：有开场字卡时由开场承载（返回 null 避免重复叠加），无开场时用非空白的 title 回退。
     *  不入序列化结果——序列化后的 brief.title 仍原样。 */
    val effectiveTitle: String? get() = title.takeIf { it.isNotBlank() && opening == null }
}
