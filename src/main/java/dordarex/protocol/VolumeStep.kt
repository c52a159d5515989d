package dordarex.protocol

/**
 * Volume level at a point in time.
 */
data class VolumeStep(
    val time: Double,
    val volume: Double,
)
