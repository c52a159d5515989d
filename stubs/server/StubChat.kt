// Stand-in for the OpenAI-compatible chat-completions host (part of the DordaRex stand-in server).
// Not a language model and not the real service: each answer is computed from the request. A call that offers
// tools gets a tool call (tool_choice's tool, else one the user's last message names, else the step's final
// propose_*/diagnose_* tool) whose arguments are built from that tool's JSON schema and from what the prompt
// shows: source aliases S1…, sentence ids ⟨i⟩, shot ids ⟦i⟧, target durations and the user's own words.
// A call without tools gets plain text. Streamed (SSE `data:` lines, usage in the last chunk, [DONE]) or not.
package dordarex.stubs.server

import com.sun.net.httpserver.HttpExchange
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object StubChat {
    /** One sentence ⟨i⟩ or shot ⟦i⟧ of a source as the prompt shows it (times in seconds). */
    class Part(val index: Int, val start: Double, var end: Double, val text: String)
    class Source(val alias: String, val name: String, val duration: Double) {
        val sentences = mutableListOf<Part>(); val shots = mutableListOf<Part>()
    }
    /** A contiguous run of one source's sentences (or, without speech, shots) chosen for the target length. */
    class Pick(val source: Source, val bySentence: Boolean, val units: List<Part>) {
        val label get() = if (bySentence) "⟨${units.first().index}⟩–⟨${units.last().index}⟩" else "⟦${units.first().index}⟧–⟦${units.last().index}⟧"
        val seconds get() = units.sumOf { it.end - it.start }
    }

    /**
     * Sampling options such as temperature, max_tokens and n are ignored here, and the answer
     * always has exactly one choice, whereas the OpenAI API returns n choices when n is above one.
     */
    fun handle(ex: HttpExchange, req: JsonObject) {
        // A request without messages is answered as if the conversation were empty, whereas the
        // OpenAI API rejects a request that lacks messages with a 400 error.
        val ctx = Context(req["messages"] as? JsonArray ?: JsonArray(emptyList()))
        val tools = (req["tools"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.get("function") as? JsonObject }
        // Only the object form of tool_choice is read, so tool_choice "none" still gets a tool
        // call here, whereas the OpenAI API then answers with text and calls no tool.
        val forced = ((req["tool_choice"] as? JsonObject)?.get("function") as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull
        val names = tools.mapNotNull { it["name"]?.jsonPrimitive?.contentOrNull }
        val name = forced?.takeIf { it in names }
            ?: names.filter { ctx.lastUser.contains(it) }.minByOrNull { ctx.lastUser.indexOf(it) }
            ?: names.firstOrNull { it.startsWith("propose_") || it.startsWith("diagnose_") }
            ?: names.firstOrNull { it != "ask_user" && !it.startsWith("inspect_") } ?: names.firstOrNull()
        val args = name?.let { n ->
            val params = tools.first { it["name"]?.jsonPrimitive?.contentOrNull == n }["parameters"] as? JsonObject ?: JsonObject(emptyMap())
            Gen(params, ctx).value(params, n, true, null, 0, 1).toString()
        }
        val text = if (name == null) ctx.plainReply() else null
        // Any model name, even a missing one, is accepted and echoed back, whereas the OpenAI API
        // answers an unknown model with an error.
        val model = req["model"]?.jsonPrimitive?.contentOrNull ?: ""
        val id = "chatcmpl-" + System.nanoTime().toString(36)
        val usage = buildJsonObject {
            // Token counts are estimated as half the characters plus one, not counted with a
            // tokenizer as the real service does, so they track text length only roughly.
            val p = (ctx.promptChars + tools.toString().length / 4) / 2 + 1; val c = ((args ?: text).orEmpty().length) / 2 + 1
            put("prompt_tokens", p); put("completion_tokens", c); put("total_tokens", p + c)
        }
        val finish = if (name != null) "tool_calls" else "stop"
        val call = { argsPart: String, first: Boolean -> buildJsonObject {
            put("index", 0)
            if (first) { put("id", "call_" + id.takeLast(8)); put("type", "function") }
            putJsonObject("function") { if (first) put("name", name); put("arguments", argsPart) }
        } }
        if (req["stream"]?.jsonPrimitive?.booleanOrNull != true) {
            val body = buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("created", System.currentTimeMillis() / 1000); put("model", model)
                putJsonArray("choices") { add(buildJsonObject {
                    put("index", 0); put("finish_reason", finish)
                    putJsonObject("message") {
                        put("role", "assistant"); put("content", text?.let(::JsonPrimitive) ?: JsonNull)
                        if (args != null) putJsonArray("tool_calls") { add(call(args, true)) }
                    }
                }) }
                put("usage", usage)
            }
            return StubServer.send(ex, 200, body.toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun chunk(delta: JsonObject?, finishReason: String?, withUsage: Boolean) {
            val obj = buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk"); put("created", System.currentTimeMillis() / 1000); put("model", model)
                putJsonArray("choices") { if (delta != null) add(buildJsonObject {
                    put("index", 0); put("delta", delta); put("finish_reason", finishReason?.let(::JsonPrimitive) ?: JsonNull)
                }) }
                if (withUsage) put("usage", usage)
            }
            out.write("data: $obj\n\n".toByteArray()); out.flush()
        }
        // Pieces of at most 48 characters, so the client really has to join fragments.
        val pieces = (args ?: text.orEmpty()).chunked(48).ifEmpty { listOf("") }
        pieces.forEachIndexed { i, part ->
            chunk(buildJsonObject {
                if (i == 0) put("role", "assistant")
                if (args != null) putJsonArray("tool_calls") { add(call(part, i == 0)) } else put("content", part)
            }, null, false)
        }
        chunk(JsonObject(emptyMap()), finish, false)
        // The usage chunk is always sent at the end of a stream, whereas the OpenAI API sends it
        // only when stream_options.include_usage is true.
        chunk(null, null, true)
        out.write("data: [DONE]\n\n".toByteArray()); out.flush()
    }

    /** What the prompt shows, read once per request. */
    class Context(messages: JsonArray) {
        private val turns = messages.mapNotNull { it as? JsonObject }.map { m ->
            val c = m["content"]
            val text = when (c) {
                is JsonPrimitive -> c.contentOrNull.orEmpty()
                is JsonArray -> c.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull }.joinToString("\n")
                else -> ""
            }
            (m["role"]?.jsonPrimitive?.contentOrNull ?: "") to text
        }
        val all = turns.joinToString("\n") { it.second }
        val promptChars = all.length
        val lastUser = turns.lastOrNull { it.first == "user" }?.second.orEmpty()
        private val users = turns.filter { it.first == "user" }.map { it.second }.reversed()
        val sources = parseSources(turns.lastOrNull { "=== 源 " in it.second }?.second.orEmpty())
        val styles = Regex("可用字幕样式：([^\\n]*)").find(lastUser)?.groupValues?.get(1)
            ?.split(',', '，')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        /** The user's own words: the line after the prompt's "用户…：" marker, else the brief's core message. */
        val words: String = users.firstNotNullOfOrNull { u ->
            Regex("(用户目标|用户的想法|用户最初的想法|用户本轮的修改要求|用户的修改要求)：\\s*([^\\n]+)").findAll(u).lastOrNull()?.groupValues?.get(2)?.trim()
        } ?: Regex("\"coreMessage\"\\s*:\\s*\"([^\"]+)\"").find(lastUser)?.groupValues?.get(1)
            ?: sources.firstNotNullOfOrNull { it.sentences.firstOrNull()?.text ?: it.name.ifEmpty { null } } ?: lastUser.lineSequence().firstOrNull().orEmpty().take(40).ifBlank { "这段素材" }
        val available = sources.sumOf { it.duration }
        val target: Int = (Regex("目标\\s*(\\d+)\\s*秒").find(lastUser)?.groupValues?.get(1)?.toInt()
            ?: Regex("(\\d+)\\s*秒").find(words)?.groupValues?.get(1)?.toInt()
            ?: Regex("(\\d+)\\s*分钟").find(words)?.groupValues?.get(1)?.toInt()?.times(60)
            ?: users.firstNotNullOfOrNull { Regex("\"targetDurationSeconds\"\\s*:\\s*(\\d+)").find(it)?.groupValues?.get(1)?.toInt() }
            ?: if (available > 0) minOf(60, available.toInt()) else 45).coerceAtLeast(1)
        val picks: List<Pick> = run {
            var acc = 0.0
            val out = mutableListOf<Pick>()
            for (s in sources) {
                val bySentence = s.sentences.isNotEmpty()
                val taken = mutableListOf<Part>()
                var done = false
                for (u in if (bySentence) s.sentences else s.shots) {
                    val d = u.end - u.start
                    // Take the next unit while it brings the total closer to the target.
                    if (acc > 0 && abs(acc + d - target) >= abs(acc - target)) { done = true; break }
                    taken += u; acc += d
                }
                if (taken.isNotEmpty()) out += Pick(s, bySentence, taken)
                if (done) break
            }
            out
        }
        val sceneCount = (target / 10.0).roundToInt().coerceIn(3, 8)
        val sceneSeconds = target.toDouble() / sceneCount
        val summary = if (picks.isEmpty()) "按「${words.take(24)}」安排 $sceneCount 场，约 $target 秒"
            else "按「${words.take(24)}」选了 " + picks.joinToString("、") { "${it.source.alias} ${it.label}" } +
                "，约 ${picks.sumOf { it.seconds }.roundToInt()} 秒（目标 $target 秒）"

        fun plainReply(): String = Regex("回复[^：:\\n]*[：:]\\s*(\\S+)").find(lastUser)?.groupValues?.get(1)
            ?: "收到：${lastUser.take(60)}"

        private fun parseSources(text: String): List<Source> {
            val out = mutableListOf<Source>()
            val head = Regex("^=== 源 ([^（「\\s]+)(?:「(.*?)」)?（(\\d+):(\\d{2})")
            val sentence = Regex("^⟨(\\d+)⟩ \\[(\\d+):(\\d{2})] (.*?)(?: ⟪停顿 [\\d.]+s⟫)?$")
            val shot = Regex("^⟦(\\d+)⟧ \\[(\\d+):(\\d{2})–(\\d+):(\\d{2})]")
            fun sec(m: MatchResult, i: Int) = m.groupValues[i].toDouble() * 60 + m.groupValues[i + 1].toDouble()
            for (line in text.lines()) {
                head.find(line)?.let { out += Source(it.groupValues[1], it.groupValues[2], sec(it, 3)); return@let }
                val src = out.lastOrNull() ?: continue
                sentence.find(line)?.let { src.sentences += Part(it.groupValues[1].toInt(), sec(it, 2), src.duration, it.groupValues[4]) }
                shot.find(line)?.let { src.shots += Part(it.groupValues[1].toInt(), sec(it, 2), sec(it, 4), "") }
            }
            // A sentence runs until the next one starts (clock times are whole seconds, so at least half a second).
            for (s in out) s.sentences.zipWithNext { a, b -> a.end = b.start }
            for (s in out) for (u in s.sentences + s.shots) u.end = maxOf(u.end, u.start + 0.5)
            return out
        }
    }

    /** Builds a value for a JSON schema, property by property, from the prompt's [ctx]. */
    private class Gen(val root: JsonObject, val ctx: Context) {
        /** Optional decorations left out unless the schema requires them. */
        val optional = setOf("exclude", "emphasis", "captionFixes", "keep", "drop", "issues", "suggestions", "opening", "captionMotion",
            "titleCard", "music", "aspect", "fileName", "reason", "answer", "number", "unit", "items")

        fun resolve(s: JsonObject): JsonObject {
            val ref = s["\$ref"]?.jsonPrimitive?.contentOrNull
            val x = if (ref != null) ref.removePrefix("#/").split('/').fold(root as JsonElement) { a, k -> a.jsonObject.getValue(k) }.jsonObject else s
            val branch = (x["anyOf"] ?: x["oneOf"] ?: x["allOf"]) as? JsonArray
            return branch?.map { resolve(it.jsonObject) }?.firstOrNull { type(it) != "null" } ?: x
        }

        fun type(s: JsonObject): String = when (val t = s["type"]) {
            is JsonArray -> t.map { it.jsonPrimitive.content }.firstOrNull { it != "null" } ?: "null"
            is JsonPrimitive -> t.content
            else -> if ("properties" in s) "object" else if ("items" in s) "array" else "string"
        }

        fun value(schema: JsonObject, name: String, required: Boolean, pick: Pick?, i: Int, n: Int): JsonElement? {
            val s = resolve(schema)
            s["const"]?.let { return it }
            (s["enum"] as? JsonArray)?.let { return choose(it, name) }
            return when (type(s)) {
                "object" -> buildJsonObject {
                    val req = (s["required"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
                    (s["properties"] as? JsonObject)?.forEach { (k, v) ->
                        if (k in req || (k !in optional && !(k == "overlayText" && "overlayText 必填" !in ctx.all)))
                            value(v.jsonObject, k, k in req, pick, i, n)?.let { put(k, it) }
                    }
                }
                "array" -> array(s, name, pick)
                "integer" -> integer(s, name, required, pick, i, n)?.let(::JsonPrimitive)
                "number" -> JsonPrimitive(s["default"]?.jsonPrimitive?.doubleOrNull ?: bounds(s).let { (lo, hi) ->
                    if (lo != null && hi != null) (lo + hi) / 2 else lo ?: if (name == "durationSeconds") ctx.sceneSeconds else 1.0 })
                "boolean" -> JsonPrimitive(s["default"]?.jsonPrimitive?.booleanOrNull ?: true)
                "null" -> null
                else -> JsonPrimitive(text(name, pick, i, n))
            }
        }

        fun bounds(s: JsonObject) = s["minimum"]?.jsonPrimitive?.doubleOrNull to s["maximum"]?.jsonPrimitive?.doubleOrNull

        fun choose(options: JsonArray, name: String): JsonElement {
            val values = options.map { it.jsonPrimitive }
            values.firstOrNull { !it.isString && it.doubleOrNull != null }?.let {
                val want = if (name == "durationSeconds") ctx.sceneSeconds else ctx.target.toDouble()
                return values.filter { !it.isString }.minBy { abs((it.doubleOrNull ?: 0.0) - want) }
            }
            return values.firstOrNull { name.startsWith("captionStyle") && it.content in ctx.styles }
                ?: values.firstOrNull { name == "voice" && it.content == (if ('男' in ctx.words) "male" else "female") }
                ?: values.firstOrNull { it.content.isNotEmpty() && ctx.words.contains(it.content) } ?: values.first()
        }

        fun units(name: String, pick: Pick?): List<Part>? = when {
            name.contains("sentence", true) -> pick?.takeIf { it.bySentence }?.units.orEmpty()
            name.contains("shot", true) -> pick?.takeIf { !it.bySentence }?.units.orEmpty()
            else -> null
        }

        fun array(s: JsonObject, name: String, pick: Pick?): JsonArray {
            val items = resolve(s["items"] as? JsonObject ?: JsonObject(emptyMap()))
            val min = s["minItems"]?.jsonPrimitive?.intOrNull ?: 0
            val max = s["maxItems"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE
            val itemType = type(items)
            if (itemType == "integer" || itemType == "number") {
                return JsonArray(units(name, pick).orEmpty().take(max).map { JsonPrimitive(it.index) })
            }
            if (name == "usesSources") return JsonArray(ctx.sources.map { JsonPrimitive(it.alias) }.take(max))
            val bySource = itemType == "object" && (items["properties"] as? JsonObject)?.containsKey("sourceID") == true
            val count = when {
                bySource -> ctx.picks.size
                name == "scenes" -> ctx.sceneCount
                name in optional -> 0
                else -> 3
            }.coerceAtLeast(min).coerceAtMost(max)
            return buildJsonArray {
                for (k in 0 until count) value(items, name, true, if (bySource) ctx.picks.getOrNull(k) ?: pick else pick, k, count)?.let { add(it) }
            }
        }

        fun integer(s: JsonObject, name: String, required: Boolean, pick: Pick?, i: Int, n: Int): Int? {
            units(name, pick)?.let { u ->
                return (if (name.startsWith("end")) u.lastOrNull() else u.firstOrNull())?.index ?: if (required) 0 else null
            }
            val (lo, hi) = bounds(s)
            val want = s["default"]?.jsonPrimitive?.intOrNull ?: when (name) {
                // Alternatives (topics, cut options) after the first get shorter targets.
                "targetDurationSeconds" -> ctx.target * (n - i) / n
                "durationSeconds" -> ctx.sceneSeconds.roundToInt()
                else -> lo?.toInt() ?: 1
            }
            return want.coerceIn(lo?.toInt() ?: Int.MIN_VALUE, hi?.toInt() ?: Int.MAX_VALUE)
        }

        fun text(name: String, pick: Pick?, i: Int, n: Int): String {
            val w = ctx.words
            val line = pick?.units?.firstOrNull()?.text?.takeIf { it.isNotEmpty() }
            val nth = if (n > 1) "第 ${i + 1} 部分：" else ""
            val role = listOf("开场", "展开", "收尾")[if (i == 0) 0 else if (i == n - 1) 2 else 1]
            return when (name) {
                "sourceID" -> pick?.source?.alias ?: ctx.sources.firstOrNull()?.alias ?: "S1"
                "captionStyleID", "captionStyle" -> ctx.styles.firstOrNull() ?: "clean"
                "voice" -> if ('男' in w) "male" else "female"
                "question" -> "关于「${w.take(30)}」，成片想要多长、主要给谁看？"
                "title", "headline", "text" -> w.split(Regex("[，。！？,.!?；;]")).first().take(12)
                "audience" -> "想看「${w.take(16)}」的观众"
                "structure" -> "$role：" + (ctx.picks.getOrNull(i)?.units?.firstOrNull()?.text?.takeIf { it.isNotEmpty() } ?: w).take(20)
                "overlayText" -> "${i + 1}·${w.take(9)}"
                "narration" -> "$nth$w".take(maxOf(4, (ctx.sceneSeconds * 4).toInt()))
                "visualPrompt" -> "$nth${w.take(30)}，${if (i == 0) "近景" else if (i == n - 1) "远景" else "中景"}"
                "purpose" -> pick?.let { "${it.source.alias} ${it.label}${line?.let { l -> "：" + l.take(20) }.orEmpty()}" }
                    ?: role
                "hook" -> line ?: ctx.picks.firstOrNull()?.units?.firstOrNull()?.text?.takeIf { it.isNotEmpty() } ?: w
                "note", "summary", "pitch" -> ctx.summary
                else -> (line ?: w).take(40)
            }
        }
    }
}
