/*
 * Turns an OpeningSpec into one line of text, choosing fields by its template: number with unit
 * and caption, question and answer, list items, or headline. Parts are trimmed and blank ones
 * dropped before joining, so no stray separators appear.
 */
package dordarex.protocol

import kotlin.math.abs
import kotlin.math.round

/** Deterministic plain text representation of a structured opening. */
object OpeningSummary {
    fun of(spec: OpeningSpec): String = when (OpeningTemplate.from(spec.template)) {
        OpeningTemplate.NUMBER -> joined(
            listOf(spec.number?.let { formatted(it) + (spec.unit ?: "") } ?: "", firstNonEmpty(spec.caption, spec.headline)),
            " ",
        )
        OpeningTemplate.QUESTION -> joined(listOf(firstNonEmpty(spec.question), firstNonEmpty(spec.answer)), " / ")
        OpeningTemplate.LIST -> joined(spec.items, "、")
        // An unrecognised template id falls back to the headline.
        OpeningTemplate.HEADLINE, null -> firstNonEmpty(spec.headline)
    }

    private fun joined(parts: List<String>, separator: String): String =
        parts.map(String::trim).filter(String::isNotEmpty).joinToString(separator)

    fun firstNonEmpty(vararg candidates: String?): String =
        candidates.mapNotNull { it?.trim() }.firstOrNull(String::isNotEmpty).orEmpty()

    /**
     * Whole values print without a decimal, so 3.0 gives "3" while 3.5 stays "3.5"; the countable
     * bound keeps toLong within range.
     */
    fun formatted(value: Double): String =
        if (countable(value) && value == round(value)) value.toLong().toString() else value.toString()

    fun countable(value: Double): Boolean = value.isFinite() && abs(value) < 1.0e15
}
