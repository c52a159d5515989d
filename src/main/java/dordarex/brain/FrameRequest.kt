package dordarex.brain

import kotlinx.serialization.Serializable

/**
 * Which source, and which sentence in it, to take a frame from.
 */
@Serializable
data class FrameRequest(val sourceID: String, val sentence: Int)
