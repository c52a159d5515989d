package dordarex.protocol

/**
 * Pure placement math — where each merged clip lands on the final timeline, and the
 * tick-exact audio ramps at its boundaries.
 */
object CompositionLayout {
    /** Length of the audio ramp at each inner cut boundary (seconds). */
    const val fadeSeconds: Double = 0.05

    /**
     * Ramp lengths for the opening clip's fade-in and the closing clip's fade-out
     * (seconds).
     */
    const val filmFadeInSeconds: Double = 0.25
    const val filmFadeOutSeconds: Double = 0.5

    /** The media timebase, in ticks per second. */
    const val timescale: Int = 600

    fun place(plan: EditPlan, transcripts: Map<String, Transcript>): Layout {
        val merged = ClipResolver.renderUnits(plan.clips, transcripts)
        // The title card only takes timeline space when its duration is positive and at least one
        // clip remains; otherwise clips start at zero.
        val titleDuration = plan.effectiveTitleCard?.let {
            if (it.durationSeconds > 0 && merged.isNotEmpty()) it.durationSeconds else null
        } ?: 0.0
        var cursor = titleDuration
        val segments = mutableListOf<PlacedSegment>()
        val resolved = mutableListOf<ResolvedRange>()
        for ((index, clip) in merged.withIndex()) {
            val transcript = transcripts[clip.sourceID]
                ?: throw MissingTranscriptException(clip.sourceID)
            val position = ClipResolver.Position.of(index, merged.size)
            val range = ClipResolver.timeRange(clip, transcript, position = position)
            val start = cursor
            // Segments abut, so each segment's end is the next one's start, with no gaps.
            cursor += range.duration
            segments += PlacedSegment(clipIndex = index, clip = clip, start = start, end = cursor)
            resolved += range
        }
        return Layout(segments, resolved, titleDuration)
    }

    /**
     * Audio ramps for the placed segments, in seconds rounded to whole ticks. Each
     * fade is capped at a quarter of its segment, and a ramp is only emitted where it
     * starts at or after the previous ramp's end, so ramps never overlap. The first
     * segment fades in over [filmFadeInSeconds] and the last fades out over
     * [filmFadeOutSeconds]; all other boundaries use [fadeSeconds].
     */
    fun rampRanges(segments: List<PlacedSegment>): List<RampRange> {
        val ranges = mutableListOf<RampRange>()
        // Starting at zero lets the first segment's fade-in at tick zero pass the overlap check.
        var lastEnd = 0L
        // Fades are compared in whole ticks, e.g. 0.05 s × 600 = 30 ticks.
        val fadeTicks = ticks(fadeSeconds)
        val firstFadeIn = ticks(filmFadeInSeconds)
        val lastFadeOut = ticks(filmFadeOutSeconds)
        for ((i, segment) in segments.withIndex()) {
            val start = ticks(segment.start)
            val end = ticks(segment.end)
            val dur = end - start
            if (dur <= 0) continue
            var fadeIn = if (i == 0) firstFadeIn else fadeTicks
            var fadeOut = if (i == segments.size - 1) lastFadeOut else fadeTicks
            // Integer division: a 100-tick segment caps fades at 25 ticks, so a 30-tick inner fade
            // shrinks to 25.
            val maxFade = dur / 4
            if (maxFade < fadeIn) fadeIn = maxFade
            if (maxFade < fadeOut) fadeOut = maxFade
            // A segment shorter than four ticks caps both fades to zero, so it gets no ramps at
            // all rather than a one-sided ramp.
            if (fadeIn <= 0 || fadeOut <= 0) continue
            val fadeInEnd = start + fadeIn
            val fadeOutStart = end - fadeOut
            if (start >= lastEnd) {
                ranges += RampRange(seconds(start), seconds(fadeInEnd), fadeIn = true)
                lastEnd = fadeInEnd
            }
            if (fadeOutStart >= lastEnd) { // skip the fade-out if it would overlap the previous ramp
                ranges += RampRange(seconds(fadeOutStart), seconds(end), fadeIn = false)
                lastEnd = end
            }
        }
        return ranges
    }

    internal fun ticks(seconds: Double): Long = roundHalfAwayFromZero(seconds * timescale).toLong()

    internal fun seconds(ticks: Long): Double = ticks.toDouble() / timescale
}
