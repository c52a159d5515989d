/*
 * Sends one image-generation request to a configured endpoint and pulls out the first returned
 * image URL. Both generate and probe go through send, which posts a JSON body and reads the whole
 * response into bytes. ProbeJudge then classifies the status code and body. generate turns any
 * non-OK verdict or missing URL into LLMError.BadResponse, while probe always returns a
 * ProbeResult and rethrows only cancellation. firstURL is the shared parser both paths use.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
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

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 出图接口客户端：向用户配置的 /images/generations 接口提交绘图请求。 */
class ImageClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
    private val model: String,
) {
    /** 按文字描述绘制一张图，返回供方图片 URL。 */
    suspend fun generate(prompt: String, size: String): String {
        val (response, bytes) = send(prompt, size)
        // The error argument is null because the request completed; only the status and body
        // decide the verdict.
        val outcome = ProbeJudge.judge(response.status.value, bytes, null)
        if (outcome.status != ProbeResult.Status.OK) throw LLMError.BadResponse("出图接口：" + outcome.detail)
        // An OK verdict can still lack a URL: a body like {"data":[]} makes firstURL return null,
        // so the error carries an excerpt of the body instead.
        return firstURL(bytes)
            ?: throw LLMError.BadResponse("出图接口没有返回图片链接：" + OpenAIWire.errorExcerpt(bytes))
    }

    /** 试绘制一次，由 ProbeJudge 判定结果。 */
    suspend fun probe(): ProbeResult {
        return try {
            // 用供方支持的最小尺寸，未配置时默认 1024x1024
            val size = spec.minImageSize ?: "1024x1024"
            val (response, bytes) = send("一个简单的蓝色圆形", size)
            val outcome = ProbeJudge.judge(response.status.value, bytes, null)
            val url = if (outcome.status == ProbeResult.Status.OK) firstURL(bytes) else null
            // On success the sample URL is appended to the detail so the caller can view the test
            // image.
            if (url != null) outcome.copy(detail = "通，样图：$url") else outcome
        } catch (e: CancellationException) {
            // Rethrown so the broad Exception catch below does not turn coroutine cancellation
            // into a failed probe result.
            throw e
        } catch (e: Exception) {
            // With no response there is no status code, so an empty body and the caught exception
            // are judged instead.
            ProbeJudge.judge(null, ByteArray(0), e)
        }
    }

    /** 一次绘制调用，收齐响应体。 */
    private suspend fun send(prompt: String, size: String): Pair<HttpResponse, ByteArray> {
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("size", size)
            put("response_format", "url")
            put("watermark", false)  // 关水印
        }
        // trimEnd keeps a base ending in "/v1/" from producing a double slash before
        // "images/generations".
        val response = client.post(spec.baseURL.trimEnd('/') + "/images/generations") {
            header("Authorization", "Bearer $apiKey")
            contentType(ContentType.Application.Json)
            setBody(dordarexJson.encodeToString(JsonObject.serializer(), body))
        }
        // The body is read fully here so that judge and firstURL can both parse the same bytes.
        return response to response.bodyAsBytes()
    }

    /** data[0].url；任何无法解析都返回 null，交给调用方报可读错误。 */
    private fun firstURL(bytes: ByteArray): String? = runCatching {
        (dordarexJson.parseToJsonElement(bytes.decodeToString()).jsonObject["data"] as? JsonArray)
            ?.firstOrNull()
            ?.jsonObject?.get("url")
            ?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
