/*
 * Defines a closed set of model-call failures, each fixing its user-facing text through the
 * constructor argument. Some cases also carry extra data, such as a Retry-After value or a detail
 * string folded into the message.
 */
package dordarex.brain

/**
 * Overriding message means one string serves as both the exception message and description, and
 * being sealed lets a when over the cases be exhaustive.
 */
sealed class LLMError(override val message: String) : Exception(message) {

    /** 给人看的一句话，说清楚发生了什么。 */
    val description: String get() = message

    /** Key 无效或已过期。 */
    data object Unauthorized : LLMError("API key 无效或已过期")

    /** 请求频率受限，可能带有 Retry-After。 */
    data class RateLimited(val retryAfter: String? = null) : LLMError("请求太频繁了，等一分钟再试。")

    /** 额度或余额用完，得换 Key 或充值。 */
    data object QuotaExhausted : LLMError("这个账户的额度或余额用完了，换一个账户，或者去充值。")

    /** 响应中没有 tool/function calling 结果。 */
    data object NoToolCall : LLMError("模型没有按要求给出结构化结果")

    /** 模型返回内容无法解析。 */
    data class BadResponse(val detail: String) : LLMError("模型返回了无法理解的内容：$detail")

    /** 网络层问题。 */
    data class Network(val detail: String) : LLMError("网络问题：$detail")
}
