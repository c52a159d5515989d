/*
 * Checks which of an account's capabilities actually work by making one real request per
 * capability and collecting a status and readable detail for each. probeAll walks the vendor's
 * capability list in order and hands each one to probe, which either calls the matching media
 * client's probe or runs the text check. Text probing sends a one-word chat prompt to every
 * requested model and folds the outcomes into a single result.
 */
package dordarex.brain.capabilities

import dordarex.brain.ChatMessagePayload
import dordarex.brain.ChatRequest
import dordarex.brain.KtorTransport
import dordarex.brain.LLMError
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.MusicClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient

import io.ktor.client.HttpClient

import java.util.concurrent.CancellationException

/**
 * 测一个账户各项能力的连通性：真打一次，回报到底是哪儿好使哪儿不好使。
 *
 * 文本能力没指定模型时默认挑排头那个建议模型；指定了几个就都测一回。
 */
class AccountProber(
    private val account: Account,
    private val apiKey: String,
    private val textModels: List<String>,
    private val client: HttpClient,
) {
    /**
     * linkedMapOf keeps the vendor's capability order in the result, and the probes run one after
     * another rather than in parallel.
     */
    suspend fun probeAll(): Map<Capability, ProbeResult> {
        val out = linkedMapOf<Capability, ProbeResult>()
        for (capability in account.vendor.capabilities) {
            out[capability] = probe(capability)
        }
        return out
    }

    suspend fun probe(capability: Capability): ProbeResult {
        val service = account.vendor.services[capability]
        return when (capability) {
            Capability.TEXT -> probeText()

            // Speech only needs the service entry; music, image and video also need a model from
            // serviceModel, and either one being null gives the missing() result.
            Capability.TTS -> service?.let { SpeechClient(client, it, apiKey).probe() }
                ?: missing()

            Capability.MUSIC -> {
                val model = account.serviceModel(Capability.MUSIC)
                if (service != null && model != null) MusicClient(client, service.baseURL, apiKey, model).probe()
                else missing()
            }

            Capability.IMAGE -> {
                val model = account.serviceModel(Capability.IMAGE)
                if (service != null && model != null) ImageClient(client, service, apiKey, model).probe()
                else missing()
            }

            Capability.VIDEO -> {
                val model = account.serviceModel(Capability.VIDEO)
                if (service != null && model != null) VideoClient(client, service, apiKey, model).probe()
                else missing()
            }
        }
    }

    // 这台预设压根没这条能力时的结果。
    private fun missing() = ProbeResult(ProbeResult.Status.FAILED, detail = "该预设没有这项能力")

    /** 文本：真聊天一句「回复一个字：好」。多个模型就多测几个。 */
    private suspend fun probeText(): ProbeResult {
        // An empty textModels falls back to the first suggested model's id; a vendor with no
        // suggestions leaves models empty and hits the failure below.
        val models = textModels.ifEmpty { account.vendor.suggestedModels.take(1).map { it.id } }
        if (models.isEmpty()) return ProbeResult(
            ProbeResult.Status.FAILED, detail = "没有模型名：先在分工里给这个账户选一个模型",
        )

        val lines = mutableListOf<String>()
        var worst = ProbeResult.Status.OK
        for (model in models) {
            // A null config for any model returns at once, so lines gathered for earlier models
            // are not included in that result.
            val config = account.textConfig(model)
                ?: return ProbeResult(ProbeResult.Status.FAILED, detail = "没有接口地址")
            try {
                val transport = KtorTransport(client, config, apiKey)
                val reply = transport.send(
                    ChatRequest(model, listOf(ChatMessagePayload.user("回复一个字：好"))),
                )
                lines += "$model：${visibleText(reply.text)}"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not recorded as a failed
                // probe; this catch must come before the general Exception catch, which would
                // otherwise swallow it.
                throw e
            } catch (e: LLMError) {
                val status = when {
                    e is LLMError.Unauthorized -> ProbeResult.Status.UNAUTHORIZED
                    // The error detail is lowercased before the substring check against
                    // ProbeJudge.notEnabledMarkers.
                    e is LLMError.BadResponse && (
                        e.detail.lowercase().let { d -> ProbeJudge.notEnabledMarkers.any { it in d } }
                    ) -> ProbeResult.Status.NOT_ENABLED
                    else -> ProbeResult.Status.FAILED
                }
                // The status here is never OK, so each failing model overwrites worst:
                // UNAUTHORIZED followed by FAILED ends as FAILED.
                if (status != ProbeResult.Status.OK) worst = status
                lines += "$model：${e.description}"
            } catch (e: Exception) {
                worst = ProbeResult.Status.FAILED
                lines += "$model：${e.message ?: e}"
            }
        }
        // For models a and b this gives a detail like "a：好；b：<error description>".
        return ProbeResult(worst, detail = lines.joinToString("；"))
    }

    companion object {
        private val thinkTag = Regex("<think>.*?</think>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

        /**
         * Think blocks are stripped before trimming, so "<think>x</think> 好" becomes "好"; null or
         * blank gives "（空）", and the result is cut to 40 characters.
         */
        internal fun visibleText(raw: String?): String =
            raw.orEmpty().replace(thinkTag, "").trim().ifEmpty { "（空）" }.take(40)
    }
}
