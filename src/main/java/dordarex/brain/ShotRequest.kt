package dordarex.brain

import kotlinx.serialization.Serializable

/** A request for one shot of one source video. */
@Serializable
data class ShotRequest(
    val sourceID: String,
    val shot: Int
)
