package dordarex.protocol

import kotlin.math.max
import kotlin.math.min

/** Resolves whole-word selections into tolerant source time ranges. */
object ClipResolver {
    data class Tolerances(
        val leadIn: Double = 0.30,
        val tailOut: Double = 0.30,
        val startSnapWindow: Double = 0.35,
        val cutBeforeOnset: Double = 0.05,
        val endSnapWindow: Double = 0.40,
        val cutIntoSilence: Double = 0.15,
        // Silence kept before the first and after the last unit of a whole film.
        val filmLeadInSilence: Double = 0.60,
        val filmTailIntoSilence: Double = 0.70,
        val neighborOverlap: Double = 0.05,
        val longPause: Double = 0.6,
        val minimumUnitSeconds: Double = 1.0
    )

    /** Only the first and last units of a whole-film title receive film breathing room. */
    enum class Position {
        INTERIOR,
        FILM_START,
        FILM_END,
        /** Single-title fallback. */
        WHOLE;

        /**
         * WHOLE counts as both start and end, so a lone unit gets film padding on both sides.
         */
        val isStart: Boolean get() = this == FILM_START || this == WHOLE
        val isEnd: Boolean get() = this == FILM_END || this == WHOLE

        companion object {
            fun of(index: Int, count: Int): Position = when {
                index == 0 && index == count - 1 -> WHOLE
                index == 0 -> FILM_START
                index == count - 1 -> FILM_END
                else -> INTERIOR
            }
        }
    }

    /**
     * Contiguous clips from the same source are merged into one clip that
     * carries the caption fixes and emphasis of both.
     */
    fun mergeContiguous(clips: List<Clip>): List<Clip> {
        val result = mutableListOf<Clip>()
        for (clip in clips) {
            val previous = result.lastOrNull()
            // Only the last result clip can absorb the next one, so input order matters. For
            // example, 0..4 then 5..9 from one source become 0..9.
            if (
                previous != null &&
                previous.sourceID == clip.sourceID &&
                clip.startWordIndex == previous.endWordIndex + 1
            ) {
                result[result.size - 1] = previous.copy(
                    endWordIndex = clip.endWordIndex,
                    captionFixes = previous.captionFixes + clip.captionFixes,
                    emphasis = previous.emphasis + clip.emphasis
                )
            } else {
                result.add(clip)
            }
        }
        return result
    }

    /**
     * Converts a compact AI selection into render units.
     *
     * After merging contiguous clips, each clip is split after every word
     * that is followed by a pause longer than [Tolerances.longPause].
     * Punctuation-only segments are attached to the previous segment, and
     * segments shorter than [Tolerances.minimumUnitSeconds] are joined with
     * their neighbours.
     */
    fun renderUnits(
        clips: List<Clip>,
        transcripts: Map<String, Transcript>,
        tolerances: Tolerances = Tolerances()
    ): List<Clip> {
        return mergeContiguous(clips).flatMap { clip ->
            val transcript = transcripts[clip.sourceID] ?: return@flatMap listOf(clip)
            val cuts = transcript.pauses
                .filter {
                    // The bound is strictly below the last word, so no cut yields an empty tail
                    // segment. The distinct call means duplicate pauses cannot create empty
                    // segments either.
                    it.afterWordIndex >= clip.startWordIndex &&
                        it.afterWordIndex < clip.endWordIndex &&
                        it.duration > tolerances.longPause
                }
                .map { it.afterWordIndex }
                .distinct()
                .sorted()
            if (cuts.isEmpty()) return@flatMap listOf(clip)

            val segmented = buildList {
                var start = clip.startWordIndex
                // For a clip 10..20 with cuts [13, 17], this gives 10..13, 14..17 and 18..20.
                for (end in cuts + clip.endWordIndex) {
                    add(
                        clip.copy(
                            startWordIndex = start,
                            endWordIndex = end,
                            captionFixes = clip.captionFixes.filter {
                                // A fix or emphasis that spans a cut is kept in every segment it
                                // touches.
                                it.startWordIndex <= end && it.endWordIndex >= start
                            },
                            emphasis = clip.emphasis.filter {
                                it.startWordIndex <= end && it.endWordIndex >= start
                            }
                        )
                    )
                    start = end + 1
                }
            }
            // A segment made only of punctuation or whitespace is attached to
            // the previous segment instead of becoming its own unit.
            val withoutPunctuationOnly = segmented.fold(mutableListOf<Clip>()) { out, segment ->
                val spokenWords = transcript.words.subList(segment.startWordIndex, segment.endWordIndex + 1)
                val punctuationOnly = spokenWords.all { word -> word.text.all(::isPunctuationOrWhitespace) }
                // A punctuation-only first segment has nothing to attach to, so it stays its own
                // unit.
                if (punctuationOnly && out.isNotEmpty()) {
                    // Its caption fixes and emphasis come along with it.
                    out[out.lastIndex] = joined(out[out.lastIndex], segment)
                } else {
                    out += segment
                }
                out
            }
            // Segments shorter than the minimum are joined with a neighbour.
            mergeShort(
                withoutPunctuationOnly,
                transcript,
                tolerances.minimumUnitSeconds
            )
        }
    }

