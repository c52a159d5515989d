package dordarex.desktop.platform

import java.awt.image.BufferedImage

/**
 * Decides whether captions sit over a BRIGHT backdrop, where white text disappears and
 * black-on-white reads better.
 */
object CaptionBackdrop {
  private const val bandBottom = 0.12
  private const val bandTop = 0.30

  /** Mean luma (0 dark … 1 bright) at/above which the area behind a caption counts as bright. */
  const val brightLuma = 0.60

  /**
   * Whether the caption band reads as bright across the video. Each frame is paired with its
   * time in seconds. Calls it bright if at least half of the samples are. No frames or a
   * non-positive duration ⇒ not bright.
   */
  fun isBright(frames: List<Pair<Double, BufferedImage>>, duration: Double): Boolean {
    if (duration <= 0 || frames.isEmpty()) return false
    // Prefer mid-video samples so an intro or outro card doesn't decide the result;
    // with fewer than two of them, evaluate all frames.
    val mid = frames.filter { it.first >= duration * 0.15 && it.first <= duration * 0.85 }
    val chosen = if (mid.size >= 2) mid else frames
    // A frame whose band cannot be measured counts as dark.
    val bright = chosen.count { (bandLuma(it.second) ?: 0.0) >= brightLuma }
    // A tie counts as bright; for example, 2 bright frames out of 4 is enough.
    return bright.toDouble() / chosen.size >= 0.5
  }

  /** Mean luma (0..1) of the full-width band from 70% to 88% of the image height. */
  fun bandLuma(image: BufferedImage): Double? {
    val w = image.width
    // For a 1080-pixel-high image, this measures rows 756 to 949.
    val y0 = (image.height * 0.70).toInt()
    val y1 = (image.height * 0.88).toInt()
    if (w < 1 || y1 <= y0) return null
    var sum = 0.0
    for (y in y0 until y1) for (x in 0 until w) {
      val rgb = image.getRGB(x, y)
      // Rec. 709 luma weights; alpha is ignored.
      sum += 0.2126 * ((rgb shr 16) and 0xFF) + 0.7152 * ((rgb shr 8) and 0xFF) + 0.0722 * (rgb and 0xFF)
    }
    return (sum / ((y1 - y0) * w)) / 255.0
  }
}
