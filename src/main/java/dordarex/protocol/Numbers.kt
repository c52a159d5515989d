package dordarex.protocol

import kotlin.text.CharCategory

// The Unicode punctuation general categories (P*).
private val punctuationCategories: Set<CharCategory> = setOf(
    CharCategory.CONNECTOR_PUNCTUATION,
    CharCategory.DASH_PUNCTUATION,
    CharCategory.START_PUNCTUATION,
    CharCategory.END_PUNCTUATION,
    CharCategory.INITIAL_QUOTE_PUNCTUATION,
    CharCategory.FINAL_QUOTE_PUNCTUATION,
    CharCategory.OTHER_PUNCTUATION,
)

/** Round to the nearest integer, half away from zero, as an integral Double. */
fun roundHalfAwayFromZero(x: Double): Double =
    if (x >= 0) kotlin.math.floor(x + 0.5) else kotlin.math.ceil(x - 0.5)

// True if `duration` (seconds) reaches `threshold` seconds at millisecond precision:
// both are scaled by 1000 and rounded half away from zero before comparison.
fun meets(duration: Double, threshold: Double): Boolean =
    roundHalfAwayFromZero(duration * 1000) >= roundHalfAwayFromZero(threshold * 1000)

/**
 * Fractions are dropped and minutes never roll into hours: 125.9 gives "2:05", 3725 gives "62:05".
 */
fun clock(seconds: Double): String {
    val total = kotlin.math.floor(seconds).toInt()
    val minutes = total / 60
    val secs = total % 60
    return "$minutes:${secs.toString().padStart(2, '0')}"
}

fun isPunctuation(c: Char): Boolean = c.category in punctuationCategories

fun isPunctuationOrWhitespace(c: Char): Boolean = isPunctuation(c) || c.isWhitespace()

/**
 * Punctuation and whitespace are not counted: "a, b!" gives 2.
 */
fun contentCharacterCount(text: String): Int {
    // A surrogate pair counts as one content character.
    var count = 0
    var i = 0
    while (i < text.length) {
        val c = text[i]
        val surrogateSkip =
            if (c.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) 2 else 1
        // A valid surrogate pair is counted without a punctuation check, then both halves are
        // skipped together.
        if (surrogateSkip == 2 || !isPunctuationOrWhitespace(c)) count++
        i += surrogateSkip
    }
    return count
}

/**
 * An empty string counts as punctuation-only.
 */
fun isPunctuationOnly(text: String): Boolean = text.all { isPunctuationOrWhitespace(it) }
