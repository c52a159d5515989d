@file:JvmName("CapabilityManifestKt")

package dordarex.brain.capabilities

/** 为某项能力选定提供账号：显式路由 → 探测通过 → 首个可用。 */
fun Bindings.resolve(capability: Capability, accounts: List<Account>): Account? {
    // Only accounts whose vendor offers the capability are considered. With none, the result is
    // null.
    val capable = accounts.filter { it.vendor.services[capability] != null }
    // 1. 显式绑定优先（若该账号仍存在）
    routes[capability]?.let { pinned -> capable.firstOrNull { it.id == pinned }?.let { return it } }
    // 2. 探测 ok 的账号
    capable.firstOrNull { it.probes[capability]?.status == ProbeResult.Status.OK }?.let { return it }
    // 3. 列表首个
    return capable.firstOrNull()
}
