package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * 字幕纠错：识别错的词 → 正确写法。
 */
@Serializable
data class CaptionFix(val wrong: String, val right: String)
