/*
 * Holds probed media properties; any rotation not a multiple of 180, such as 90 or 270, swaps
 * width and height for display.
 */
package dordarex.desktop.platform

data class MediaInfo(
    val duration: Double,
    val width: Int,
    val height: Int,
    /** Display rotation in degrees. */
    val rotation: Int,
    val frameRate: String,
    val hasAudio: Boolean,
) {
    /** Displayed (rotation-applied) size. */
    val displayWidth: Int get() = if (rotation % 180 != 0) height else width
    val displayHeight: Int get() = if (rotation % 180 != 0) width else height
}
