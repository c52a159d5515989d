/*
 * Reports shot-cutting progress as cutting, frames captured out of a total, or done.
 */
package dordarex.session

/** Shot-cutting progress. */
sealed class ShotProgress {
    data object CuttingShots : ShotProgress()
    data class CapturingFrames(val done: Int, val total: Int) : ShotProgress()
    data object Done : ShotProgress()
}
