/*
 * Decides whether video frames show a wide, horizontally centered text band near the bottom.
 * classify judges the text boxes of one frame, and detect samples timed frames and votes by hit
 * ratio.
 */
package dordarex.protocol

import kotlin.math.abs

/** 判定画面底部是否存在居中的宽文本带（字幕带）。 */
object CaptionBandRules {
    data class TextBox(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    ) {
        val midX: Double get() = x + width / 2
    }

    data class Settings(
        val bottomFraction: Double = 0.34,
        val minimumWidthFraction: Double = 0.18,
        val centerTolerance: Double = 0.20,
        val maxUpperWideTexts: Int = 1,
        val requiredRatio: Double = 0.5,
    )

    fun classify(boxes: List<TextBox>, settings: Settings = Settings()): Boolean {
        /**
         * Width is compared against a fraction, so boxes are expected in coordinates where the
         * frame is 1 wide and 1 high.
         */
        val wide = boxes.filter { it.width >= settings.minimumWidthFraction }
        /**
         * y is the top edge of the box. With bottomFraction 0.34, a box counts as bottom when y >=
         * 0.66.
         */
        val bottom = wide.filter { it.y >= 1.0 - settings.bottomFraction }
        val upperWide = wide.size - bottom.size
        /**
         * Having more than maxUpperWideTexts wide boxes above the band rejects the frame. With the
         * default limit, two such boxes are already enough.
         */
        if (upperWide > settings.maxUpperWideTexts) return false
        /**
         * A box is centered when midX is within 0.5 ± centerTolerance, which is 0.3 to 0.7 by
         * default.
         */
        return bottom.any { abs(it.midX - 0.5) <= settings.centerTolerance }
    }

    /** 只取时长 15%–85% 内的帧（不足两帧时用全部帧），命中比例达到 requiredRatio 即判定存在。 */
    fun detect(
        frames: List<Pair<Double, List<TextBox>>>,
        duration: Double,
        settings: Settings = Settings(),
    ): Boolean {
        if (duration <= 0 || frames.isEmpty()) return false
        val centered = frames.filter { (time, _) -> time >= duration * 0.15 && time <= duration * 0.85 }
        val sample = if (centered.size < 2) frames else centered
        val hits = sample.count { (_, boxes) -> classify(boxes, settings) }
        // For example, 3 hits among 5 sampled frames gives 0.6 >= 0.5, so the result is true.
        return hits.toDouble() / sample.size >= settings.requiredRatio
    }
}
