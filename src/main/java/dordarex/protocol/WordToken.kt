package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A single word with its index, text and start/end times.
 */
@Serializable
data class WordToken(
    val index: Int,
    val text: String,
    val start: Double,
    val end: Double,
)
