/*
 * Serializable record of a transcribed source, holding its words, pauses, keyframes and speaker
 * turns; the caption flags and speakers default to false or empty when absent.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val sourceID: String,
    val locale: String,
    val duration: Double,
    val words: List<WordToken>,
    val pauses: List<Pause>,
    val keyframes: List<Keyframe>,
    val burnedInCaptions: Boolean = false,
    val brightCaptionArea: Boolean = false,
    val speakers: List<SpeakerTurn> = emptyList(),
) {
    /**
     * Scans pauses in list order, so if several pauses share one afterWordIndex only the first is
     * returned; returns null when no pause follows that word.
     */
    fun pauseAfter(wordIndex: Int): Pause? =
        pauses.firstOrNull { it.afterWordIndex == wordIndex }
}
