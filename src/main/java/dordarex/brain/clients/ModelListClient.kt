/*
 * Fetches the model catalogue from the configured endpoint and turns it into DiscoveredModel
 * values. fetch sends the authorised request, turns transport failures into LLMError.Network, lets
 * ProbeJudge classify status and body, and only then passes the raw bytes to parse. parse is a
 * companion function with no instance state, so it can also be called directly on bytes from
 * elsewhere.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.protocol.dordarexJson

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class ModelListClient(
    private val client: HttpClient,
    private val baseURL: String,
    private val apiKey: String,
) {
    // GET {baseURL}/models，状态码和 body 交 ProbeJudge 判定，非 OK 即报错，否则交 parse
    suspend fun fetch(): List<DiscoveredModel> {
        val (status, body) = try {
            val resp = client.get(baseURL.trimEnd('/') + "/models") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                // The 30-second limit applies to this request only, not to the shared client.
                timeout { requestTimeoutMillis = 30_000 }
            }
            resp.status.value to resp.bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }

        val fetched = ProbeJudge.judge(status, body, null)
        if (fetched.status != ProbeResult.Status.OK) throw LLMError.BadResponse("模型列表：${fetched.detail}")
        return parse(body)
    }

    @Serializable private data class Envelope(val data: List<Entry>? = null)
    @Serializable private data class Entry(
        val id: String? = null, val name: String? = null, val version: String? = null,
        val status: String? = null,
        @SerialName("task_type") val taskType: List<String>? = null,
        val modalities: Modalities? = null, val features: Features? = null,
    )
    @Serializable private data class Modalities(@SerialName("input_modalities") val inputModalities: List<String>? = null)
    @Serializable private data class Features(val tools: Tools? = null)
    @Serializable private data class Tools(@SerialName("function_calling") val functionCalling: Boolean? = null)

    // 去掉已停用/将下线和无法归类能力的条目，同名模型只留版本号最大的一个，再按能力、名称排序
    companion object {
        fun parse(body: ByteArray): List<DiscoveredModel> {
            // Any decoding failure and a missing or null data field both end in BadResponse; an
            // empty data array instead yields an empty list.
            val data = runCatching { dordarexJson.decodeFromString<Envelope>(body.decodeToString()).data }.getOrNull()
                ?: throw LLMError.BadResponse("模型列表读不懂：${OpenAIWire.errorExcerpt(body)}")

            val best = LinkedHashMap<String, Triple<String, Capability, DiscoveredModel>>()
            for (e in data) {
                // Entries lacking an id or a name are skipped silently.
                val id = e.id ?: continue; val name = e.name ?: continue
                if (e.status == "Shutdown" || e.status == "Retiring") continue
                val tasks = e.taskType ?: emptyList()
                val cap: Capability; val vision: Boolean
                // Checks run in this order, so an entry tagged both TextGeneration and TextToImage
                // that has a tools object becomes TEXT. Only the presence of tools is tested, not
                // its function_calling value.
                if ("TextGeneration" in tasks && e.features?.tools != null) {
                    cap = Capability.TEXT
                    vision = e.modalities?.inputModalities?.contains("image") ?: false
                } else if ("TextToImage" in tasks) {
                    cap = Capability.IMAGE; vision = false
                } else if ("TextToVideo" in tasks || "MultimodalToVideo" in tasks) {
                    cap = Capability.VIDEO; vision = false
                } else continue
                // Versions compare as plain strings. A missing version becomes "" and loses to any
                // non-empty one, and "1.1" replaces "1.0". Equal versions keep the entry seen
                // first.
                val ver = e.version ?: ""
                val cur = best[name]
                if (cur != null && cur.first >= ver) continue
                // For example, name "m", version "2" and id "m-2" give the title "m 2".
                val title = if (ver.isNotEmpty() && id.endsWith(ver)) "$name $ver" else name
                best[name] = Triple(ver, cap, DiscoveredModel(id, title, cap, vision))
            }
            // Any capability not in this map sorts after all three via the fallback 9. Ties are
            // broken by model name, so the map's insertion order does not affect the result.
            val order = mapOf(Capability.TEXT to 0, Capability.IMAGE to 1, Capability.VIDEO to 2)
            return best.entries
                .sortedWith(compareBy({ order[it.value.second] ?: 9 }, { it.key }))
                .map { it.value.third }
        }
    }
}
