/*
 * Checks that the bundled prompt and motion files load, and that every tool schema offered to the
 * model lines up with the serializer that decodes its arguments. The structural check, fits, walks
 * each schema beside a SerialDescriptor and compares kinds, property names and required fields.
 * The behavioural checks use sample to build arguments from a schema, and SchemaModel replays them
 * as tool calls. Each Director, Editor, FootageDirector, FootageEditor and CreationDirector job
 * therefore runs end to end on schema-shaped input. SchemaModel pops one tool name per request, so
 * each job must send exactly as many requests as names given.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.CaptionMotion
import dordarex.protocol.FootageBrief
import dordarex.protocol.FootageDiagnosis
import dordarex.protocol.FootageIndex
import dordarex.protocol.FootagePlan
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.SentencePlan
import dordarex.protocol.Shot
import dordarex.protocol.Transcript
import dordarex.protocol.VisualTier
import dordarex.protocol.WordToken
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The bundled protocol files load, and every tool schema fits the decoder that reads its arguments. */
class ProtocolToolSchemasTest {

    /** Arguments filled in from a schema: every property, enum → first value, arrays at minItems (≥1). */
    private fun sample(s: JsonObject): JsonElement {
        // An enum takes precedence over the type and its first listed value is returned. Any enum
        // property therefore always gets its first option, and this holds when it is nested inside
        // objects and arrays too.
        s["enum"]?.let { return it.jsonArray.first() }
        // The minimum is read once for both numeric branches. Without one, integers fall back to 0
        // and numbers to 1.0; with one, {"type":"integer","minimum":5} yields 5.
        val min = s["minimum"]?.jsonPrimitive
        // Objects fill every property, optional ones included, and need a properties map or the !!
        // throws. Arrays repeat one sample minItems times, so minItems 3 of strings gives
        // ["S1","S1","S1"]. Every string is "S1", and any other type fails with an error naming
        // the schema.
        return when (val type = s["type"]?.jsonPrimitive?.content) {
            "object" -> JsonObject(s["properties"]!!.jsonObject.mapValues { sample(it.value.jsonObject) })
            "array" -> JsonArray(List(s["minItems"]?.jsonPrimitive?.int ?: 1) { sample(s["items"]!!.jsonObject) })
            "string" -> JsonPrimitive("S1")
            "integer" -> JsonPrimitive(min?.int ?: 0)
            "number" -> JsonPrimitive(min?.double ?: 1.0)
            "boolean" -> JsonPrimitive(true)
            else -> error("schema type $type: $s")
        }
    }

    /** A model that answers each request with the next named tool, its arguments drawn from the schema offered. */
    private class SchemaModel(vararg names: String, val fill: (JsonObject) -> JsonElement) : LLMTransport {
        /**
         * Tool names in the order the job is expected to call them. An extra request empties the
         * queue, and removeFirst then throws NoSuchElementException, which fails the test.
         */
        private val queue = ArrayDeque(names.toList())
        override suspend fun send(request: ChatRequest): ChatResponse {
            val name = queue.removeFirst()
            // The named tool must be among those the request offers, otherwise first throws. This
            // also checks that the job exposes that tool at that step.
            val tool = request.tools.first { it.name == name }
            // The fill result is serialised to a JSON string under the fixed call id "call_0".
            val call = ToolCallPayload("call_0", name, fill(tool.parameters).toString())
            // One choice whose assistant message carries only the tool call and no text.
            return ChatResponse(listOf(ChatResponse.Choice(ChatMessagePayload("assistant", toolCalls = listOf(call)))))
        }
    }

    /**
     * The usual model, with arguments sampled straight from the offered schema.
     */
    private fun model(vararg names: String) = SchemaModel(*names) { sample(it) }

