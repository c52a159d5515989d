/*
 * A serializable record that pairs a source ID and a list of integer sentences with a purpose
 * string.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BriefLine(
    val sourceID: String,
    val sentences: List<Int>,
    val purpose: String,
)
