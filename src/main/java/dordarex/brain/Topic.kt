/*
 * A serializable pair of a Brief and a free-text note.
 */
package dordarex.brain

import dordarex.protocol.Brief
import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    val brief: Brief,
    val note: String,
)
