/*
 * Calls a text-to-speech service over HTTP and turns its reply into MP3 bytes. Both synthesize and
 * probe go through send, which builds the JSON request and picks auth headers from the
 * ServiceSpec, then hand the status code and body to ProbeJudge. On a non-OK verdict or a reply
 * with no audio, synthesize throws LLMError.BadResponse, while probe returns a ProbeResult. The
 * companion's audio reassembles the sound from either one JSON reply or newline-separated JSON
 * chunks.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.AuthStyle
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.ServiceSpec
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.CancellationException

/**
 * 大模型配音（TTS）接口。响应是逐行 JSON 流，audio chunk 的 `data` 字段为
 * base64，连起来即可得到完整 mp3。
 *
 * 分成两步：[synthesize] 给生成用（失败抛错），[probe] 只报状态。
 * 两者走的是同一条路、同一套判定。
 */
class SpeechClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
) {
    suspend fun synthesize(text: String, speaker: String = defaultSpeaker): ByteArray {
        val (response, bytes) = send(text, speaker)
        // No exception is passed, so the verdict rests on the status code and body alone.
        val result = ProbeJudge.judge(response.status.value, bytes, null)
        if (result.status != ProbeResult.Status.OK) {
            throw LLMError.BadResponse("配音接口：${result.detail}")
        }
        // An OK verdict does not guarantee audio, so a body with no decodable data still throws.
        return audio(bytes) ?: throw LLMError.BadResponse(
            "配音接口没有返回音频：${OpenAIWire.errorExcerpt(bytes)}",
        )
    }

    suspend fun probe(): ProbeResult {
        return try {
            val (response, bytes) = send(text = "好", speaker = defaultSpeaker)
            val judged = ProbeJudge.judge(response.status.value, bytes, null)
            if (judged.status != ProbeResult.Status.OK) judged
            else if (audio(bytes) != null) ProbeResult(ProbeResult.Status.OK, detail = "通")
            else ProbeResult(ProbeResult.Status.NOT_ENABLED,
                detail = "接口没有返回音频：" + OpenAIWire.errorExcerpt(bytes))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that it stops the coroutine instead of being reported as
            // a probe failure.
            throw ce
        } catch (e: Exception) {
            // Transport failures are judged with no status and an empty body, so the exception
            // alone sets the result.
            ProbeJudge.judge(null, ByteArray(0), e)
        }
    }

    private suspend fun send(text: String, speaker: String): Pair<HttpResponse, ByteArray> {
        val body = buildJsonObject {
            putJsonObject("req_params") {
                put("text", text)
                put("speaker", speaker)
                putJsonObject("audio_params") {
                    put("format", "mp3")
                    put("sample_rate", 24000)
                }
            }
        }
        val response = client.post(spec.baseURL) {
            // Bearer sends the key in Authorization. XApiKey sends the key plus the spec's
            // resource ID in two headers.
            when (val auth = spec.auth) {
                is AuthStyle.Bearer -> header("Authorization", "Bearer $apiKey")
                is AuthStyle.XApiKey -> {
                    header("X-Api-Key", apiKey)
                    header("X-Api-Resource-Id", auth.resourceID)
                }
            }
            contentType(ContentType.Application.Json)
            setBody(dordarexJson.encodeToString(JsonObject.serializer(), body))
        }
        // The whole body, including a streamed reply, is read into memory before it is judged.
        return response to response.bodyAsBytes()
    }

    companion object {
        const val defaultSpeaker = "zh_female_vv_uranus_bigtts"

        /**
         * 从大模型字节流里还原音频。两种形态都接受：整段是一个 JSON，
         * 或逐行各是一个 JSON（流式）。audio chunk 的 `data` 是 base64。
         */
        internal fun audio(bytes: ByteArray): ByteArray? {
            // The body is first tried as one JSON object. For example, {"data":"AAAA"} decodes to
            // 3 bytes and returns at once. An empty decode falls through to line-by-line parsing.
            decodeChunk(bytes)?.takeIf { it.isNotEmpty() }?.let { return it }
            val out = mutableListOf<Byte>()
            for (line in bytes.decodeToString().split('\n')) {
                if (line.isBlank()) continue
                // Lines that fail to decode are skipped, and decoded chunks are joined in order.
                // Two lines with data "AAAA" give 6 bytes.
                decodeChunk(line.encodeToByteArray())?.let { out.addAll(it.toList()) }
            }
            return if (out.isEmpty()) null else out.toByteArray()
        }

        private fun decodeChunk(bytes: ByteArray): ByteArray? = runCatching {
            // Bad JSON, a non-object, or invalid base64 is caught by runCatching and yields null.
            // A JSON null data field also yields null through contentOrNull.
            val obj = dordarexJson.parseToJsonElement(bytes.decodeToString()).jsonObject
            obj["data"]?.jsonPrimitive?.contentOrNull
                ?.let { Base64.decode(it) }
        }.getOrNull()
    }
}
