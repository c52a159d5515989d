package dordarex.brain

/**
 * [ToolChoice.Required]（特定関数の強制）を汎用の[ToolChoice.Auto]へ緩めるデコレーター。
 *
 * toolChoiceだけを書き換え、それ以外のリクエスト内容は一切変えない。
 * Required以外は常に素通し。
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
