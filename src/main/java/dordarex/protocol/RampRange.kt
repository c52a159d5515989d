package dordarex.protocol

/** A start/end range and whether it fades in or out. */
data class RampRange(val start: Double, val end: Double, val fadeIn: Boolean)
