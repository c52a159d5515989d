package dordarex.protocol

/** One range placed on the final timeline. */
data class PlacedRange(
    val segmentIndex: Int,
    val sourceID: String,
    val start: Double,
    val end: Double,
    val kind: Kind,
    val overlayText: String? = null,
    val clip: Clip? = null,
) {
    enum class Kind { SHOT, SPEECH }

    /**
     * Negative when end precedes start; nothing here enforces that ordering.
     */
    val duration: Double get() = end - start
}