    /** Each schema property is a field of the decoder with a matching kind; each field the decoder requires is required. */
    private fun fits(schema: JsonObject, d: SerialDescriptor, path: String) {
        // Any type other than the five named is taken as boolean. A schema enum maps to STRING
        // here, so a property read into a Kotlin enum field (descriptor kind ENUM) would not
        // match. Likewise, "number" must be read into a Double.
        val expected = when (schema["type"]!!.jsonPrimitive.content) {
            "object" -> StructureKind.CLASS
            "array" -> StructureKind.LIST
            "string" -> PrimitiveKind.STRING
            "integer" -> PrimitiveKind.INT
            "number" -> PrimitiveKind.DOUBLE
            else -> PrimitiveKind.BOOLEAN
        }
        // Nullable fields report the kind of their non-null type, so a nullable decoder field
        // still matches.
        assertEquals(expected, d.kind, path)
        // Arrays recurse into their item schema against element 0 of the list descriptor, with
        // "[]" added to the path.
        if (expected == StructureKind.LIST) fits(schema["items"]!!.jsonObject, d.getElementDescriptor(0), "$path[]")
        // Only objects carry properties and required lists to compare.
        if (expected != StructureKind.CLASS) return
        val required = schema["required"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val properties = schema["properties"]!!.jsonObject
        // A required name with no matching property is rejected.
        assertTrue(properties.keys.containsAll(required), "$path: required $required")
        for ((name, sub) in properties) {
            // UNKNOWN_NAME means the decoder has no field for this property, so the value the
            // model sends for it would never reach the decoded object.
            val i = d.getElementIndex(name)
            assertNotEquals(CompositeDecoder.UNKNOWN_NAME, i, "$path.$name is not read by ${d.serialName}")
            fits(sub.jsonObject, d.getElementDescriptor(i), "$path.$name")
        }
        // This is the reverse check: a decoder field without a default must be listed as required,
        // or a model that omits it breaks decoding. Fields with defaults may be either required or
        // optional.
        for (i in 0 until d.elementsCount) if (!d.isElementOptional(i)) {
            assertTrue(d.getElementName(i) in required, "$path.${d.getElementName(i)} must be required")
        }
    }

    /**
     * Argument classes nested inside the job classes are reached by reflection through their
     * binary name Owner$Name, with the dollar sign escaped in the string.
     */
    private fun hidden(owner: String, name: String) = serializer(Class.forName("dordarex.brain.$owner\$$name")).descriptor

    /** Mirrors Editor/FootageEditor.decodePlanArguments: {"plan": …, "note"?}. */
    private fun planArguments(plan: SerialDescriptor) = buildClassSerialDescriptor("PlanArguments") {
        // Using the element defaults, plan is required and note is optional, which is exactly what
        // fits then demands of each propose_plan schema.
        element("plan", plan)
        element<String>("note", isOptional = true)
    }

    @Test
    fun protocolFilesLoadAndMotionMergeFindsItsPaths() {
        // Each loaded prompt text must be non-blank, which catches a bundled file that is missing
        // or empty.
        val profile = DirectorProfile.load()
        assertTrue(listOf(profile.systemPrompt, profile.editorPrompt, profile.reviewPrompt, profile.motionPrompt).all { it.isNotBlank() })
        assertTrue(CreationPrompts.load().system.isNotBlank())
        assertTrue(FootagePrompts.load().let { listOf(it.diagnose, it.system, it.editor, it.review) }.all { it.isNotBlank() })
        // Compared as lists, so the catalog must give the opening IDs in the same order as
        // OpeningTemplate's entries, not merely the same set.
        assertEquals(OpeningTemplate.entries.map { it.id }, MotionCatalog.openingIDs())
        assertEquals(CaptionMotion.all, MotionCatalog.captionMotionIDs())
        // The fragment must land in each of the three paths MotionFragment walks.
        for (name in listOf("propose_brief", "propose_topics", "propose_plan")) {
            assertNotEquals(ToolCatalog.tool(name).parameters, ToolCatalog.tool(name, withMotion = true).parameters, name)
        }
    }

    @Test
    fun everyToolSchemaFitsItsDecoder() {
        // Each set pairs its tool list with the decoder expected for every tool name. The same
        // name, such as ask_user or propose_brief, maps to a different decoder in each set.
        val sets = mapOf(
            "schema/tools.json" to (ToolCatalog.all(withMotion = true) to mapOf(
                "propose_brief" to hidden("Director", "BriefArguments"),
                "ask_user" to hidden("Director", "QuestionArguments"),
                "propose_topics" to hidden("Director", "TopicsArguments"),
                "inspect_frames" to hidden("Director", "InspectArguments"),
                "propose_plan" to planArguments(SentencePlan.serializer().descriptor),
                "review_result" to ReviewResult.serializer().descriptor,
            )),
            "footage" to (FootageTools.all() to mapOf(
                "diagnose_footage" to FootageDiagnosis.serializer().descriptor,
                "propose_brief" to hidden("FootageDirector", "BriefArguments"),
                "ask_user" to hidden("FootageDirector", "QuestionArguments"),
                "inspect_shots" to hidden("FootageDirector", "InspectArguments"),
                "propose_plan" to planArguments(FootagePlan.serializer().descriptor),
                "review_result" to ReviewResult.serializer().descriptor,
            )),
            "creation" to (CreationTools.all() to mapOf(
                "propose_storyboard" to hidden("CreationDirector", "StoryboardArguments"),
                "ask_user" to hidden("CreationDirector", "QuestionArguments"),
            )),
        )
        for ((set, pair) in sets) {
            val (tools, decoders) = pair
            // Tool names and decoder keys must match exactly. A tool added without a decoder
            // entry, or an entry left behind for a removed tool, fails here.
            assertEquals(decoders.keys, tools.map { it.name }.toSet(), set)
            // The path passed down names the set, the tool and the property chain, so a failure
            // points at the mismatched property.
            for (tool in tools) fits(tool.parameters, decoders.getValue(tool.name), "$set ${tool.name}")
        }
    }

    /**
     * Four words, each 0.6 s long and starting every 0.7 s, so the last one spans 2.1–2.7 s inside
     * the 3.0 s clip.
     */
    private val transcript = Transcript(
        "clip-a", "zh", 3.0,
        listOf("今天", "讲", "剪辑", "。").mapIndexed { i, w -> WordToken(i, w, i * 0.7, i * 0.7 + 0.6) },
        emptyList(), emptyList(),
    )

    @Test
    fun talkJobsTakeSchemaShapedArguments() = runBlocking<Unit> {
        val profile = DirectorProfile.load()
        fun director(vararg names: String) = Director(model(*names), profile, "m")
        // This takes two scripted turns: the first answers with inspect_frames, which the
        // frameProvider serves with no frames, and only the second proposes the brief.
        val brief = director("inspect_frames", "propose_brief").proposeBrief(
            listOf(transcript), "剪一条", emptyList(), frameProvider = { emptyList() },
        )
        assertIs<DirectorOutcome.BriefReady>(brief)
        // Every sampled string is "S1", yet the single script line must name clip-a, so the job
        // maps the ids in its arguments back to the transcript they came from.
        assertEquals("clip-a", brief.brief.scriptDraft.single().sourceID)
        // sample takes each enum's first value, so this holds as long as HEADLINE's id leads the
        // opening template enum.
        assertEquals(OpeningTemplate.HEADLINE.id, brief.brief.opening?.template)
        val topics = director("propose_topics").proposeBrief(listOf(transcript), "", emptyList())
        // A single topic, matching a topics array sampled at its minimum length.
        assertEquals(1, assertIs<DirectorOutcome.Topics>(topics).topics.size)
        assertIs<DirectorOutcome.Question>(director("ask_user").proposeBrief(listOf(transcript), "", emptyList()))

        val styles = setOf("clean", "bar", "bold")
        val target = Brief("观众", "核心", "钩子", listOf("一段"), 0)
        val transcripts = mapOf("clip-a" to transcript)
        // Only one propose_plan reply is queued, so the plan must be accepted on its first
        // attempt. A retry would find the queue empty and throw.
        val cut = Editor(model("propose_plan"), profile, "m").proposePlan(target, transcripts, styles)
        assertEquals("clip-a", cut.plan.clips.first().sourceID)
        val review = Editor(model("review_result"), profile, "m").review(cut.plan, "计划", target, emptyList(), "改短")
        // Booleans are sampled as true, so both flags read true when the arguments are decoded
        // faithfully.
        assertTrue(review.passed && review.instructionHandled == true)
    }

    @Test
    fun footageAndCreationJobsTakeSchemaShapedArguments() = runBlocking<Unit> {
        val prompts = FootagePrompts.load()
        val aliases = SourceAliases(listOf("clip-a"))
        // One diagnosis option, from an options array sampled at its minimum length.
        assertEquals(1, FootageDirector(model("diagnose_footage"), prompts, "m").diagnose("", emptyList(), emptyList()).options.size)
        // As in the talk job, an inspect step runs before the brief, and the trailing lambda
        // returns an empty list for it.
        val brief = FootageDirector(model("inspect_shots", "propose_brief"), prompts, "m")
            .proposeBrief("", "", emptyList(), emptyList(), emptyList(), aliases) { emptyList() }
        assertEquals("clip-a", assertIs<FootageDirectorOutcome.BriefReady>(brief).brief.scriptDraft.single().sourceID)
        // With null as the last argument and only an ask_user reply queued, the outcome must be a
        // Question.
        val asked = FootageDirector(model("ask_user"), prompts, "m")
            .proposeBrief("", "", emptyList(), emptyList(), emptyList(), aliases, null)
        assertIs<FootageDirectorOutcome.Question>(asked)

        // One shot covering the whole 3.0 s clip, indexed over the same four-word transcript.
        val index = FootageIndex("clip-a", 3.0, transcript, listOf(Shot(0, 0.0, 3.0, "")))
        val cut = FootageEditor(model("propose_plan"), prompts, "m").proposePlan(
            FootageBrief(targetDurationSeconds = 0), "", mapOf("clip-a" to index), aliases, setOf("clean", "none"),
        )
        // single() also requires exactly one segment, and its "S1" id must come back as clip-a,
        // the only alias.
        assertEquals("clip-a", cut.plan.segments.single().sourceID)
        assertTrue(FootageEditor(model("review_result"), prompts, "m").review("计划", FootageBrief(), aliases, emptyList()).passed)

        fun creation(vararg names: String) = CreationDirector(model(*names), CreationPrompts.load(), "m", VisualTier.VIDEO)
        val board = creation("propose_storyboard").propose("讲讲咖啡", emptyList(), allowQuestion = true)
        // Exactly three scenes: sample builds arrays at minItems, so this number is the schema's
        // lower bound for scenes.
        assertEquals(3, assertIs<CreationDirectorOutcome.StoryboardReady>(board).storyboard.scenes.size)
        assertIs<CreationDirectorOutcome.Question>(creation("ask_user").propose("", emptyList(), allowQuestion = true))
    }
}
