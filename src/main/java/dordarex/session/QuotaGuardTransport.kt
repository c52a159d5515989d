/*
 * Wraps an LLMTransport so that each send is gated by, and counted against, a TrialQuota.
 */
package dordarex.session

import dordarex.brain.ChatRequest
import dordarex.brain.ChatResponse
import dordarex.brain.LLMTransport
import dordarex.brain.capabilities.TrialQuota

/**
 * 每次发送前检查试用额度，耗尽则拒绝；成功响应后按 usage 记账。
 */
internal class QuotaGuardTransport(
    private val inner: LLMTransport,
    private val quota: TrialQuota,
) : LLMTransport {
    override suspend fun send(request: ChatRequest): ChatResponse {
        // The quota is checked before sending, so an exhausted quota never reaches the inner
        // transport.
        if (quota.isExhausted) throw SessionError.TrialExhausted
        val response = inner.send(request)
        // Only responses that carry usage are recorded, and a failed send records nothing.
        response.usage?.let(quota::add)
        return response
    }
}
