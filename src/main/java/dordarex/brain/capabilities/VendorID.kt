/*
 * Identifies the vendor presets; kotlinx serialization writes the SerialName strings, so constants
 * can be renamed without changing encoded values.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 厂商的稳定 ID。 */
@Serializable
enum class VendorID {
    @SerialName("minimax") MINIMAX,
    @SerialName("arkPayAsYouGo") ARK_PAY_AS_YOU_GO,
    @SerialName("arkAgentPlan") ARK_AGENT_PLAN,
    @SerialName("deepseek") DEEPSEEK,
    @SerialName("agnes") AGNES,
    @SerialName("custom") CUSTOM
}
