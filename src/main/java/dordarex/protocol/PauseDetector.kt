package dordarex.protocol

/**
 * Detects gaps of at least `minimumGap` between adjacent word tokens.
 *
 * Boundary pauses use `afterWordIndex = -1` for recording-head silence and
 * `afterWordIndex = lastWord.index` for recording-tail silence.
 */
object PauseDetector {
    /**
     * Words are taken in list order, so they must be sorted by time.
     */
    fun detect(words: List<WordToken>, duration: Double, minimumGap: Double = 0.80): List<Pause> {
        // With no words, the whole recording counts as one head pause if it is long enough.
        val first = words.firstOrNull() ?: return if (meets(duration, minimumGap)) {
            listOf(Pause(afterWordIndex = -1, start = 0.0, end = duration))
        } else {
            emptyList()
        }

        return buildList {
            if (meets(first.start, minimumGap)) add(Pause(afterWordIndex = -1, start = 0.0, end = first.start))
            for ((current, next) in words.zipWithNext()) {
                if (meets(next.start - current.end, minimumGap)) {
                    // A gap is credited to the index of the word before it.
                    add(Pause(afterWordIndex = current.index, start = current.end, end = next.start))
                }
            }
            val last = words.last()
            if (meets(duration - last.end, minimumGap)) {
                add(Pause(afterWordIndex = last.index, start = last.end, end = duration))
            }
        }
    }
}
