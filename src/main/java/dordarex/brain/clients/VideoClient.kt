/*
 * Generates a video from a text prompt through an asynchronous task API. generate posts one task,
 * checks the reply with ProbeJudge and reads the task id with taskID. It then polls the task URL,
 * classifying each reply with state until the task succeeds (download fetches the bytes), fails or
 * runs out of time. probe reuses the same tasks URL to check reachability without creating work.
 * The companion helpers are pure functions over raw response bytes, so they can be tested without
 * HTTP.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.ServiceSpec
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 生视频客户端。视频任务接口是异步的：提交任务 → 拿任务号 → 轮询到「已成功」→ 下载视频字节。
 *
 * 接口形状：
 * - 提交 `POST {base}/contents/generations/tasks`，Body 带 model + content（一组文字部分）；
 *   镜头参数是附在 prompt 后面的 `--ratio 9:16 --dur 5 --resolution 720p`。
 * - 查询 `GET {base}/contents/generations/tasks/{id}`，状态 succeeded 为成功，failed/cancelled/expired
 *   为失败，其余为进行中；成功后视频链接在 content.video_url。
 */
class VideoClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
    private val model: String,
    /** 轮询间隔。 */
    private val pollIntervalMillis: Long = 5_000,
) {

    /**
     * 文生片，挂起到拿到成片字节。任务仍在进行中且自提交起已超过 [timeoutMillis]（默认 10 分钟）
     * 时抛 LLMError.BadResponse。
     */
    suspend fun generate(
        prompt: String,
        ratio: String = "9:16",
        seconds: Int = 5,
        resolution: String = "720p",
        timeoutMillis: Long = 600_000L,
    ): ByteArray {
        // The camera parameters travel inside the single text part, not as separate JSON fields.
        val body = buildJsonObject {
            put("model", model)
            put("content", buildJsonArray {
                add(buildJsonObject {
                    put("type", "text")
                    put("text", promptText(prompt, ratio, seconds, resolution))
                })
            })
        }
        // The body is read inside the try, so a failure while reading bytes is also reported as
        // LLMError.Network.
        val (submitted, submittedBytes) = try {
            val resp = client.post(getTasksURL()) {
                header("Authorization", "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(dordarexJson.encodeToString(JsonObject.serializer(), body))
            }
            resp to resp.bodyAsBytes()
        } catch (e: CancellationException) {
            // Cancellation is caught before the generic Exception handler, so cancelling the
            // coroutine is never reported as a network error.
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        // Submission status and body are judged the same way as in probe; anything other than OK
        // stops before the task id is parsed.
        val judged = ProbeJudge.judge(status = submitted.status.value, body = submittedBytes, error = null)
        if (judged.status != ProbeResult.Status.OK) {
            throw LLMError.BadResponse("生视频接口：${judged.detail}")
        }
        val id = taskID(submittedBytes)
        // The clock starts only after a successful submission, so submit latency is not counted
        // against timeoutMillis; a monotonic mark ignores wall-clock changes.
        val started = TimeSource.Monotonic.markNow()

        while (true) {
            // The delay comes before each poll, so even the fastest task waits one interval (5 s
            // by default) before its first status check.
            delay(pollIntervalMillis)
            val (polled, polledBytes) = try {
                val resp = client.get(getTasksURL() + "/" + id) {
                    header("Authorization", "Bearer $apiKey")
                }
                resp to resp.bodyAsBytes()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw LLMError.Network(e.message ?: e.toString())
            }
            val polledJudge = ProbeJudge.judge(status = polled.status.value, body = polledBytes, error = null)
            if (polledJudge.status != ProbeResult.Status.OK) {
                throw LLMError.BadResponse("查询生视频任务：${polledJudge.detail}")
            }
            when (val state = state(polledBytes)) {
                is TaskState.Succeeded -> return download(state.url)
                is TaskState.Failed -> throw LLMError.BadResponse("生视频失败：${state.reason}")
                is TaskState.Pending -> {
                    // The deadline is checked only after a Pending poll, so a run can overshoot
                    // timeoutMillis by up to one interval plus request time.
                    if (started.elapsedNow().inWholeMilliseconds >= timeoutMillis) {
                        // Integer division: 600000 / 60000 gives 10, while a timeout under 60000
                        // ms shows 0.
                        throw LLMError.BadResponse("生视频超过 ${timeoutMillis / 60_000} 分钟没出片")
                    }
                }
            }
        }
    }

    /** "直连页"体检——轻量探针，不提交真任务不花钱：查一下任务列表，交给 ProbeJudge 判断。 */
    suspend fun probe(): ProbeResult {
        return try {
            val resp = client.get(getTasksURL()) {
                // A one-item listing keeps the check cheap while still exercising the auth and
                // route.
                parameter("page_size", "1")
                header("Authorization", "Bearer $apiKey")
            }
            ProbeJudge.judge(status = resp.status.value, body = resp.bodyAsBytes(), error = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are handed to the judge with an empty body instead of thrown, so probe
            // reports a result rather than failing.
            ProbeJudge.judge(status = null, body = ByteArray(0), error = e)
        }
    }

    /**
     * Trailing slashes are stripped, so a base URL with or without a final "/" yields the same
     * path.
     */
    private fun getTasksURL(): String = spec.baseURL.trimEnd('/') + "/contents/generations/tasks"

    private suspend fun download(url: String): ByteArray {
        val (resp, bytes) = try {
            // The video link is fetched without the Authorization header.
            val got = client.get(url)
            got to got.bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        // Only 2xx counts as success here; ProbeJudge is not used for the download.
        if (resp.status.value !in 200..299) throw LLMError.BadResponse("下载视频：HTTP ${resp.status.value}")
        return bytes
    }

    /** 任务状态。Pending 为尚未结束；Succeeded 带视频链接；Failed 带原因。 */
    sealed class TaskState {
        data class Pending(val status: String) : TaskState()
        data class Succeeded(val url: String) : TaskState()
        data class Failed(val reason: String) : TaskState()
    }

    /**
     * promptText trims only the prompt, so " a cat " with defaults becomes "a cat --ratio 9:16
     * --dur 5 --resolution 720p".
     */
    companion object {
        /** 把镜头参数拼进 prompt。纯函数。 */
        internal fun promptText(prompt: String, ratio: String, seconds: Int, resolution: String): String =
            "${prompt.trim()} --ratio $ratio --dur $seconds --resolution $resolution"

        /** 从提交响应取任务号。纯函数。 */
        internal fun taskID(bytes: ByteArray): String {
            // Malformed JSON, a non-object root or a non-primitive id all fold to null; a numeric
            // id is kept as its text.
            val id = runCatching {
                (dordarexJson.parseToJsonElement(bytes.decodeToString()).jsonObject["id"] as? JsonPrimitive)
                    ?.contentOrNull
            }.getOrNull()
            // An empty id string is rejected the same way as a missing one.
            if (id.isNullOrEmpty()) {
                throw LLMError.BadResponse("生视频接口没有返回任务号：${OpenAIWire.errorExcerpt(bytes)}")
            }
            return id
        }

        /** 从查询响应判断任务状态。纯函数。 */
        internal fun state(bytes: ByteArray): TaskState {
            // Only an unparsable body or a non-object root throws; unknown fields are ignored.
            val root = runCatching { dordarexJson.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()
                ?: throw LLMError.BadResponse("生视频任务状态读不懂：${OpenAIWire.errorExcerpt(bytes)}")
            // A reply with no status counts as pending, so polling continues until the deadline.
            val status = (root["status"] as? JsonPrimitive)?.contentOrNull ?: return TaskState.Pending("queued")
            return when (status) {
                "succeeded" -> {
                    // A success without a link is an error rather than pending, which ends polling
                    // at once.
                    val url = ((root["content"] as? JsonObject)?.get("video_url") as? JsonPrimitive)
                        ?.contentOrNull
                    if (url.isNullOrEmpty()) throw LLMError.BadResponse("生视频任务成功但没有视频链接")
                    TaskState.Succeeded(url)
                }
                "failed", "cancelled", "expired" -> {
                    val code = ((root["error"] as? JsonObject)?.get("code") as? JsonPrimitive)?.contentOrNull
                    val msg = ((root["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
                    // Code and message are joined by a space, so code "X" with no message gives
                    // "X"; with neither present, the status word itself, such as "expired",
                    // becomes the reason.
                    TaskState.Failed(listOfNotNull(code, msg).joinToString(" ").ifEmpty { status })
                }
                else -> TaskState.Pending(status)
            }
        }
    }
}
