package dordarex.brain

/**
 * ストリーミング優先・フォールバック付きの自己修復デコレーター。
 * ネットワーク断（[LLMError.Network]）時のみ[fallback]へ切り替える。
 * それ以外のエラーはそのまま送出する。
 *
 * 応答にusageがあれば[onUsage]へ通知する。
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
