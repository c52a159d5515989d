/*
 * Holds one storyboard script, every field defaulted so partial input still decodes; custom
 * serializers handle title, voice, opening and target duration, and opening is left out of the
 * output while it stays null. estimatedSeconds sums each scene's larger value of set duration or
 * narration-based estimate.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Storyboard：分镜脚本数据，所有字段都有默认值，可序列化。
 */
@Serializable
data class Storyboard(
    @Serializable(TrimmedStringSerializer::class) val title: String = "",
    val audience: String = "",
    val coreMessage: String = "",
    val style: String = "",
    @Serializable(LooseVoiceSerializer::class) val voice: String = "female", // "female" | "male"
    val captionStyleID: String = "clean",           // clean | bar | bold | none
    val musicMood: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER) @Serializable(OpeningObjectOnlySerializer::class) val opening: OpeningSpec? = null,
    @Serializable(LooseTargetDurationSerializer::class) val targetDurationSeconds: Int = 45,
    val scenes: List<StoryboardScene> = emptyList(),
) {
    /**
     * Gives the accepted values for voice and captionStyleID, though those fields are plain
     * strings that this class never checks.
     */
    companion object {
        /** 可用的旁白聲音。 */
        val voices = listOf("female", "male")
        /**
         * A set rather than a list, so unlike voices it has no fixed order.
         */
        val captionStyles = setOf("clean", "bar", "bold", "none")
    }

    /** 各场景推算时长总和：每场取 durationSeconds 与旁白字数推估（每 4 字 1 秒再加 0.5 秒）中较大者。 */
    val estimatedSeconds: Double
        get() = scenes.fold(0.0) { acc, s -> acc + maxOf(s.durationSeconds.toDouble(), s.narration.length / Pacing.charactersPerSecond + Pacing.narrationTail) }
}
