package dordarex.brain

/**
 * A self-healing decorator that prefers streaming and has a fallback.
 * It switches to [fallback] only on a network failure ([LLMError.Network]).
 * Any other error is thrown as it is.
 *
 * When the response carries usage, [onUsage] is told.
 */
class ResilientTransport(
    private val streaming: LLMTransport,
    private val fallback: LLMTransport,
    private val onUsage: ((Usage) -> Unit)? = null,
) : LLMTransport {
    override suspend fun send(
        request: ChatRequest
    ): ChatResponse {
        val response =
            try {
                // Only Network errors switch to fallback. If fallback also fails, that error
                // propagates and no usage is reported.
                streaming.send(request)
            } catch (_: LLMError.Network) {
                fallback.send(request)
            }
        // Usage is reported once, from whichever transport answered.
        response.usage?.let { onUsage?.invoke(it) }
        return response
    }
}
