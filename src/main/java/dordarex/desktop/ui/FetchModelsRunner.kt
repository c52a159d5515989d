/*
 * Fetches the account's model list on demand, stores it in the account state and reports
 * per-capability counts, clearing the fetching flag on every exit.
 */
package dordarex.desktop.ui

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Capability
import dordarex.brain.clients.ModelListClient

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * 账户详情里「拉取可用模型」拉起的动作：拉取模型列表写入账户，并按能力汇报数量。
 * 无论成败，结束时都清掉 `fetching`。
 */
class FetchModelsRunner(
    private val env: AppEnv,
    private val baseURL: String,
    private val key: String,
    private val accountState: MutableState<Account>,
    private val messageState: MutableState<String>,
    private val fetchingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val models = ModelListClient(env.transports.client, baseURL, key).fetch()
            // Only the state is updated; nothing is persisted here, matching the save-to-apply
            // message.
            accountState.value = accountState.value.copy(discoveredModels = models)
            // Counts are in TEXT, IMAGE, VIDEO order; e.g. 6 models with 3 text, 1 image and 1
            // video report 6 with 3/1/1, the sixth counted only in the total.
            val counts = listOf(Capability.TEXT, Capability.IMAGE, Capability.VIDEO)
                .map { c -> models.count { it.capability == c } }
            messageState.value =
                "拉到 ${models.size} 个模型（文本 ${counts[0]}、出图 ${counts[1]}、视频 ${counts[2]}）。保存后生效。"
        } catch (expected: CancellationException) {
            // 取消信号原样重抛（finally 里的 fetchingState.value = false 仍会执行）。
            throw expected
        } catch (failure: Exception) {
            messageState.value = "拉取失败：${failure.message}"
        } finally {
            fetchingState.value = false
        }
    }
}
