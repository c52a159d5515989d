package dordarex.desktop.platform

import dordarex.protocol.SilenceDetector
import dordarex.protocol.WordToken

import kotlin.math.max
import kotlin.math.min

/**
 * Snap word starts that landed inside a detected silence out to the end of that
 * silence, then restore ordered, non-overlapping timings. Pure and platform-free.
 */
object TimestampRepair {
    const val tolerance = 0.35   // how far before a silence's end a start must sit to count as "inside"

    fun snapOutOfSilence(
        words: List<WordToken>,
        silences: List<SilenceDetector.Region>,
        duration: Double,
    ): List<WordToken> {
        if (words.isEmpty() || silences.isEmpty()) return words

        val sorted = silences.sortedBy { it.start }
        val starts = sorted.map { it.start }
        val out = ArrayList<WordToken>(words.size)
        val snapped = HashSet<Int>()

        for ((k, w) in words.withIndex()) {
            var start = w.start
            // Index of the last silence starting at or before this word (-1 for none).
            val i = starts.binarySearch(w.start).let { if (it >= 0) it else -it - 2 }
            // Only words set apart from their predecessor are candidates for snapping.
            val previous = words.getOrNull(k - 1)
            // Only a gap over 0.5s counts, measured from the previous end but at most 0.6s after
            // its start; e.g. previous 1.0–3.0 gives reference 1.6, so a word at 2.2 is detached.
            val detached = previous == null || w.start - min(previous.end, previous.start + 0.6) > 0.5
            if (i >= 0 && detached) {
                val region = sorted[i]
                val insideFar = w.start < region.end && region.end - w.start > tolerance
                // Also catches a word lying wholly inside the silence (0.05s slack) and ending
                // within 0.5s of its end.
                val insideAtEnd = w.start >= region.start && w.end <= region.end + 0.05 && region.end - w.end <= 0.5
                if (insideFar || insideAtEnd) {
                    start = min(duration, region.end)
                    snapped += k
                }
            }
            val end = max(w.end, start + 0.05)
            // The end is clamped to duration but never below start + 0.05.
            out += w.copy(start = start, end = min(max(duration, start + 0.05), end))
        }

        // A snapped word gets a short end, held before the next word's start.
        for (k in snapped) {
            val next = out.getOrNull(k + 1) ?: continue
            if (next.start > out[k].start) {
                // Capped at 0.25s after its start and kept at least 0.05s long; later passes
                // settle any overlap this leaves.
                out[k] = out[k].copy(end = min(next.start, out[k].start + 0.25).coerceAtLeast(out[k].start + 0.05))
            }
        }

        // Push any word that starts before its predecessor ends.
        for (k in 1 until out.size) {
            if (out[k].start < out[k - 1].end) {
                // The pushed word keeps at least 0.05s of length.
                out[k] = out[k].copy(start = out[k - 1].end, end = max(out[k].end, out[k - 1].end + 0.05))
            }
        }

        // Trim ends that still overlap a later-starting successor.
        for (k in 0 until out.size - 1) {
            // Only trims when the successor starts later, so an end never drops to or below its
            // own start.
            if (out[k].end > out[k + 1].start && out[k + 1].start > out[k].start) {
                out[k] = out[k].copy(end = out[k + 1].start)
            }
        }
        return out
    }
}
