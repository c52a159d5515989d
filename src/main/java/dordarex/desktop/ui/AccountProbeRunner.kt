/*
 * Runs the account test action: it fetches the model list once if needed, probes the text models
 * bound to this account, merges the results into the account state and saves it. The probing flag
 * is cleared however the run ends. fetchDiscovered supplies the model list and turns every failure
 * except cancellation into null.
 */
package dordarex.desktop.ui

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.AccountProber
import dordarex.brain.capabilities.Vendor
import dordarex.brain.clients.DiscoveredModel
import dordarex.brain.clients.ModelListClient

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * 账户详情里「测试」按钮拉起的动作：必要时先拉一次可用模型列表，再探测账户连通性，
 * 结果并入账户并回存。无论成败，结束时都清掉 `probing`。
 */
class AccountProbeRunner(
    private val vendor: Vendor,
    private val key: String,
    private val env: AppEnv,
    private val accountState: MutableState<Account>,
    private val messageState: MutableState<String>,
    private val probingState: MutableState<Boolean>,
) {
    /**
     * A model-list failure only skips that step, whereas any other exception ends the run with a
     * message and nothing saved.
     */
    suspend operator fun invoke() {
        try {
            // 厂商支持模型列表且尚未拉过时，顺手拉一次可用模型列表。
            if (vendor.supportsModelList && accountState.value.discoveredModels.isEmpty()) {
                fetchDiscovered(env, vendor, accountState, key)?.let { list ->
                    accountState.value = accountState.value.copy(discoveredModels = list)
                }
            }
            // 只测绑定在本账户上的导演/剪辑文本模型。
            val bindings = env.accounts.bindings()
            // Director and editor may share one model on this account; distinct probes it once,
            // e.g. both bound to model m gives [m].
            val textModels = listOfNotNull(bindings.director, bindings.editor)
                .filter { it.accountID == accountState.value.id }
                .map { it.model }
                .distinct()
            val probes = AccountProber(accountState.value, key, textModels, env.transports.client).probeAll()
            // New results are added to the existing probes with plus rather than replacing them.
            accountState.value = accountState.value.copy(probes = accountState.value.probes + probes)
            env.accounts.upsert(accountState.value)
        } catch (expected: CancellationException) {
            // 取消信号原样重抛。
            throw expected
        } catch (failure: Exception) {
            messageState.value = "测试没跑完：${failure.message}"
        } finally {
            // This also runs on cancellation.
            probingState.value = false
        }
    }
}

/**
 * 测试前顺手拉的可用模型列表：接口地址取账户自己的，没有就用厂商的。
 * 两者都没有，或拉取失败，返回 null（测试照常进行）；取消信号原样重抛。
 */
internal suspend fun fetchDiscovered(
    env: AppEnv,
    vendor: Vendor,
    accountState: MutableState<Account>,
    key: String,
): List<DiscoveredModel>? {
    val baseURL = accountState.value.textBaseURL ?: vendor.textBaseURL ?: return null
    return try {
        ModelListClient(env.transports.client, baseURL, key).fetch()
    } catch (expected: CancellationException) {
        throw expected
    } catch (failure: Exception) {
        null
    }
}
