/*
 * Finds horizontal caption text bands in a frame. boxes converts pixels to integer luma and marks
 * horizontal edges where neighbouring pixels differ by at least edgeThreshold. It then groups
 * consecutive rows that hold enough edges into candidate bands. Each band of acceptable height
 * goes to box, which trims it to edge-dense columns and keeps it only if those columns fill enough
 * of the span in enough separate runs. Boxes are returned as fractions of the image width and
 * height.
 */
package dordarex.desktop.platform

import dordarex.protocol.CaptionBandRules
import java.awt.image.BufferedImage
import kotlin.math.abs

/** Locates probable horizontal caption bands in a real video frame. */
object CaptionBandFinder {
  private const val edgeThreshold = 36
  private const val minRowDensity = 0.055
  private const val minBandRows = 6
  private const val maxBandHeight = 0.22
  private const val minColumnDensity = 0.18
  private const val minInkCoverage = 0.30
  private const val minInkRuns = 0.035

  fun boxes(image: BufferedImage): List<CaptionBandRules.TextBox> {
    val w = image.width
    val h = image.height
    if (w < 16 || h < 16) return emptyList()
    val gray = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
      val rgb = image.getRGB(x, y)
      val r = (rgb ushr 16) and 0xFF
      val g = (rgb ushr 8) and 0xFF
      val b = rgb and 0xFF
      // The weights sum to 1000, so gray stays within 0..255.
      gray[y * w + x] = (r * 299 + g * 587 + b * 114) / 1000
    }

    val edge = BooleanArray(w * h)
    val rowCount = IntArray(h)
    for (y in 0 until h) {
      val base = y * w
      for (x in 0 until w - 1) {
        // Only the left pixel of each differing pair is marked, so the last column never holds an
        // edge.
        if (abs(gray[base + x + 1] - gray[base + x]) >= edgeThreshold) {
          edge[base + x] = true
          rowCount[y]++
        }
      }
    }

    // For example, a width of 1920 gives 105 edge pixels per row, and any width needs at least 3.
    val rowThreshold = (w * minRowDensity).toInt().coerceAtLeast(3)
    // At 1080 pixels high, a band may span up to 237 rows. Small images still allow more than
    // minBandRows.
    val maxRows = (h * maxBandHeight).toInt().coerceAtLeast(minBandRows + 1)
    val boxes = mutableListOf<CaptionBandRules.TextBox>()
    var start = -1
    // Iterating to h inclusive treats the row past the bottom as inactive, so a band touching the
    // last row still closes.
    for (y in 0..h) {
      val active = y < h && rowCount[y] >= rowThreshold
      when {
        active && start < 0 -> start = y
        !active && start >= 0 -> {
          val end = y
          val rows = end - start
          start = -1
          if (rows !in minBandRows..maxRows) continue
          // Caption text is interrupted inside nearly every row; long illustration/facecam
          // edges tend to form continuous silhouettes and are intentionally discarded.
          box(edge, w, h, end - rows, end)?.let(boxes::add)
        }
      }
    }
    return boxes
  }

  private fun box(edge: BooleanArray, w: Int, h: Int, start: Int, end: Int): CaptionBandRules.TextBox? {
    val rows = end - start
    // For example, a 40-row band needs 7 edge rows in a column.
    val columnThreshold = (rows * minColumnDensity).toInt().coerceAtLeast(1)
    val active = BooleanArray(w)
    var left = -1
    var right = -1
    for (x in 0 until w) {
      var count = 0
      for (y in start until end) if (edge[y * w + x]) count++
      if (count >= columnThreshold) {
        active[x] = true
        if (left < 0) left = x
        right = x
      }
    }
    if (left < 0 || right <= left) return null
    var inkColumns = 0
    var inkRuns = 0
    for (x in left..right) {
      if (active[x]) {
        inkColumns++
        if (x == left || !active[x - 1]) inkRuns++
      }
    }
    val inkCoverage = inkColumns.toDouble() / (right - left + 1)
    // For example, a 1000-column span needs 35 separate runs, and any span needs at least 3.
    if (inkCoverage < minInkCoverage || inkRuns < ((right - left + 1) * minInkRuns).toInt().coerceAtLeast(3)) return null
    return CaptionBandRules.TextBox(
      x = left.toDouble() / w,
      y = start.toDouble() / h,
      width = (right - left + 1).toDouble() / w,
      height = rows.toDouble() / h,
    )
  }
}
