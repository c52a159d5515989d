package dordarex.brain.capabilities

/** 一个厂商预设（可跨能力复用）。 */
data class Vendor(
    val id: VendorID,
    val displayName: String,
    val textBaseURL: String?,               // null = 自选填
    val suggestedModels: List<ModelSuggestion>,
    val services: Map<Capability, ServiceSpec>,
    val supportsModelList: Boolean = false,
    val supportsForcedToolChoice: Boolean = true,
    val maxOutputTokens: Int? = null               // null = 默认
) {
    /** 文本一定支持，其它按厂商声明。 */
    val capabilities: List<Capability>
        get() = listOf(Capability.TEXT) +
            Capability.entries.filter { it != Capability.TEXT && services[it] != null }
}
