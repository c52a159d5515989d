/*
 * Serializable record pairing a required brief with an optional plan; defaulted fields may be
 * omitted when decoding.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FootageVersion(
    val id: String,
    val createdAt: String,
    val instruction: String = "",
    val aiNote: String = "",
    val brief: FootageBrief,
    val plan: FootagePlan? = null,
    val warnings: List<String> = emptyList(),
)
