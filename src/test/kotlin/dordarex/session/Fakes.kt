/*
 * Supplies the session tests with in-memory stores, one account bound to a local endpoint, and a
 * scripted model. It also builds projects and spoken transcripts. Work directories are "/work/"
 * plus the project ID, and the tests look for keyframes there. The timing and ⟨n⟩ sentence
 * numbering that transcript and sentenceIDs share are what the scripted model answers rely on.
 */
package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.ChatRequest
import dordarex.brain.ChatResponse
import dordarex.brain.LLMTransport
import dordarex.brain.ToolCallPayload
import dordarex.brain.ToolChoice
import dordarex.brain.Usage
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.Keyframe
import dordarex.protocol.Pause
import dordarex.protocol.Project
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import java.util.concurrent.ConcurrentHashMap

// The outside world for the session tests: in-memory stores and a language model that answers
// each request from what the request itself shows.

class MemoryBlobs : BlobStore {
    val files = ConcurrentHashMap<String, ByteArray>()
    override fun read(path: String) = files[path]
    override fun write(path: String, bytes: ByteArray) { files[path] = bytes }
    /**
     * Appending adds to the existing bytes, starting from an empty array for a new path.
     */
    override fun appendLine(path: String, line: String) { files[path] = (files[path] ?: ByteArray(0)) + "$line\n".toByteArray() }
    override fun exists(path: String) = files.containsKey(path)
    override fun delete(path: String) { files.remove(path) }
}

class MemoryProjects : ProjectStore {
    /**
     * A LinkedHashMap, so load returns projects in the order first saved; saving again replaces
     * the project in place.
     */
    val saved = LinkedHashMap<String, Project>()
    override fun load() = saved.values.toList()
    override fun save(project: Project) { saved[project.id] = project }
    override fun delete(projectID: String) { saved.remove(projectID) }
    override fun workDirectory(projectID: String) = "/work/$projectID"
}

/** One account on a local endpoint, bound to both roles unless told otherwise. */
class Accounts(trial: Boolean = false, editor: Boolean = true) : AccountStore {
    private val account = Account("a", VendorID.CUSTOM, "本机", textBaseURL = "http://localhost:9/v1", isTrial = trial)
    /**
     * The first role is always bound to account a. The second, which the tests treat as the
     * editor, is bound only when editor is true.
     */
    private val bindings = Bindings(RoleBinding("a", "local"), if (editor) RoleBinding("a", "local") else null)
    override fun accounts() = listOf(account)
    override fun bindings() = bindings
    /**
     * Saves and removals do nothing, so the account and its bindings never change.
     */
    override fun saveAccounts(accounts: List<Account>) = Unit
    override fun saveBindings(bindings: Bindings) = Unit
    override fun apiKey(accountID: String) = "k"
    override fun setApiKey(accountID: String, key: String) = Unit
    override fun removeAccount(accountID: String) = Unit
}

/**
 * Answers the tool the request asks for (or the first offered) with arguments built by [answer];
 * an answer written as `name {…}` calls that offered tool instead.
 */
class FakeModel(private val answer: (tool: String, prompt: String) -> String) : TransportFactory {
    val requests = mutableListOf<ChatRequest>()

    override fun make(config: dordarex.brain.ProviderConfig, apiKey: String, onDelta: (String) -> Unit, onUsage: (Usage) -> Unit) =
        object : LLMTransport {
            override suspend fun send(request: ChatRequest): ChatResponse {
                requests += request
                // A Required tool choice names the tool; otherwise the first offered tool is
                // answered, so a request with no tools would throw.
                val tool = (request.toolChoice as? ToolChoice.Required)?.name ?: request.tools.first().name
                val prompt = request.messages.last { it.role == "user" }.content.orEmpty()
                val said = answer(tool, prompt)
                // An answer such as `propose_topics {…}` calls the named tool with the JSON from
                // its first '{'. A bare JSON answer goes to the requested tool.
                val name = if (said.startsWith("{")) tool else said.substringBefore(" ")
                val call = ToolCallPayload("c${requests.size}", name, said.substring(said.indexOf('{')))
                // Every request reports Usage(100, 10), both through onUsage and in the response.
                onUsage(Usage(100, 10))
                return ChatResponse(listOf(ChatResponse.Choice(ChatMessagePayload.assistantToolCall(call))), Usage(100, 10))
            }
        }
}

/** Sentence numbers ⟨n⟩ shown in [text]. */
fun sentenceIDs(text: String) = Regex("⟨(\\d+)⟩").findAll(text).map { it.groupValues[1].toInt() }.distinct().toList()

/** A spoken transcript: words 0.3 s each, a 0.5 s pause after every line. */
fun transcript(sourceID: String, lines: List<String>): Transcript {
    val words = mutableListOf<WordToken>()
    val pauses = mutableListOf<Pause>()
    var t = 0.0
    for (line in lines) {
        // Words follow each other with no gap from 0.0. Each pause is indexed by its line's last
        // word, and the transcript lasts until the end of the final pause.
        for (w in line.split(" ")) { words += WordToken(words.size, w, t, t + 0.3); t += 0.3 }
        pauses += Pause(words.size - 1, t, t + 0.5); t += 0.5
    }
    return Transcript(sourceID, "zh", t, words, pauses, listOf(Keyframe(0.0, "kf-0.jpg")))
}

/**
 * Project p has one Source per given ID, each 10 s long, and no transcripts, versions or messages.
 */
fun project(vararg sources: String, kind: String = "talk") = Project(
    id = "p", name = "测试", createdAt = "2026-01-01T00:00:00Z",
    sources = sources.map { Source(it, "$it.mp4", "2026-01-01T00:00:00Z", 10.0) },
    transcripts = emptyMap(), versions = emptyList(), messages = emptyList(), kind = kind,
)
