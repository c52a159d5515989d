/*
 * Pairs a PlacedRange with a start and an end time, both stored as Double values.
 */
package dordarex.protocol

data class TimelineSegment(val range: PlacedRange, val start: Double, val end: Double)
