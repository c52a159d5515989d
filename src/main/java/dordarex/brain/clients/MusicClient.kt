/*
 * Generates instrumental MP3 tracks through the MiniMax music endpoint and checks whether the
 * configured key works. generateInstrumental makes a POST, reads the business status in base_resp,
 * takes the audio URL from data.audio, then downloads the file with a second GET. probe sends a
 * model-only POST and turns every outcome into a ProbeResult instead of throwing. The companion's
 * byte-level judges decide that result from the HTTP status and base_resp.status_code. Both public
 * methods share the endpoint and bearer header built from the constructor values.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * MiniMax 原生音乐 API 客户端：POST `<base>/music_generation`，`is_instrumental=true`。
 * `output_format=url` → 再 GET 那条链接取 MP3。
 */
class MusicClient(
    private val client: HttpClient,
    private val baseURL: String,
    private val apiKey: String,
    private val model: String = "music-3.0",
) {
    /**
     * Trailing slashes are trimmed so a base ending in "/" still yields a single
     * "/music_generation" segment.
     */
    private val endpoint: String get() = baseURL.trimEnd('/') + "/music_generation"

    /**
     * mp3 holds the bytes from the second GET, not from the generation response; durationSeconds
     * is 0.0 when the response gives no duration.
     */
    class Generated(val mp3: ByteArray, val durationSeconds: Double)

    suspend fun generateInstrumental(prompt: String): Generated {
        val body: JsonObject = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("is_instrumental", true)
            put("output_format", "url")
            putJsonObject("audio_setting") {
                put("sample_rate", 44100)
                put("bitrate", 128000)
                put("format", "mp3")
            }
        }
        /**
         * Coroutine cancellation is rethrown untouched so callers can still cancel; any other
         * transport failure becomes LLMError.Network with the exception message, or its toString
         * when the message is null.
         */
        val response = try {
            client.post(endpoint) {
                header("Authorization", "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(dordarexJson.encodeToString(JsonObject.serializer(), body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }

        val data = response.bodyAsBytes()   // 状态和解析都用同一份字节
        /**
         * Any status outside 2xx fails before parsing, with an excerpt of the body in the message.
         */
        if (response.status.value !in 200..299) {
            throw LLMError.BadResponse(
                "音乐接口 HTTP ${response.status.value}：${OpenAIWire.errorExcerpt(data)}"
            )
        }
        /**
         * A body that is not a JSON object is reported with the same "no audio link" error as a
         * missing URL.
         */
        val parsed = try {
            dordarexJson.parseToJsonElement(data.decodeToString()).jsonObject
        } catch (_: Exception) {
            throw LLMError.BadResponse("音乐接口没有返回音频链接：${OpenAIWire.errorExcerpt(data)}")
        }

        // base_resp 非成功也可能 HTTP 200——先看它，再读 data.audio。
        val baseResp = parsed["base_resp"] as? JsonObject
        val code = baseResp?.get("status_code")?.jsonPrimitive?.intOrNull
        /**
         * This only throws for a present, integer, nonzero code; a missing base_resp or a
         * non-integer code falls through to the audio check.
         */
        if (baseResp != null && code != null && code != 0) {
            val msg = baseResp["status_msg"]?.jsonPrimitive?.contentOrNull ?: "status $code"
            throw LLMError.BadResponse("音乐接口：$msg")
        }

        /**
         * An empty string counts the same as a missing field, so a blank URL is never fetched.
         */
        val audio = (parsed["data"] as? JsonObject)?.get("audio")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
            ?: throw LLMError.BadResponse("音乐接口没有返回音频链接：${OpenAIWire.errorExcerpt(data)}")

        // output_format=url：那条链接要再 GET 一次才是真正的 MP3。
        val fileResponse = try {
            // This GET carries no Authorization header; the link alone is used.
            client.get(audio)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        val fileData = fileResponse.bodyAsBytes()
        // An expired or forbidden link answers with an error page, which is no MP3.
        if (fileResponse.status.value !in 200..299) {
            throw LLMError.BadResponse("音乐文件 HTTP ${fileResponse.status.value}：${OpenAIWire.errorExcerpt(fileData)}")
        }

        // extra_info.music_duration 是毫秒，换算成秒。
        val durationMs = (parsed["extra_info"] as? JsonObject)?.get("music_duration")
            ?.jsonPrimitive?.doubleOrNull ?: 0.0
        /**
         * For example, music_duration 95000 gives 95.0 seconds, and a missing or non-numeric value
         * gives 0.0.
         */
        return Generated(fileData, durationMs / 1000)
    }

    /**
     * 鉴权探针：POST 只带 model、不带 prompt。HTTP 200 时再看 body 里的
     * base_resp.status_code 判定——1004/1008/2153 是「能发出但不成」，不是连不上。
     */
    suspend fun probe(): ProbeResult {
        // Every failure except cancellation becomes a ProbeResult, so probe never throws for
        // network or parse problems; those paths pass a null status and empty bytes to
        // judgeAuthOnly.
        val response = try {
            client.post(endpoint) {
                header("Authorization", "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(
                    dordarexJson.encodeToString(JsonObject.serializer(), buildJsonObject { put("model", model) })
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ProbeJudge.judgeAuthOnly(null, ByteArray(0), e)
        }
        val data = try {
            response.bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ProbeJudge.judgeAuthOnly(null, ByteArray(0), e)
        }
        return try {
            val status = response.status.value
            // A 2xx reply is judged by its body alone, while other statuses still let a body
            // business code take precedence.
            if (status in 200..299) judgeBaseResp(data) else judgeErrorResponse(status, data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ProbeJudge.judgeAuthOnly(null, ByteArray(0), e)
        }
    }

    /**
     * These judges take only bytes and a status, so they can be exercised without an HttpClient.
     */
    companion object {
        /** MiniMax 业务码 → 人话。0 / 2013 都算鉴权通过。 */
        private fun judgeCode(code: Int?): ProbeResult? = when (code) {
            0, 2013 -> ProbeResult(ProbeResult.Status.OK, detail = "鉴权通过（MiniMax $code）")
            1004 -> ProbeResult(ProbeResult.Status.UNAUTHORIZED, detail = "key 无效（MiniMax 1004）")
            1008 -> ProbeResult(ProbeResult.Status.NOT_ENABLED, detail = "余额不足（MiniMax 1008）")
            2153 -> ProbeResult(
                ProbeResult.Status.NOT_ENABLED, detail = "接口不再对新用户开放（MiniMax 2153）"
            )
            else -> null
        }

        /**
         * Any decode or parse failure, a non-object root, or a non-object base_resp all give null
         * rather than an exception.
         */
        private fun baseResp(data: ByteArray): JsonObject? = runCatching {
            dordarexJson.parseToJsonElement(data.decodeToString()).jsonObject["base_resp"] as? JsonObject
        }.getOrNull()

        /** HTTP 200 时的判定：看 base_resp.status_code，没有就照 200 算通过。 */
        internal fun judgeBaseResp(data: ByteArray): ProbeResult {
            // With no readable base_resp or no integer status_code, a 2xx reply counts as OK.
            val baseResp = baseResp(data)
                ?: return ProbeResult(ProbeResult.Status.OK, detail = "鉴权通过（HTTP 200）")
            val code = baseResp["status_code"]?.jsonPrimitive?.intOrNull
                ?: return ProbeResult(ProbeResult.Status.OK, detail = "鉴权通过（HTTP 200）")
            // An unmapped code, such as 9999, gives FAILED with status_msg, or a fallback text
            // when status_msg is absent.
            return judgeCode(code)
                ?: ProbeResult(
                    ProbeResult.Status.FAILED,
                    detail =
                    "MiniMax $code：${baseResp["status_msg"]?.jsonPrimitive?.contentOrNull ?: "没有错误说明"}"
                )
        }

        /** 非 200 时的判定：有 base_resp 优先看业务码；否则就是状态码级别的错。 */
        internal fun judgeErrorResponse(status: Int, data: ByteArray): ProbeResult {
            // For example, HTTP 401 with status_code 1004 gives UNAUTHORIZED from judgeCode; with
            // no recognised code the status and body go to judgeAuthOnly.
            val code = baseResp(data)?.get("status_code")?.jsonPrimitive?.intOrNull
            return judgeCode(code) ?: ProbeJudge.judgeAuthOnly(status, data, null)
        }
    }
}
