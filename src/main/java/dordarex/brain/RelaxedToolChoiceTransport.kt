package dordarex.brain

/**
 * A decorator that relaxes [ToolChoice.Required] (forcing one function) to the general [ToolChoice.Auto].
 *
 * Only toolChoice is rewritten; nothing else in the request changes.
 * Anything other than Required always passes through.
 */
class RelaxedToolChoiceTransport(
    private val inner: LLMTransport,
) : LLMTransport {
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Requests that are not Required reach inner as the same object, without a copy.
        if (request.toolChoice !is ToolChoice.Required) return inner.send(request)
        return inner.send(request.copy(toolChoice = ToolChoice.Auto))
    }
}
