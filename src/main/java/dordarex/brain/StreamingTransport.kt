/*
 * Sends a chat request as a streaming POST, reads the server-sent-event body line by line, passes
 * each non-empty text increment to onDelta, and returns the response the assembler built from all
 * increments. Error statuses become LLMError cases before the body is streamed. Cancellation and
 * LLMError pass through unchanged; any other exception becomes LLMError.Network.
 */
package dordarex.brain

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException

/**
 * 流式传输：`send` 内消费 SSE、回调 [onDelta]（逐 token 推送），并把增量累积成完整
 * [ChatResponse] 返回。
 */
class StreamingTransport(
    private val client: HttpClient,
    private val config: ProviderConfig,
    private val apiKey: String,
    private val onDelta: (String) -> Unit,
) : LLMTransport {

    override suspend fun send(request: ChatRequest): ChatResponse {
        val assembler = SSEAssembler()
        try {
            client.preparePost {
                url(config.chatCompletionsURL)
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                // Streaming is forced on whatever the caller's request said.
                setBody(request.copy(stream = true).encodeToString())
            }.execute { response ->
                val status = response.status.value
                // Specific statuses come first, or the generic non-2xx branch would swallow them.
                when {
                    status == 401 || status == 403 -> throw LLMError.Unauthorized
                    status == 429 -> throw LLMError.RateLimited(response.headers[HttpHeaders.RetryAfter])
                    status == 402 -> throw LLMError.QuotaExhausted
                    status !in 200..299 -> {
                        val body = response.bodyAsBytes()
                        throw LLMError.BadResponse("HTTP $status：${OpenAIWire.errorExcerpt(body)}")
                    }
                }
                val channel = response.bodyAsChannel()
                while (true) {
                    val line = channel.readUTF8Line() ?: break
                    // Lines without the "data:" prefix, such as blank event separators, are
                    // skipped.
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    // Reading ends at "[DONE]" or when the channel runs out of lines.
                    if (payload == "[DONE]") break
                    val delta = assembler.consume(payload)
                    if (!delta.isNullOrEmpty()) onDelta(delta)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first so the catch-all branch never wraps cancellation as a network error.
            throw e
        } catch (e: LLMError) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        return assembler.response()
    }
}
