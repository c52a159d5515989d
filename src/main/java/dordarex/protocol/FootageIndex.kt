/*
 * Serializable record of one source's footage, with an optional transcript and shots defaulting to
 * none.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FootageIndex(
    val sourceID: String,
    val duration: Double,
    val transcript: Transcript? = null,
    val shots: List<Shot> = emptyList(),
) {
    /**
     * False when the transcript or its words are null or empty; true only with at least one word.
     */
    val hasSpeech: Boolean get() = transcript?.words?.isNotEmpty() == true
}
