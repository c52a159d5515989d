package dordarex.brain.capabilities

/// 鉴权方式：Bearer，或带 resourceID 的 XApiKey。
sealed class AuthStyle {
    data object Bearer : AuthStyle()
    /**
     * Unlike Bearer, this style also carries a resourceID.
     */
    data class XApiKey(val resourceID: String) : AuthStyle()
}
