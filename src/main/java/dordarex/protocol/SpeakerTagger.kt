package dordarex.protocol

/** Maps each sentence span to the dominant diarization speaker by time overlap. */
object SpeakerTagger {
    const val minimumSpeakerSeconds = 1.5

    fun normalize(turns: List<SpeakerTurn>, minimumSeconds: Double = minimumSpeakerSeconds): List<SpeakerTurn> {
        if (turns.isEmpty()) return emptyList()
        val totals = turns.groupBy(SpeakerTurn::speaker).mapValues { (_, items) -> items.sumOf { it.duration } }
        // Drop speakers whose total speaking time is below minimumSeconds,
        // then renumber the rest in order of first appearance.
        val retained = turns.filter { (totals[it.speaker] ?: 0.0) >= minimumSeconds }.sortedBy { it.start }
        var next = 0
        val labels = mutableMapOf<Int, Int>()
        return retained.map { turn ->
            val speaker = labels.getOrPut(turn.speaker) { next.also { next += 1 } }
            turn.copy(speaker = speaker)
        }
    }

    fun speakerOf(span: SentenceSpan, words: List<WordToken>, turns: List<SpeakerTurn>): Int? {
        if (turns.isEmpty() || words.isEmpty()) return null
        // Span word indices must lie within words; only emptiness is checked here.
        val spanStart = words[span.startWordIndex].start
        val spanEnd = words[span.endWordIndex].end
        // Zero-length or inverted spans get no speaker.
        if (spanEnd <= spanStart) return null

        val overlap = mutableMapOf<Int, Double>()
        for (turn in turns) {
            // A zero or negative length means the turn misses the span entirely.
            val length = minOf(spanEnd, turn.end) - maxOf(spanStart, turn.start)
            if (length > 0) overlap[turn.speaker] = (overlap[turn.speaker] ?: 0.0) + length
        }
        // Largest overlap wins; ties go to the lowest speaker index.
        return overlap.maxWithOrNull(compareBy<Map.Entry<Int, Double>> { it.value }.thenBy { -it.key })?.key
    }

    /**
     * Spans overlapping no turn are left out of the count.
     */
    fun speakerCount(transcript: Transcript, spans: List<SentenceSpan>): Int =
        spans.mapNotNull { speakerOf(it, transcript.words, transcript.speakers) }.distinct().size

    /** User-facing Chinese label, numbered from 1. */
    fun label(speaker: Int): String = "说话人 ${speaker + 1}"
}
