package dordarex.protocol

/** A start/end range. */
data class ResolvedRange(val start: Double, val end: Double) {
    /**
     * Recomputed on each read; 1.5 to 4.0 gives 2.5, and reversed ranges go negative.
     */
    val duration: Double get() = end - start
}
