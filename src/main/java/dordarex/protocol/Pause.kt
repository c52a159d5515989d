package dordarex.protocol

import kotlinx.serialization.Serializable

/** A silence interval between adjacent word tokens. */
@Serializable
data class Pause(
    val afterWordIndex: Int,
    val start: Double,
    val end: Double,
) {
    /**
     * Same unit as start and end.
     */
    val duration: Double get() = end - start
}
