package dordarex.brain

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * Sends chat requests over a Ktor [HttpClient] handed in by the caller.
 *
 * @property client The HTTP client requests go through.
 * @property config Where to post.
 * @property apiKey Sent as `Authorization: Bearer <key>`.
 */
class KtorTransport(
    private val client: HttpClient,
    private val config: ProviderConfig,
    private val apiKey: String,
) : LLMTransport {

    override suspend fun send(request: ChatRequest): ChatResponse {
        val response: HttpResponse = try {
            client.post(config.chatCompletionsURL) {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(request.encodeToString())
            }
        } catch (e: CancellationException) {
            // Cancellation is not a network failure and must surface as itself.
            throw e
        } catch (e: LLMError) {
            // Rethrown unchanged so a typed LLMError keeps its kind instead of becoming Network.
            throw e
        } catch (e: Exception) {
            // Falls back to toString() when the exception has no message, so the Network error
            // always carries some text.
            throw LLMError.Network(e.message ?: e.toString())
        }
        // The body is read outside the try, so a failure while reading it escapes without being
        // wrapped as Network.
        return OpenAIWire.decode(
            status = response.status.value,
            body = response.bodyAsBytes(),
            retryAfter = response.headers[HttpHeaders.RetryAfter],
        )
    }
}
