/*
 * Holds one storyboard scene for kotlinx serialization; four fields use custom serializers, and
 * overlayText is omitted from encoded output while it equals its null default.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** 分镜中的一个镜头。 */
@Serializable
data class StoryboardScene(
    val purpose: String = "",
    @Serializable(with = TrimmedStringSerializer::class)
    val narration: String = "",
    @Serializable(with = TrimmedStringSerializer::class)
    val visualPrompt: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = BlankToNullStringSerializer::class)
    val overlayText: String? = null,
    @Serializable(with = LooseSceneDurationSerializer::class)
    val durationSeconds: Int = 5,
) {
    /**
     * True for any non-empty narration; the empty default gives false.
     */
    val hasNarration: Boolean get() = narration.isNotEmpty()
}
