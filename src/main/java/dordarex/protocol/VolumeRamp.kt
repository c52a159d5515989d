/*
 * Plain data class of four Doubles, without serialization annotations.
 */
package dordarex.protocol

data class VolumeRamp(val start: Double, val end: Double, val from: Double, val to: Double)
