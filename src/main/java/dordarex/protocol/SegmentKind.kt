/*
 * Tags a segment as spanning either shots or sentences, each bounded by start and end.
 */
package dordarex.protocol

sealed class SegmentKind {
    data class Shots(val start: Int, val end: Int) : SegmentKind() // shot range
    data class Sentences(val start: Int, val end: Int) : SegmentKind() // sentence range
}
