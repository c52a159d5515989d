package dordarex.protocol

/**
 * 某素材源缺少逐字索引。
 */
class MissingTranscriptException(val sourceID: String) :
    Exception("源 $sourceID 没有逐字索引")
