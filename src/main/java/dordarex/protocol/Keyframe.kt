/*
 * Serializable pairing of a time value with the path to its image.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Keyframe(
    val time: Double,
    val imagePath: String,
)
