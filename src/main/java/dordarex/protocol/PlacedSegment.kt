package dordarex.protocol

/** One selection as placed on the final timeline. */
data class PlacedSegment(
    val clipIndex: Int,
    val clip: Clip,
    val start: Double,
    val end: Double,
)
