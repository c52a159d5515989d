/*
 * Converts one legacy provider config into a single account plus bindings. It picks the vendor
 * from the config's name and keeps the base URL only when it differs from that vendor's default
 * text URL.
 */
package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * 旧档迁移：旧 [ProviderConfig] → ([Account], [Bindings])。
 *
 * 迁移规则：
 *  - baseURL == vendor 默认 → 不写覆盖地址；
 *  - 与 vendor 不同 → 原样保留为覆盖地址；
 *  - 无法识别 vendor → 自定义账号，原名原址固定。
 * 导演与剪辑都绑定到迁移后的账号；多媒体路由留空。
 */
object Migration {

    data class Result(val account: Account, val bindings: Bindings)

    @OptIn(ExperimentalUuidApi::class)
    fun fromLegacy(config: ProviderConfig, newID: () -> String = { Uuid.random().toString() }): Result {
        // newID defaults to a random UUID string; passing a function makes the account ID
        // predictable.
        val accountID = newID()
        val account = when (config.name) {
            "MiniMax" -> {
                val v = VendorCatalog.vendor(VendorID.MINIMAX)
                Account(accountID, VendorID.MINIMAX, "MiniMax",
                    config.baseURL.takeUnless { it == v.textBaseURL })
            }
            "火山引擎" -> {
                // baseURL 含 "/api/plan" 的是 Agent Plan，其余按量付费
                val plan = "/api/plan" in config.baseURL
                val id = if (plan) VendorID.ARK_AGENT_PLAN else VendorID.ARK_PAY_AS_YOU_GO
                val v = VendorCatalog.vendor(id)
                Account(accountID, v.id, v.displayName,
                    config.baseURL.takeUnless { it == v.textBaseURL })
            }
            else -> Account(
                accountID,
                VendorID.CUSTOM,
                config.name,
                config.baseURL,
                legacyCustom = true,
            )
        }
        // Director and editor share one binding, so both roles use the legacy model on the new
        // account.
        val both = RoleBinding(accountID, config.model)
        return Result(account, Bindings(director = both, editor = both))
    }
}