    /** Seconds from the start of the clip's first word to the end of its last word. */
    internal fun spokenSeconds(clip: Clip, transcript: Transcript): Double {
        // Out-of-range indices count as zero seconds, so mergeShort treats such a clip as short.
        if (clip.startWordIndex !in transcript.words.indices ||
            clip.endWordIndex !in transcript.words.indices
        ) return 0.0
        return transcript.words[clip.endWordIndex].end -
            transcript.words[clip.startWordIndex].start
    }

    internal fun mergeShort(
        pieces: List<Clip>,
        transcript: Transcript,
        minimum: Double
    ): List<Clip> {
        // A single piece has nothing to join, and a non-positive minimum turns merging off.
        if (pieces.size <= 1 || minimum <= 0) return pieces
        val out = mutableListOf<Clip>()
        var pendingShortHead: Clip? = null
        for (piece in pieces) {
            // Example with minimum 1.0 and pieces of 0.4, 2.0 and 0.5 s: all three end up in one
            // clip.
            if (spokenSeconds(piece, transcript) < minimum) {
                val previous = out.removeLastOrNull()
                if (previous != null) {
                    out.add(joined(previous, piece))
                    continue
                }
                // A short leading piece is held and joined to the next piece.
                pendingShortHead = pendingShortHead?.let { joined(it, piece) } ?: piece
                continue
            }
            out.add(pendingShortHead?.let { joined(it, piece) } ?: piece)
            pendingShortHead = null
        }
        // This is reached only when every piece was short, because a pending head is set only
        // while out is empty; all pieces then come back as one clip.
        pendingShortHead?.let { head ->
            val previous = out.removeLastOrNull()
            out.add(if (previous != null) joined(previous, head) else head)
        }
        return out
    }

    private fun joined(a: Clip, b: Clip): Clip = a.copy(
        startWordIndex = minOf(a.startWordIndex, b.startWordIndex),
        endWordIndex = maxOf(a.endWordIndex, b.endWordIndex),
        captionFixes = a.captionFixes + b.captionFixes.filterNot(a.captionFixes::contains),
        emphasis = a.emphasis + b.emphasis.filterNot(a.emphasis::contains)
    )

    fun timeRange(
        clip: Clip,
        transcript: Transcript,
        tolerances: Tolerances = Tolerances(),
        position: Position = Position.INTERIOR
    ): ResolvedRange {
        // Indices must lie within transcript.words, or this throws.
        val first = transcript.words[clip.startWordIndex]
        val last = transcript.words[clip.endWordIndex]
        // Snap the start into the latest pause that ends near the first word.
        var start = first.start - tolerances.leadIn
        transcript.pauses
            .filter {
                it.end >= first.start - tolerances.startSnapWindow &&
                    it.end <= first.end &&
                    it.start < first.start
            }
            .maxByOrNull { it.end }
            ?.let { pause ->
                val cueStart = if (position.isStart) {
                    pause.end - tolerances.filmLeadInSilence
                } else {
                    pause.end - tolerances.cutBeforeOnset
                }
                // Example for a pause 2.0–3.0 before a word at 3.0: an interior clip starts at
                // max(2.0, 2.95) = 2.95, and a film start starts at max(2.05, 2.40) = 2.40.
                start = maxOf(pause.start + if (position.isStart) tolerances.cutBeforeOnset else 0.0, cueStart)
            }

        // Snap the end into the earliest pause that starts near the last word.
        var end = last.end + tolerances.tailOut
        transcript.pauses
            .filter { it.start >= last.start && it.start <= last.end + tolerances.endSnapWindow }
            .minByOrNull { it.start }
            ?.let { pause ->
                end = pause.start + if (position.isEnd) {
                    // Example for a 0.2 s pause at 5.0: a film end stops at 5.0 + min(0.70, 0.16)
                    // = 5.16, and an interior clip stops at 5.0 + min(0.15, 0.10) = 5.10.
                    minOf(tolerances.filmTailIntoSilence, pause.duration * 0.8)
                } else {
                    minOf(tolerances.cutIntoSilence, pause.duration / 2.0)
                }
            }

        // Neighbor guards are stronger than whole-film padding. Keep a hair of
        // breathing room, not an intrusion.
        if (clip.startWordIndex > 0) {
            val previous = transcript.words[clip.startWordIndex - 1]
            start = max(start, previous.end - tolerances.neighborOverlap)
        }
        if (clip.endWordIndex + 1 < transcript.words.size) {
            val next = transcript.words[clip.endWordIndex + 1]
            end = min(end, next.start + tolerances.neighborOverlap)
        }

        start = max(0.0, start)
        end = min(transcript.duration, end)
        // This keeps a 0.05 s range when the guards cross start and end.
        if (end <= start) end = min(transcript.duration, start + 0.05)
        return ResolvedRange(start, end)
    }
}
