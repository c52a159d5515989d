/*
 * Drives ToolCallRetry.send with scripted replies to pin down its recovery rules. A reply without
 * a tool call gets one nudge, and arguments that fail decoding are sent back once for repair. A
 * tool outside the expected set fails at once. Scripted records every request it answers, so the
 * tests compare the exact message history each retry builds on top of the original request.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ToolCallRetryTest {
    /** Answers each send with the next scripted reply and keeps the requests. */
    private class Scripted(vararg replies: ChatResponse) : LLMTransport {
        /**
         * A request is recorded only after a reply is taken, so a send beyond the script throws
         * before anything is recorded.
         */
        val sent = mutableListOf<ChatRequest>()
        private val queue = ArrayDeque(replies.toList())
        override suspend fun send(request: ChatRequest) = queue.removeFirst().also { sent += request }
    }

    /**
     * text builds a reply with only content. call builds one carrying a single tool call with id
     * "c" and an optional finish reason.
     */
    private fun text(t: String?) = ChatResponse(listOf(ChatResponse.Choice(ChatMessagePayload("assistant", t))))
    private fun call(name: String, args: String, finish: String? = null) = ChatResponse(
        listOf(ChatResponse.Choice(ChatMessagePayload("assistant", toolCalls = listOf(ToolCallPayload("c", name, args))), finish)),
    )

    private val request = ChatRequest(
        "m", listOf(ChatMessagePayload.system("s"), ChatMessagePayload.user("u")),
        listOf(ToolDefinition("propose_plan", "", kotlinx.serialization.json.buildJsonObject { })), ToolChoice.Required("propose_plan"),
    )
    private val expecting = setOf("propose_plan")
    /**
     * Shows whether decode ran at all. It is cleared before the unexpected-tool check.
     */
    private val decoded = mutableListOf<String>()
    /**
     * Records the tool name, then parses the arguments as a JSON object. Malformed JSON throws
     * SerializationException, which is the failure the repair path reacts to.
     */
    private val decode: (ToolCallPayload) -> Unit = { decoded += it.name; dordarexJson.parseToJsonElement(it.argumentsJSON).jsonObject }

    @Test
    fun `a missing tool call is nudged and bad JSON is sent back once for repair`() = runBlocking<Unit> {
        // Three replies in order: prose instead of a call, a call cut off with finish reason
        // "length", then a valid call.
        val t = Scripted(text("我先说说想法"), call("propose_plan", "{\"clips\":[", finish = "length"), call("propose_plan", "{\"clips\":[]}"))
        val result = ToolCallRetry.send(request, expecting, t, decode)
        assertEquals("{\"clips\":[]}", result.argumentsJSON)
        assertEquals(3, t.sent.size)
        val nudged = request.messages + ChatMessagePayload.assistant("我先说说想法") + ChatMessagePayload.user(ToolCallRetry.toolCallNudge)
        assertEquals(request.copy(messages = nudged), t.sent[1])
        val repair = t.sent[2].messages
        // The repair request builds on the nudged history. The broken arguments come back as an
        // assistant message, followed by one user note.
        assertEquals(nudged + ChatMessagePayload.assistant("{\"clips\":["), repair.dropLast(1))
        val note = repair.last().content!!
        // The note reports invalid JSON and, because the cut-off call finished with "length", also
        // carries truncatedNote.
        assertTrue(note.startsWith("你刚才的工具参数不是合法 JSON（") && ToolCallRetry.truncatedNote in note, note)
        // The tools are kept on the repair request, so the model can still call propose_plan.
        assertEquals(request.tools, t.sent[2].tools)

        // With an empty reply no blank assistant turn is added before the nudge.
        val quiet = Scripted(text(""), call("propose_plan", "{}"))
        ToolCallRetry.send(request, expecting, quiet, decode)
        assertEquals(request.messages + ChatMessagePayload.user(ToolCallRetry.toolCallNudge), quiet.sent[1].messages)
    }

    @Test
    fun `retry gives up on a second miss, a second bad JSON, or an unexpected tool`() = runBlocking<Unit> {
        // Two prose replies: only one nudge is given, so the second miss ends in NoToolCall.
        assertFailsWith<LLMError.NoToolCall> { ToolCallRetry.send(request, expecting, Scripted(text("a"), text("b")), decode) }

        decoded.clear()
        val wrong = Scripted(call("ask_user", "not json"))
        assertEquals(BrainError.ModelAskedUnexpectedTool("ask_user"),
            assertFailsWith<BrainError.ModelAskedUnexpectedTool> { ToolCallRetry.send(request, expecting, wrong, decode) })
        assertEquals(emptyList(), decoded) // rejected before its arguments are parsed
        // No retry is attempted for the wrong tool, so only one request is sent.
        assertEquals(1, wrong.sent.size)

        val twiceBad = Scripted(call("propose_plan", "{"), call("propose_plan", "[1,"))
        // A second decode failure is not repaired again, and the parse exception escapes after two
        // requests.
        assertFailsWith<SerializationException> { ToolCallRetry.send(request, expecting, twiceBad, decode) }
        assertEquals(2, twiceBad.sent.size)
        // The first bad call had no finish reason, so its repair note omits truncatedNote, which
        // only appears for replies cut off by length.
        assertTrue(ToolCallRetry.truncatedNote !in twiceBad.sent[1].messages.last().content!!)

        // After a repair request the same rules hold: a wrong tool still fails outright, and prose
        // gets no further nudge.
        assertFailsWith<BrainError.ModelAskedUnexpectedTool> {
            ToolCallRetry.send(request, expecting, Scripted(call("propose_plan", "{"), call("ask_user", "{}")), decode)
        }
        assertFailsWith<LLMError.NoToolCall> {
            ToolCallRetry.send(request, expecting, Scripted(call("propose_plan", "{"), text("算了")), decode)
        }
    }
}
