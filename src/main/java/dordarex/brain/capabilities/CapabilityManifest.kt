/*
 * Resolves accounts and role bindings into one snapshot: the text model for the director and the
 * editor, and which account and model serve each media capability. The init block resolves the two
 * roles. services asks Bindings.resolve for an account for each capability in capabilityOrder.
 * promptText turns the result into text for the scheduler.
 */
package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig

/**
 * 能力清单：由账号与绑定解析出导演/剪辑所用的文本模型，以及各项生成服务实际由谁提供。
 *
 * 只收录 Vendor 提供该服务、且账号给出了该服务模型的项。
 */
class CapabilityManifest(accounts: List<Account>, bindings: Bindings) {

    /** /chat/completions 类角色模型（导演/剪辑）。 */
    data class TextModel(
        val accountID: String,
        val config: ProviderConfig,
        /** 该 model 是否支持 vision。 */
        val vision: Boolean,
        /** 该 model 是否支持强制 tool_choice。 */
        val forcedToolChoice: Boolean,
        /** 该 vendor 声明的输出 token 上限。 */
        val maxTokens: Int?,
    )

    /** 一项能力实际上由谁的哪个 model 提供。 */
    data class ServiceBinding(
        val accountID: String,
        val vendorName: String,
        val spec: ServiceSpec,
        val model: String,
    )

    val director: TextModel?
    val editor: TextModel?

    init {
        // 按绑定找到账号并取其文本配置；账号不存在或没有文本配置 → null
        fun text(binding: RoleBinding?): TextModel? {
            // Each step returns null early, so a role whose account is gone, or which has no text
            // config for the bound model, ends up with no model.
            val b = binding ?: return null
            val account = accounts.firstOrNull { it.id == b.accountID } ?: return null
            val config = account.textConfig(b.model) ?: return null
            return TextModel(
                account.id,
                config,
                account.modelSupportsVision(b.model),
                account.modelSupportsForcedToolChoice(b.model),
                account.vendor.maxOutputTokens,
            )
        }
        director = text(bindings.director)
        editor = text(bindings.editor)
    }

    /** 按 [capabilityOrder] 排好的可用生成服务。 */
    val services: Map<Capability, ServiceBinding> = buildMap {
        // buildMap keeps insertion order, so iterating services follows capabilityOrder.
        for (cap in capabilityOrder) {
            val account = bindings.resolve(cap, accounts) ?: continue
            val spec = account.vendor.services[cap] ?: continue
            val model = account.serviceModel(cap) ?: continue     // 没模型 → 能力不存在
            put(cap, ServiceBinding(account.id, account.label, spec, model))
        }
    }

    /** 给调度器的「本次可用能力」说明，只列 [exposed] 中的能力。 */
    fun promptText(exposed: Set<Capability>): String {
        val listed = capabilityOrder.filter { it in exposed }
        val available = listed.mapNotNull { c ->
            services[c]?.let { "${c.displayName}（${it.vendorName} ${it.model}）" }
        }
        // An exposed capability that is missing from services counts as unavailable; for example,
        // exposed {MUSIC, TTS} with only TTS resolved lists TTS as available and MUSIC as
        // unavailable.
        val unavailable = listed.filter { services[it] == null }.map { it.displayName }
        val availableText = if (available.isEmpty()) "无" else available.joinToString("、")
        val unavailableText = if (unavailable.isEmpty()) "无" else unavailable.joinToString("、")
        val lines = mutableListOf("本次可用能力：$availableText。", "不可用：$unavailableText。")
        var rule = "方案不要依赖不可用的能力"
        if (Capability.MUSIC in exposed) {
            rule += "；没有配乐能力时 musicMood 填「不配乐」"
        }
        lines += "$rule。"
        return lines.joinToString("\n")
    }

    /**
     * Equality looks only at the resolved director, editor and services, not at the accounts and
     * bindings passed to the constructor.
     */
    override fun equals(other: Any?): Boolean =
        other is CapabilityManifest && other.director == director && other.editor == editor &&
            other.services == services
    override fun hashCode(): Int =
        ((director?.hashCode() ?: 0) * 31 + (editor?.hashCode() ?: 0)) * 31 + services.hashCode()

    companion object {
        val capabilityOrder: List<Capability> =
            listOf(Capability.MUSIC, Capability.IMAGE, Capability.TTS, Capability.VIDEO)
    }
}

/** 为某项能力选定提供账号：显式路由 → 探测通过 → 首个可用。 */
fun Bindings.resolve(capability: Capability, accounts: List<Account>): Account? {
    // Only accounts whose vendor declares the capability are candidates, so a route pinned to an
    // account without it falls through to the later steps; with no candidates the result is null.
    val capable = accounts.filter { it.vendor.services[capability] != null }
    // 1. 显式绑定优先（若该账号仍存在）
    routes[capability]?.let { pinned -> capable.firstOrNull { it.id == pinned }?.let { return it } }
    // 2. 探测 ok 的账号
    capable.firstOrNull { it.probes[capability]?.status == ProbeResult.Status.OK }?.let { return it }
    // 3. 列表首个
    return capable.firstOrNull()
}
