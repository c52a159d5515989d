package dordarex.protocol

object KeyframeSampler {
    fun sampleTimes(duration: Double, count: Int = 10): List<Double> {
        // Sub-1s clips and degenerate counts have no meaningful interior instants;
        // a single frame at 0 is used there.
        if (duration < 1.0 || count <= 0) return listOf(0.0)
        // For 20 s and 10 frames the segment is 2.0, giving 1.0, 3.0 … 19.0.
        val segment = duration / count
        // Midpoint of each of the `count` equal segments, rounded to a tenth of a
        // second with ties going away from zero.
        return (0 until count).map { i ->
            roundHalfAwayFromZero(segment * (i + 0.5) * 10) / 10
        }
    }
}
