package dordarex.desktop.render

import dordarex.protocol.CaptionCue

import kotlin.math.max

/**
 * Spans a shot's narration over its playable cue, clause by clause, in the
 * order the speaker says it.
 */
internal object NarrationCaptions {
    /**
     * Break characters end a clause and are dropped; consecutive breaks yield no empty clause.
     */
    private val clauseBreaks = setOf(
        '，', '。', '！', '？', '；', '：', '、', ',', '.', '!', '?', ';', ':', '\n',
    )

    /**
     * After split, only the space can still end a clause; every other member already splits it.
     */
    private val trailingPunctuation = setOf(
        '，', '。', '！', '？', '；', '：', '、', ',', '.', '!', '?', ';', ':', ' ',
    )

    /** Breathing room at a shot's down beat. */
    const val leadIn = 0.1

    /**
     * Each cue gets a share of the available time proportional to its
     * character count; the available time never drops below 0.2 seconds.
     */
    fun cues(narration: String, start: Double, seconds: Double): List<CaptionCue> {
        val clauses = split(narration)
        val totalWeight = clauses.sumOf { it.length }
        // Empty or punctuation-only narration, or a non-positive duration, gives no cues.
        if (totalWeight == 0 || seconds <= 0) return emptyList()
        // Example: seconds 3.1 gives 3.0 of speech ending at start + 3.1; seconds 0.25 hits the
        // floor and ends at start + 0.3, past the shot.
        val speech = max(0.2, seconds - leadIn)
        var clock = start + leadIn
        return clauses.map { clause ->
            val weighted = speech * clause.length / totalWeight
            val cue = CaptionCue(start = clock, end = clock + weighted, text = clause)
            clock += weighted
            cue
        }
    }

    internal fun split(text: String): List<String> {
        val clauses = buildList {
            val buffer = StringBuilder()
            for (character in text) {
                if (character in clauseBreaks) {
                    if (buffer.isNotEmpty()) {
                        add(buffer.toString())
                        buffer.setLength(0)
                    }
                } else if (character != ' ' || buffer.isNotEmpty()) {
                    // Leading spaces are dropped; spaces inside a clause are kept.
                    buffer.append(character)
                }
            }
            if (buffer.isNotEmpty()) add(buffer.toString())
        }
        // Punctuation is a subtitle convention, not part of the spoken words.
        val result = mutableListOf<String>()
        for (clause in clauses) {
            val trimmed = clause.trimEnd { it in trailingPunctuation }
            if (trimmed.isEmpty()) continue
            // Lines of up to 16 characters are kept whole.
            if (trimmed.length <= 16) {
                result.add(trimmed)
                continue
            }
            // A full line is broken at its last space when it has one,
            // otherwise at the character budget.
            val chunk = StringBuilder()
            for (character in trimmed) {
                // Checked before appending, so no line exceeds 16 characters: "aaaa bbbb cccc
                // dddd" becomes "aaaa bbbb cccc" and "dddd".
                if (chunk.length >= 16) {
                    val lastSpace = chunk.lastIndexOf(" ")
                    if (lastSpace > 0) {
                        result.add(chunk.substring(0, lastSpace))
                        val carried = chunk.substring(lastSpace + 1)
                        chunk.setLength(0)
                        chunk.append(carried)
                    } else {
                        result.add(chunk.toString())
                        chunk.setLength(0)
                    }
                }
                chunk.append(character)
            }
            if (chunk.isNotEmpty()) result.add(chunk.toString())
        }
        return result
    }
}
