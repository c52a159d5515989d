/*
 * Receiver-style forms of the one-argument functions with the same names, so callers can write
 * value.roundHalfAwayFromZero().
 */
@file:JvmName("NumberExtensions")

package dordarex.protocol

fun Double.roundHalfAwayFromZero(): Double = roundHalfAwayFromZero(this)

fun Char.isPunctuation(): Boolean = isPunctuation(this)

fun Char.isPunctuationOrWhitespace(): Boolean = isPunctuationOrWhitespace(this)
