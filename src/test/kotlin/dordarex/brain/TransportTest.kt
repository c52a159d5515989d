/*
 * Runs the transport stack against a throwaway HTTP endpoint on localhost to pin down wire
 * behaviour. LocalChat records each request body and Authorization header, and lets each test
 * answer with plain JSON, an SSE stream or an error status. stack() wires StreamingTransport in
 * front of KtorTransport inside ResilientTransport. The tests check how streamed deltas are
 * assembled, when the stack falls back from streaming to one plain request, and how
 * RateLimitRetryTransport turns Retry-After into waits.
 */
package dordarex.brain

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/** A chat-completions endpoint on localhost; [handle] answers each request (body, 1-based number). */
private class LocalChat(private val handle: (HttpExchange, String, Int) -> Unit) : AutoCloseable {
    /**
     * Written from the server's handler threads and read by the test thread, hence copy-on-write
     * lists.
     */
    val bodies = CopyOnWriteArrayList<String>()
    val auth = CopyOnWriteArrayList<String>()
    /**
     * Port 0 binds a free port, which is read back when config is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A context matches by path prefix, so a request to a URL with a doubled slash would not
        // reach this handler and the server would answer 404.
        createContext("/v1/chat/completions") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            bodies += body; auth += ex.requestHeaders.getFirst("Authorization")
            // bodies.size is read after the add, so the first request is number 1.
            handle(ex, body, bodies.size)
        }
        start()
    }
    // The trailing slash must not double up in the request path.
    val config = ProviderConfig("local", "http://127.0.0.1:${server.address.port}/v1/", "m")
    val http = HttpClient(OkHttp)
    /** The app's text stack: stream first, plain request on a network failure. */
    fun stack(deltas: MutableList<String> = mutableListOf(), usages: MutableList<Usage> = mutableListOf()) =
        ResilientTransport(StreamingTransport(http, config, "k", deltas::add), KtorTransport(http, config, "k"), usages::add)
    /**
     * Only a JSON boolean true counts. Its toString is true, while a string "true" prints with
     * quotes and a missing key gives null.
     */
    fun streamed(body: String) = dordarexJson.parseToJsonElement(body).jsonObject["stream"]?.toString() == "true"
    override fun close() { http.close(); server.stop(0) }
}

/**
 * A length of -1 tells HttpServer there is no body; otherwise the exact byte length is sent.
 * Closing the body stream ends the exchange.
 */
