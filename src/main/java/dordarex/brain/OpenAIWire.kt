package dordarex.brain

/** Shared OpenAI chat-completions wire codec. One decoder means one set of
 * `LLMError` mappings (401/403 → `Unauthorized`, 429 → `RateLimited`,
 * 402 → `QuotaExhausted`, other non-2xx → `BadResponse`) and one body
 * excerpt policy. */
object OpenAIWire {

    /** The leading bytes (at most 300) of a response body for an error
     * message, decoded lossily so a truncated multi-byte sequence does not
     * fail the decode. */
    fun errorExcerpt(body: ByteArray): String =
        body.copyOfRange(0, minOf(300, body.size)).decodeToString()

    /** Map status+body to a [ChatResponse] or the typed [LLMError]. The
     * retry-after header value is read by the transport and passed in. */
    fun decode(
        status: Int,
        body: ByteArray,
        retryAfter: String? = null,
    ): ChatResponse {
        // These statuses are checked before the 2xx range test so each maps to its own error type
        // rather than the generic BadResponse.
        when (status) {
            401, 403 -> throw LLMError.Unauthorized
            429 -> throw LLMError.RateLimited(retryAfter)
            402 -> throw LLMError.QuotaExhausted
        }
        if (status !in 200..299) {
            throw LLMError.BadResponse("HTTP $status：${errorExcerpt(body)}")
        }
        return try {
            ChatResponse.decode(body.decodeToString())
        } catch (e: LLMError) {
            throw e
        } catch (e: Exception) {
            throw LLMError.BadResponse(errorExcerpt(body))
        }
    }
}
