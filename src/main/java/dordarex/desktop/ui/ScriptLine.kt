package dordarex.desktop.ui

import dordarex.protocol.Clip

/** One spoken segment of the script panel. [clip] is the clip this line's
 * words were taken from; [text] is its transcript text. [seconds] is this
 * line's own duration; [omittedBefore] is the seconds left out before this
 * line's range — `null` means nothing was left out. [movedForward] marks a
 * line that was moved forward.
 *
 * [segmentLabel] and [startsSegment] group consecutive [ScriptLine]s that
 * belong to the same segment: they share one [segmentLabel], and
 * [startsSegment] is true only on the first [ScriptLine] of each segment.
 * Both default to null/false when there is no segment grouping. */
data class ScriptLine(
    val clip: Clip,
    val text: String,
    val seconds: Int,
    val omittedBefore: Double?,
    val movedForward: Boolean,
    val segmentLabel: String? = null,
    val startsSegment: Boolean = false,
)
