/*
 * Holds per-role account and model bindings plus per-capability routes; healed fills each empty
 * role model from the matching account's first text model choice.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/** 能力绑定：按角色分账号+模型，按能力的具体路由。 */
@Serializable
data class Bindings(
    val director: RoleBinding? = null,
    val editor: RoleBinding? = null,
    val routes: Map<Capability, String> = emptyMap(),
) {
    /** 兜底：模型为空则取账号首个文本能力模型。 */
    fun healed(accounts: List<Account>): Bindings = copy(
        director = healedBinding(accounts, director),
        editor = healedBinding(accounts, editor),
    )

    private fun healedBinding(accounts: List<Account>, r: RoleBinding?): RoleBinding? {
        if (r == null) return null
        if (r.model.isNotEmpty()) return r
        val acc = accounts.find { it.id == r.accountID }
        val choice = acc?.textModelChoices?.firstOrNull()
        // An unknown account or an account with no text choices leaves the empty model as it is.
        return if (choice != null) r.copy(model = choice.id) else r
    }
}
