/*
 * One suspending send turns a ChatRequest into a ChatResponse, so transports can wrap one another.
 */
package dordarex.brain

interface LLMTransport {
    suspend fun send(request: ChatRequest): ChatResponse
}
