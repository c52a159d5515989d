/*
 * Wraps another transport and fills in a default token limit before delegating each request.
 */
package dordarex.brain

/**
 * 只给调用方没填 [ChatRequest.maxTokens] 的请求套上默认值。调用方显式设的尊重。
 */
class MaxTokensTransport(
    private val inner: LLMTransport,
    private val maxTokens: Int?,
) : LLMTransport {
    /**
     * The request passes unchanged if it already sets maxTokens or no default exists; for example,
     * with a null request value and a default of 512, the request sends 512.
     */
    override suspend fun send(request: ChatRequest) =
        inner.send(
            if (request.maxTokens != null || maxTokens == null) request
            else request.copy(maxTokens = maxTokens)        // data class 的 copy：只改一个字段，其余原样
        )
}
