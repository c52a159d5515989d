package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A "wrong→right" correction over a range of word indices.
 */
@Serializable
data class WordFix(
    val startWordIndex: Int,
    val endWordIndex: Int,
    val wrong: String,
    val right: String,
)
