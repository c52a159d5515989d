package dordarex.protocol

/** Pacing constants for narration. */
object Pacing {
    const val charactersPerSecond: Double = 4.0
    const val narrationTail: Double = 0.5

    /** Character budget for narration lasting [seconds]. */
    fun narrationLimit(seconds: Int): Int =
        roundHalfAwayFromZero(seconds * 4.4).toInt()
}
