package dordarex.protocol

/** Destination timeline layout: placed segments, their source ranges and the title card's length. */
data class Layout(
    val segments: List<PlacedSegment>,
    val sourceRanges: List<ResolvedRange>,
    val titleCardDuration: Double,
) {
    /**
     * With no segments, the timeline is only the title card's length.
     */
    val totalDuration: Double get() = segments.lastOrNull()?.end ?: titleCardDuration
}
