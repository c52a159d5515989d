/*
 * Serializable music request giving style text, volume, fade length and an optional file name.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A missing fileName decodes to its null default.
 */
@Serializable
data class MusicSpec(
    val styleDescription: String,
    val volume: Double,
    val fadeSeconds: Double,
    val fileName: String? = null
)
