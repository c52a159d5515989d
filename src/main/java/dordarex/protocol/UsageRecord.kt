package dordarex.protocol

import kotlinx.serialization.Serializable

/** 一次调用的 token 用量（prompt/completion 分别计）。 */
@Serializable
data class UsageRecord(
    val at: String,
    val role: String,
    val promptTokens: Int,
    val completionTokens: Int,
)
