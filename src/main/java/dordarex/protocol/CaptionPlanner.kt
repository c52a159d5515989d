/*
 * Turns placed timeline segments and their transcripts into timed caption cues, each carrying
 * per-word cells. cues walks the segments in order and shifts each clip's words from source time
 * to timeline time by a per-segment offset. It breaks those words into sentence-bounded chunks
 * with chunks and split, then clamps each cue inside its segment and behind the previous cue.
 * words then slices each cue's formatted text into cells, using lastWord so that a fix spanning
 * several tokens becomes one cell.
 */
package dordarex.protocol

import kotlin.math.abs

/**
 * The caption chooser: where cues start, end and wrap.
 *
 * A cue never spans a speaker cut (segments are disjoint) and never starts before the
 * start of the segment it's bound to.
 */
object CaptionPlanner {
    /**
     * Chunks whose summed content characters exceed this are split further.
     */
    const val maximumCharacters = 16
    /**
     * In seconds; a cue is stretched toward this length, but never past its segment end.
     */
    const val minimumDuration = 0.6

    /** The chosen cues for a sequence, in timeline order. Never spans a speaker cut. */
    fun cues(
        segments: List<PlacedSegment>,
        transcripts: Map<String, Transcript>,
    ): List<CaptionCue> {
        val out = mutableListOf<CaptionCue>()
        segments.forEachIndexed { index, segment ->
            val tx = transcripts[segment.clip.sourceID] ?: return@forEachIndexed
            if (tx.burnedInCaptions) return@forEachIndexed
            val range =
                ClipResolver.timeRange(
                    segment.clip,
                    tx,
                    position = ClipResolver.Position.of(index, segments.size),
                )
            // Added to source-time word timestamps to get timeline time; a segment at 10.0 over a
            // source range starting at 42.0 gives -32.0, so a word at 43.5 lands at 11.5.
            val offset = segment.start - range.start
            // Both clip word indexes are inclusive, hence the +1.
            val clipWords = tx.words.subList(segment.clip.startWordIndex, segment.clip.endWordIndex + 1)
            for (chunk in chunks(clipWords, tx)) {
                val first = chunk.firstOrNull() ?: continue
                val last = chunk.last()
                val text = TranscriptFormatter.captionText(chunk, segment.clip.captionFixes, tx.locale)
                // A chunk whose formatted text is only punctuation or whitespace produces no cue.
                if (!text.any { !isPunctuationOrWhitespace(it) }) continue
                // Start no earlier than the segment start.
                var start = maxOf(segment.start, first.start + offset)
                // Minimum duration, but never past the segment end.
                var end = minOf(segment.end, maxOf(last.end + offset, start + minimumDuration))
                if (end <= start) continue
                // Don't overlap the previous cue, even one pushed past this chunk's own start.
                out.lastOrNull()?.let { previous ->
                    if (previous.end > start) {
                        start = previous.end
                    }
                }
                // Example: for segment 10–12 and chunk 11.8–11.9, start is 11.8 and end is min(12,
                // max(11.9, 12.4)) = 12; if the previous cue ended at 11.95, start moves there and
                // the 0.05 s left is dropped.
                if (end - start < 0.1) continue
                // Re-applies the minimum after the shift, capped by the time left in the segment,
                // so end stays within segment.end.
                end = maxOf(end, start + minOf(minimumDuration, segment.end - start))
                out.add(
                    CaptionCue(
                        start,
                        end,
                        text,
                        words(chunk, segment.clip.captionFixes, segment.clip.emphasis, tx.locale, offset, start, end),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Formats ever longer prefixes of the chunk and keeps only the newly added text for each token
     * group, so the cells' texts join back to the cue text when formatting only appends; cell
     * times are clamped into start..end.
     */
    internal fun words(
        chunk: List<WordToken>,
        fixes: List<WordFix>,
        emphasis: List<WordRange>,
        locale: String,
        offset: Double,
        start: Double,
        end: Double,
    ): List<CaptionWord> {
        val result = mutableListOf<CaptionWord>()
        var shown = ""
        var pending: Double? = null
        var position = 0
        while (position < chunk.size) {
            val last = lastWord(position, chunk, fixes)
            val full = TranscriptFormatter.captionText(chunk.subList(0, last + 1), fixes, locale)
            // If formatting rewrote earlier text so the prefix no longer matches, this group gets
            // no text of its own.
            val piece = if (full.startsWith(shown)) full.substring(shown.length) else ""
            shown = full
            val cellStart = minOf(maxOf(chunk[position].start + offset, start), end)
            val cellEnd = minOf(maxOf(chunk[last].end + offset, cellStart), end)
            // Textless groups before the first cell keep their earliest start, which the first
            // visible cell inherits; textless groups after that stretch the previous cell's end
            // instead.
            if (piece.isEmpty()) {
                if (result.isEmpty()) {
                    pending = minOf(pending ?: cellStart, cellStart)
                } else {
                    result[result.size - 1] = result.last().copy(end = cellEnd)
                }
            } else {
                // A cell counts as fixed when its group spans several tokens or its single token
                // lies in a fix range.
                result.add(
                    CaptionWord(
                        piece,
                        start = pending ?: cellStart,
                        end = cellEnd,
                        isFixed = last > position || covered(chunk[position], fixes),
                        isEmphasized = stressed(chunk, position, last, emphasis),
                    ),
                )
                pending = null
            }
            position = last + 1
        }
        return result
    }

    /** Extends a word group until it covers every fix touching it. */
    internal fun lastWord(position: Int, chunk: List<WordToken>, fixes: List<WordFix>): Int {
        var last = position
        var grew = true
        // Repeats until stable, because extending last can make another fix overlap the group;
        // fixes over indexes 3–4 and 4–6, starting at 3, grow last to 4 and then to 6.
        while (grew) {
            grew = false
            for (fix in fixes) {
                // Skips fixes that don't overlap the token-index span from chunk[position] to
                // chunk[last].
                if (fix.startWordIndex > chunk[last].index || fix.endWordIndex < chunk[position].index) continue
                while (last + 1 < chunk.size && chunk[last + 1].index <= fix.endWordIndex) {
                    last += 1
                    grew = true
                }
            }
        }
        return last
    }

    internal fun covered(token: WordToken, fixes: List<WordFix>) =
        fixes.any { token.index in it.startWordIndex..it.endWordIndex }

    internal fun stressed(chunk: List<WordToken>, from: Int, to: Int, ranges: List<WordRange>) =
        (from..to).any { index -> ranges.any { chunk[index].index in it.startWordIndex..it.endWordIndex } }

    internal fun chunks(words: List<WordToken>, transcript: Transcript): List<List<WordToken>> {
        val first = words.firstOrNull() ?: return emptyList()
        val last = words.last()
        val result = mutableListOf<List<WordToken>>()
        for (sentence in TranscriptFormatter.sentences(transcript)) {
            // Clips each sentence to the clip's word-index span, so no chunk crosses a sentence
            // boundary; tokens are then taken from transcript.words by their index.
            val left = maxOf(sentence.startWordIndex, first.index)
            val right = minOf(sentence.endWordIndex, last.index)
            if (left <= right) {
                result.addAll(split(transcript.words.subList(left, right + 1).toList(), transcript))
            }
        }
        return result
    }

    /** Splits recursively at punctuation or pauses near the middle until each piece fits. */
    internal fun split(words: List<WordToken>, transcript: Transcript): List<List<WordToken>> {
        // A single word stays whole even when it is over the limit, which ends the recursion.
        if (characterCount(words) <= maximumCharacters || words.size <= 1) {
            return listOf(words)
        }
        val middle = words.size / 2
        var best: Int? = null
        var bestScore = Double.POSITIVE_INFINITY
        for (index in 0 until words.size - 1) {
            val punctuation = words[index].text.all { isPunctuation(it) }
            val pause = transcript.pauseAfter(words[index].index)?.duration ?: 0.0
            // Cuts are only allowed after an all-punctuation word or before a pause of at least
            // 0.12 s.
            if (!punctuation && pause < 0.12) continue
            // Lowest score wins: distance from the middle minus four per second of pause. With 6
            // words (middle 3), punctuation at 1 scores 2, while a 0.5 s pause after 4 scores 1 -
            // 2 = -1 and wins.
            val score = abs(index - middle) - pause * 4
            if (score < bestScore) {
                bestScore = score
                best = index
            }
        }
        // With no candidate, cuts after middle - 1, which halves the list.
        val cut = best ?: (middle - 1)
        val left = words.subList(0, cut + 1).toList()
        val right = words.subList(cut + 1, words.size).toList()
        if (left.isEmpty() || right.isEmpty()) {
            return listOf(words)
        }
        return split(left, transcript) + split(right, transcript)
    }

    internal fun characterCount(words: List<WordToken>) = words.sumOf { contentCharacterCount(it.text) }
}
