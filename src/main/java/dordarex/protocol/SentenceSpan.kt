package dordarex.protocol

/** 某句在词数组里的跨度（起止词下标） */
data class SentenceSpan(
    val startWordIndex: Int,
    val endWordIndex: Int
)
