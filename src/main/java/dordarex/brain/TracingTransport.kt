package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlin.time.TimeSource
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A decorator that writes, for each send(), the request (model, max_tokens, tools, messages) and
 * the response (text, tools, finish_reason, token usage, seconds taken), or the error on failure,
 * to the sink as one JSON record.
 *
 * Messages are recorded with their full text, images only as a count, toolCalls as name and arguments.
 */
public class TracingTransport(
    private val inner: LLMTransport,
    private val sink: (String) -> Unit,
    /** Source of the time string put in the record's "at" */
    private val now: () -> String,
) : LLMTransport {
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Started before the request record is built, so "seconds" also covers that work.
        val started = TimeSource.Monotonic.markNow()
        // The body of the record, which can be built without the response
        val base = buildJsonObject {
            put("at", now())
            put("model", request.model)
            request.maxTokens?.let { put("max_tokens", it) }
            putJsonArray("tools") { request.tools.forEach { add(it.name) } }
            putJsonArray("messages") {
                for (message in request.messages) {
                    add(
                        buildJsonObject {
                            put("role", message.role)
                            // The text as it is
                            message.content?.let { put("content", it) }
                            // Only the number of images is recorded, not their data.
                            message.images?.let { put("images", it.size) }
                            message.toolCalls?.let { calls ->
                                putJsonArray("tool_calls") {
                                    calls.forEach { call ->
                                        add(
                                            buildJsonObject {
                                                put("name", call.name)
                                                put("arguments", call.argumentsJSON)
                                            },
                                        )
                                    }
                                }
                            }
                            message.toolCallID?.let { put("tool_call_id", it) }
                        },
                    )
                }
            }
        }
        return try {
            val response = inner.send(request)
            emit(
                buildJsonObject {
                    // Request fields are copied first, so every record starts with the same keys
                    // in the same order.
                    base.forEach { (key, value) -> put(key, value) }
                    // Whole milliseconds divided by 1000, so 1234 ms gives 1.234. Time under a
                    // millisecond is dropped.
                    put("seconds", started.elapsedNow().inWholeMilliseconds / 1000.0)
                    response.text?.let { put("response_text", it) }
                    response.firstToolCall?.let { call ->
                        putJsonObject("response_tool") {
                            put("name", call.name)
                            put("arguments", call.argumentsJSON)
                        }
                    }
                    response.finishReason?.let { put("finish_reason", it) }
                    // Only the first tool call is detailed. A count appears only when there were
                    // more.
                    if (response.toolCallCount > 1) put("tool_calls", response.toolCallCount)
                    // The requested tool choice is recorded only when no tool call came back.
                    if (response.firstToolCall == null) {
                        val choice = when (val c = request.toolChoice) {
                            ToolChoice.Auto -> "auto"
                            is ToolChoice.Required -> "指名 ${c.name}"
                        }
                        put("tool_choice", choice)
                    }
                    response.usage?.let { usage ->
                        putJsonObject("usage") {
                            put("prompt", usage.promptTokens)
                            put("completion", usage.completionTokens)
                        }
                    }
                },
            )
            response
        } catch (e: Exception) {
            emit(
                buildJsonObject {
                    base.forEach { (key, value) -> put(key, value) }
                    put("seconds", started.elapsedNow().inWholeMilliseconds / 1000.0)
                    put("error", e.toString())
                },
            )
            // Rethrown unchanged after the record is written, so callers see the original failure.
            // Coroutine cancellation also lands here and is logged as an error.
            throw e
        }
    }

    private fun emit(record: JsonObject) {
        sink(dordarexJson.encodeToString(JsonObject.serializer(), record))
    }

    public companion object {
        /**
         * Low-level entry that records arbitrary fields to the sink as one JSON record.
         * Non-string keys and null values are skipped; a Map is mapped recursively to a JSON object.
         */
        public fun record(
            sink: (String) -> Unit,
            fields: Map<String, Any?>,
        ) {
            val record = buildJsonObject { putFields(this, fields) }
            sink(dordarexJson.encodeToString(JsonObject.serializer(), record))
        }

        private fun putFields(builder: JsonObjectBuilder, fields: Map<*, *>) {
            for ((rawKey, value) in fields) {
                // Entries with keys that are not String are skipped without notice.
                val key = rawKey as? String ?: continue
                // A null value adds no key. Types not listed, such as Float or lists, are stored
                // as their toString text.
                when (value) {
                    null -> {}
                    is String -> builder.put(key, value)
                    is Boolean -> builder.put(key, value)
                    is Int -> builder.put(key, value)
                    is Long -> builder.put(key, value)
                    is Double -> builder.put(key, value)
                    is Map<*, *> -> builder.putJsonObject(key) { putFields(this, value) }
                    else -> builder.put(key, value.toString())
                }
            }
        }
    }
}