private fun HttpExchange.reply(status: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

private fun HttpExchange.sse(vararg data: String) {
    responseHeaders.add("Content-Type", "text/event-stream")
    // A length of 0 selects chunked encoding, and each event is flushed so the client receives the
    // frames one by one.
    sendResponseHeaders(200, 0)
    responseBody.use { out -> data.forEach { out.write("data: $it\n\n".toByteArray()); out.flush() } }
}

private val request = ChatRequest("m", listOf(ChatMessagePayload.user("你好")))

class TransportTest {
    @Test
    fun `a streamed reply assembles text, tool-call fragments by index, finish reason and usage`() = runBlocking<Unit> {
        // The fragment for index 1 arrives before the one for index 0, and a later fragment
        // carries an empty id and name. A usage-only chunk has no choices, and one more event
        // follows [DONE].
        LocalChat { ex, _, _ ->
            ex.sse(
                """{"choices":[{"delta":{"reasoning_content":"想"}}]}""",
                """{"choices":[{"delta":{"content":"好"}}]}""",
                """{"choices":[{"delta":{"tool_calls":[{"index":1,"id":"b","function":{"name":"ask_user","arguments":"{\"q"}}]}}]}""",
                """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"a","function":{"name":"propose_plan","arguments":"{\"x\":"}}]}}]}""",
                """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"","function":{"name":"","arguments":"1}"}}]}}]}""",
                """{"choices":[{"delta":{"tool_calls":[{"index":1,"function":{"arguments":"\":2}"}}]},"finish_reason":"tool_calls"}]}""",
                """{"choices":[],"usage":{"prompt_tokens":7,"completion_tokens":3}}""",
                "[DONE]",
                """{"choices":[{"delta":{"content":"迟到"}}]}""",
            )
        }.use { server ->
            val deltas = mutableListOf<String>(); val usages = mutableListOf<Usage>()
            val r = server.stack(deltas, usages).send(request)
            // Only content reaches the text. The reasoning_content delta and the event after
            // [DONE] are left out.
            assertEquals("好", r.text)
            assertEquals("tool_calls", r.finishReason)
            // Calls are ordered by index, not by arrival. Empty or missing ids and names keep the
            // first fragment's values, and arguments concatenate, so {"x": followed by 1} gives
            // {"x":1}.
            assertEquals(
                listOf(ToolCallPayload("a", "propose_plan", """{"x":1}"""), ToolCallPayload("b", "ask_user", """{"q":2}""")),
                r.choices.single().message.toolCalls,
            )
            assertEquals(Usage(7, 3), r.usage)
            assertEquals(listOf(Usage(7, 3)), usages)
            // deltas sees reasoning, content and argument fragments in arrival order, but never
            // tool names or the event after [DONE].
            assertEquals(listOf("想", "好", "{\"q", "{\"x\":", "1}", "\":2}"), deltas)
            val sent = dordarexJson.parseToJsonElement(server.bodies.single()).jsonObject
            assertTrue(server.streamed(server.bodies.single()))
            // The streamed request asks for usage in its final chunk through stream_options.
            assertEquals("true", sent["stream_options"]!!.jsonObject["include_usage"].toString())
            assertEquals(listOf("Bearer k"), server.auth)
        }
    }

    @Test
    fun `a broken stream falls back to one plain request, but status errors do not`() = runBlocking<Unit> {
        // Any body containing a stream key is dropped. The fallback therefore passes only if its
        // plain request omits the key entirely rather than sending false.
        LocalChat { ex, body, _ ->
            // A streamed request gets its connection dropped with no response.
            if ("\"stream\"" in body) throw IllegalStateException("drop")
            ex.reply(200, """{"choices":[{"message":{"role":"assistant","content":"备用"},"finish_reason":"stop"}],"usage":{"prompt_tokens":5,"completion_tokens":1}}""")
        }.use { server ->
            val usages = mutableListOf<Usage>()
            val r = server.stack(usages = usages).send(request)
            assertEquals("备用", r.text)
            // Usage is reported once, from the plain reply; the failed stream adds none.
            assertEquals(listOf(Usage(5, 1)), usages)
            assertTrue(server.streamed(server.bodies.first()))
            assertEquals(1, server.bodies.count { !server.streamed(it) })
            assertNull(dordarexJson.parseToJsonElement(server.bodies.last()).jsonObject["stream_options"])
        }
        // A 401 arrives as a normal response rather than a network failure, so no plain retry
        // follows.
        LocalChat { ex, _, _ -> ex.reply(401, "{}") }.use { server ->
            assertFailsWith<LLMError.Unauthorized> { server.stack().send(request) }
            assertEquals(1, server.bodies.size)
        }
        LocalChat { ex, _, _ -> ex.reply(500, "内部错误") }.use { server ->
            val e = assertFailsWith<LLMError.BadResponse> { server.stack().send(request) }
            // The detail joins the status and the raw body text.
            assertEquals("HTTP 500：内部错误", e.detail)
            assertEquals(1, server.bodies.size)
        }
    }

    @Test
    fun `rate limits wait for Retry-After (seconds or HTTP-date, clamped) and give up after two retries`() = runBlocking<Unit> {
        // Request 1 is rate-limited for 1 s, and request 2 streams normally.
        LocalChat { ex, _, n ->
            if (n == 1) ex.reply(429, "{}", "Retry-After" to "1") else ex.sse("""{"choices":[{"delta":{"content":"好"}}]}""")
        }.use { server ->
            val waits = mutableListOf<Pair<Int, Duration>>(); val trace = mutableListOf<String>()
            val started = TimeSource.Monotonic.markNow()
            val r = RateLimitRetryTransport(server.stack(), trace::add, onWaiting = { a, w -> waits += a to w }).send(request)
            assertEquals("好", r.text)
            // The 0.9 s bound leaves slack for timer granularity while still showing that the wait
            // took place.
            assertTrue(started.elapsedNow() >= 0.9.seconds)
            // Attempts are numbered from 1, and the wait equals the header's 1 s.
            assertEquals(listOf(1 to 1.seconds), waits)
            assertEquals(2, server.bodies.size) // a 429 on the stream is not a network failure: no plain fallback
            val record = dordarexJson.parseToJsonElement(trace.single()).jsonObject
            // The trace holds one JSON record per retry. attempt is a number, while retryAfter
            // keeps the raw header as a string.
            assertEquals(listOf("\"rate_limit_retry\"", "1", "\"1\""), listOf("event", "attempt", "retryAfter").map { record[it].toString() })
        }
        // A date in the past means "now": the wait is clamped up to 1 s (an unparsed date would back off 2 s, 6 s).
        val past = "Wed, 21 Oct 2015 07:28:00 GMT"
        LocalChat { ex, _, _ -> ex.reply(429, "{}", "Retry-After" to past) }.use { server ->
            val waits = mutableListOf<Pair<Int, Duration>>()
            val e = assertFailsWith<LLMError.RateLimited> {
                RateLimitRetryTransport(server.stack(), onWaiting = { a, w -> waits += a to w }).send(request)
            }
            assertEquals(past, e.retryAfter)
            // Two waits and then failure: three requests in all, and the error carries the raw
            // header value.
            assertEquals(listOf(1 to 1.seconds, 2 to 1.seconds), waits)
            assertEquals(3, server.bodies.size)
        }
        // This is in epoch seconds, as a date header 30 s later yielding a 30 s wait shows.
        val now = 784111777L // Sun, 06 Nov 1994 08:49:37 GMT
        fun wait(v: String?, attempt: Int = 1) = RateLimitRetryTransport.retryWait(v, attempt, now)
        assertEquals(30.seconds, wait("Sun, 06 Nov 1994 08:50:07 GMT"))
        // Numeric values are trimmed and clamped to 1–60 s: 120 drops to 60, 0.5 and -5 rise to 1,
        // and " 2.5 " stays at 2.5.
        assertEquals(listOf(60.seconds, 1.seconds, 1.seconds, 2.5.seconds), listOf("120", "0.5", "-5", " 2.5 ").map { wait(it) })
        // Unparseable, null or empty headers fall back to a schedule by attempt: 2 s on the first,
        // and 6 s on the second and third.
        assertEquals(listOf(2.seconds, 6.seconds, 6.seconds), listOf(wait("soon", 1), wait(null, 2), wait("", 3)))
    }
}
