package dordarex.protocol

/**
 * 单条字幕：start/end 为起止时间；words 是词级时间戳，缺省为空列表。
 */
data class CaptionCue(val start: Double, val end: Double, val text: String, val words: List<CaptionWord> = emptyList())
