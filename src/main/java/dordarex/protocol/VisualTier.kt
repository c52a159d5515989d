/*
 * Three visual tiers, serialized by lowercase names, each with a display label and a fallback
 * tier.
 */
package dordarex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VisualTier(val displayName: String) {
    @SerialName("video") VIDEO("AI 生视频"),
    @SerialName("image") IMAGE("AI 出图 + 推拉"),
    @SerialName("typography") TYPOGRAPHY("文字动效卡");

    /**
     * Walking fallbacks goes VIDEO to IMAGE to TYPOGRAPHY, then null, ending after two steps.
     */
    val fallback: VisualTier?
        get() = when (this) {
            VIDEO -> IMAGE
            IMAGE -> TYPOGRAPHY
            TYPOGRAPHY -> null
        }
}
