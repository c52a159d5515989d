package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * AI 出的「剪辑计划」—— 保留哪几段 + 信息卡策划 + 风格。
 */
@Serializable
data class SentencePlan(
    val clips: List<SentenceClip>,
    /** 字幕样式 preset id；缺失时为 "clean" */
    val captionStyleID: String = "clean",
    /** 开头标题卡；不需要可省略 */
    val titleCard: TitleCard? = null,
    /** 背景音乐（可选）；缺失即无音乐 */
    val music: MusicSpec? = null,
    /** 输出比例（可选）；缺省 "source" */
    val aspect: String = "source",
    /** 首镜头（可选）；用 LooseOpeningSerializer 宽松解析，为空时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = LooseOpeningSerializer::class) val opening: OpeningSpec? = null,
    /** 字幕动效；缺省 逐词跟读，等于缺省值时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val captionMotion: String = "逐词跟读",
)
