package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A range of word indices.
 */
@Serializable
data class WordRange(
    val startWordIndex: Int,
    val endWordIndex: Int,
)
