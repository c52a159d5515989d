/*
 * Holds one serializable source record: its identifier, display name, modification date and
 * duration.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val id: String,
    val displayName: String,
    val modificationDate: String,
    val duration: Double,
)
