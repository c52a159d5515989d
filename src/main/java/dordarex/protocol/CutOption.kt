/*
 * Defines a serializable choice card whose fields all have defaults, so missing keys can still
 * deserialize; goalText flattens the card into one fixed sentence that starts the guided flow.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * 引导式剪辑的"方案卡"——给剪辑小白的决策单位：一张卡 = 一种完整剪法
 * （讲什么故事 / 怎么开头 / 目标时长 / 用哪些素材 / 配乐情绪）。
 */
@Serializable
data class CutOption(
    /** 方案标题，如"回忆向"、"海边穿搭向" */
    val title: String = "",
    /** 一句话说这种剪法的亮点，给小白看的 */
    val pitch: String = "",
    /** 目标时长（秒） */
    val targetDurationSeconds: Int = 60,
    /** 这种剪法主要用到的素材，小白可据此判断是否想要 */
    @Serializable(with = LooseStringListSerializer::class)
    val usesSources: List<String> = emptyList(),
    /** 配乐情绪标签 */
    val musicMood: String = "",
    /** 叙事风格标签 */
    val style: String = ""
) {
    /** 选定后用于进入智能流程的 goal 文本 */
    val goalText: String
        get() = buildString {
            append("按这种剪法：")
            append(title)
            append("。")
            append(pitch)
            append(" 风格：")
            append(style)
            append("。目标时长约 ")
            append(targetDurationSeconds)
            append(" 秒。")
            append("配乐情绪：")
            append(musicMood)
            append("。")
            // The sources clause is added only when the list is non-empty, while empty title,
            // style or mood strings still leave their labels in the text.
            if (usesSources.isNotEmpty()) {
                append(" 主要用素材 ")
                append(usesSources.joinToString("、"))
                append("。")
            }
        }
}
