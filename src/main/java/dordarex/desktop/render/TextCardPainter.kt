package dordarex.desktop.render

import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Paints generated motion-text cards onto BufferedImages with java.awt.Font (Microsoft YaHei for CJK).
 * Layout — a gradient background, a light sweep crossing the frame, and a centered headline typed on
 * character by character.
 *
 * Font size and line layout are computed once at construction and reused by every paint frame.
 */
class TextCardPainter(
    private val width: Int,
    private val height: Int,
    private val seconds: Double,
    private val palette: Palette,
    headline: String?,
) {
    /** Normalized headline, computed once at init, reused by every paint frame. */
    private val text: String = headline?.takeIf { it.isNotBlank() }.orEmpty()

    /** Font size calibrated at init, then reused for every paint frame. Keeps wrapping line-count stable. */
    private val font: Font

    /**
     * Pre-laid lines. [Line.offsets][i] = pixel width of first `i` chars of [Line.text] — this is the typewriter's
     * clip geometry, derived from the same FontMetrics that produced [Line.lineWidth], so the reveal reads no
     * font metrics at paint() time.
     */
    private val lines: List<Line>

    /** Pre-resolved text color — avoids re-branching isLight() per frame. */
    private val textColor: Color = if (palette.isLight) Color(31, 28, 26) else Color.WHITE

    /** Whether to draw drop shadows — avoids re-branching isLight() per frame. */
    private val shadow: Boolean = !palette.isLight

    init {
        // A 1x1 image only supplies FontMetrics; text antialiasing is set as in paint() so
        // measured widths match drawn ones.
        val ruler = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        ruler.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        try {
            val maxWidth = width * headlineMaxWidth

            // Calibrate once so every repaint shares the same line breaks. A headline wider than the allowed
            // width at the nominal size is scaled down (to no less than 12) and laid out again.
            var size = (minOf(width, height) * headlineFontRatio).roundToInt()
            // At 1920x1080 the nominal size is round(1080 * 0.095) = 103 and maxWidth is 1612.8.
            var laid = layout(ruler, Font(fontName, Font.BOLD, size), maxWidth)
            val widest = laid.maxOfOrNull(Line::lineWidth) ?: 0.0
            // Wrapping can still leave a line wider than maxWidth: a lone glyph, or the remainder
            // after a space break that gets no later check.
            if (widest > maxWidth && widest > 0.0) {
                // Proportional shrink, floored at 12: widest 2000 at size 103 gives 103 * 1612.8 /
                // 2000 = 83.
                size = max(12, (size * maxWidth / widest).toInt())
                laid = layout(ruler, Font(fontName, Font.BOLD, size), maxWidth)
            }
            // Built at the final size, the same size the kept layout was measured with.
            font = Font(fontName, Font.BOLD, size)
            lines = laid
        } finally {
            ruler.dispose()
        }
    }

    private fun layout(ruler: Graphics2D, candidate: Font, maxWidth: Double): List<Line> {
        // A null or blank headline yields no lines, so drawHeadline draws nothing.
        if (text.isEmpty()) return emptyList()
        val metrics = ruler.getFontMetrics(candidate)
        val wrapped = mutableListOf<String>()
        val current = StringBuilder()

        for (ch in text) {
            // An explicit newline ends a line and is kept in no line's text.
            if (ch == '\n') {
                wrapped += current.toString()
                current.clear()
                continue
            }

            current.append(ch)
            // Length > 1 keeps a glyph wider than maxWidth on its own line instead of emitting an
            // empty line.
            if (metrics.stringWidth(current.toString()) > maxWidth && current.length > 1) {
                val spaceIndex = current.lastIndexOf(" ")
                // The break space is dropped; a space at index 0 is not used, so that case falls
                // back to a character break.
                if (spaceIndex > 0) {
                    wrapped += current.substring(0, spaceIndex)
                    val rest = current.substring(spaceIndex + 1)
                    current.clear()
                    current.append(rest)
                } else {
                    // No usable space: the overflowing character starts the next line.
                    val lastChar = current.last()
                    wrapped += current.substring(0, current.length - 1)
                    current.clear()
                    current.append(lastChar)
                }
            }
        }

        if (current.isNotEmpty()) wrapped += current.toString()

        val lineHeight = metrics.height.toDouble()
        // Centers the block at 36% of the height: 1080 high with 2 lines of 140 px gives a top of
        // 388.8 - 140 = 248.8.
        val blockTop = height * headlineCenterFromTop - wrapped.size * lineHeight / 2
        // Counts only characters kept on lines, so dropped newlines and break spaces are not
        // included in start.
        var index = 0
        return wrapped.mapIndexed { row, value ->
            val lineWidth = metrics.stringWidth(value).toDouble()
            Line(
                text = value,
                x = (width - lineWidth) / 2,
                baseline = blockTop + metrics.ascent + row * lineHeight,
                start = index,
                offsets = DoubleArray(value.length) { i -> metrics.stringWidth(value.substring(0, i)).toDouble() },
                lineWidth = lineWidth,
            ).also { index += value.length }
        }
    }

    /** @param time seconds from the start of the segment. */
    fun paint(image: BufferedImage, time: Double) {
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Non-positive seconds shows the end state of the sweep.
            val progress = if (seconds > 0) (time / seconds).coerceIn(0.0, 1.0) else 1.0

            g.paint = GradientPaint(
                0f, 0f, palette.top,
                0f, height.toFloat(), palette.bottom,
            )
            g.fill(Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble()))

            drawLightSweep(g, progress)
            // Type-on uses raw time, not progress, so it finishes after typeOnSeconds whatever the
            // segment length.
            drawHeadline(g, time)
        } finally {
            g.dispose()
        }
    }

    /** A soft diagonal highlight band sweeping left to right. */
    private fun drawLightSweep(g: Graphics2D, progress: Double) {
        val band = width * lightBandRatio
        val travel = width + height + band
        // The center moves from -band to width + height, e.g. -480 to 3000 at 1920x1080. The 45
        // degree band lags by height pixels at the bottom row.
        val offset = -band + travel * progress
        // A copy, so the translate and rotate do not reach g.
        val sweep = g.create() as Graphics2D
        try {
            sweep.translate(offset, 0.0)
            sweep.rotate(PI / 4)
            val gradient = LinearGradientPaint(
                Point2D.Double(-band / 2, 0.0),
                Point2D.Double(band / 2, 0.0),
                floatArrayOf(0f, 0.5f, 1f),
                arrayOf(
                    Color(255, 255, 255, 0),
                    Color(255, 255, 255, lightBandAlpha),
                    Color(255, 255, 255, 0),
                ),
                MultipleGradientPaint.CycleMethod.NO_CYCLE,
            )
            sweep.paint = gradient
            // Spans three travel lengths along the rotated axis so the stripe runs past the frame
            // corners.
            sweep.fill(Rectangle2D.Double(-band / 2, -travel, band, travel * 3))
        } finally {
            sweep.dispose()
        }
    }

    private fun drawHeadline(g: Graphics2D, t: Double) {
        if (lines.isEmpty()) return
        val total = text.length
        // Ten characters at t = 0.5 reveal 5; ceil shows the first character as soon as t > 0, and
        // negative t reveals nothing.
        val revealed = min(total, ceil(min(1.0, t / typeOnSeconds) * total).toInt())
        if (revealed <= 0) return
        g.font = font

        for (line in lines) {
            if (line.start >= revealed) continue

            val visible = if (line.start + line.text.length <= revealed) {
                line.lineWidth
            } else {
                // Only the partial line gets here, so the index lies between 1 and length - 1.
                line.offsets[revealed - line.start]
            }

            val clipped = g.create() as Graphics2D
            try {
                // Starts 4 px left of the line so left glyph overhang is kept; the right edge sits
                // at x + visible. The full-height clip keeps the 3 px shadow.
                clipped.clip(Rectangle2D.Double(line.x - 4, 0.0, visible + 4, height.toDouble()))
                clipped.font = font
                if (shadow) {
                    clipped.color = Color(0, 0, 0, 150)
                    clipped.drawString(line.text, line.x.toFloat(), (line.baseline + 3).toFloat())
                }
                clipped.color = textColor
                clipped.drawString(line.text, line.x.toFloat(), line.baseline.toFloat())
            } finally {
                clipped.dispose()
            }
        }
    }

    /**
     * A top/bottom gradient pair for a card. A card derives its palette from a free-text style direction — either a
     * named feel ("冷蓝", "深夜") or an arbitrary brief — so the pick is keyword-based.
     */
    data class Palette(val top: Color, val bottom: Color) {
        /**
         * Mean of the top channels above 0.6: the cream top (237, 224, 204) gives 0.87 and the
         * blue top about 0.16.
         */
        val isLight: Boolean get() = (top.red + top.green + top.blue) / 3.0 / 255.0 > 0.6

        companion object {
            private fun rgb(r: Double, g: Double, b: Double) =
                Color((r * 255).roundToInt(), (g * 255).roundToInt(), (b * 255).roundToInt())

            // 冷蓝 / 暖红 / 森绿 / 米白
            val all: List<Palette> = listOf(
                Palette(rgb(0.10, 0.13, 0.24), rgb(0.03, 0.05, 0.10)),
                Palette(rgb(0.42, 0.18, 0.12), rgb(0.14, 0.06, 0.05)),
                Palette(rgb(0.09, 0.27, 0.24), rgb(0.03, 0.10, 0.10)),
                Palette(rgb(0.93, 0.88, 0.80), rgb(0.80, 0.72, 0.60)),
            )

            fun pick(style: String): Palette {
                val lower = style.lowercase()
                // First match wins in this order: a style naming both warm and blue gets the warm
                // palette.
                if (listOf("米白", "浅色", "明亮", "白底").any(lower::contains)) return all[3]
                if (listOf("红", "暖", "橙").any(lower::contains)) return all[1]
                if (listOf("绿", "森", "自然").any(lower::contains)) return all[2]
                if (listOf("蓝", "冷", "夜", "科技").any(lower::contains)) return all[0]
                // An unrecognized brief still needs a STABLE palette, so hash it: FNV-1a over the UTF-8 bytes keeps
                // the same style on the same palette across runs. Only the first three palettes are candidates.
                var hash = 0x811c9dc5.toInt()
                // Hashes the original style, not lower, with each byte masked to 0..255.
                for (byte in style.toByteArray(Charsets.UTF_8)) {
                    hash = (hash xor (byte.toInt() and 0xff)) * 0x01000193
                }
                // The unsigned remainder keeps the index non-negative when the Int hash is
                // negative.
                return all[(hash.toUInt() % 3u).toInt()]
            }
        }
    }

    /** One wrapped line with the geometry [drawHeadline] needs — produced in a single FontMetrics pass. */
    private class Line(
        val text: String,
        val x: Double,
        val baseline: Double,
        val start: Int,
        val offsets: DoubleArray,
        val lineWidth: Double,
    )

    companion object {
        /**
         * Type-on length in seconds, independent of the segment length.
         */
        const val typeOnSeconds = 1.0
        const val headlineCenterFromTop = 0.36
        const val headlineMaxWidth = 0.84 // fraction of frame width
        const val headlineFontRatio = 0.095
        const val lightBandRatio = 0.25 // fraction of frame width
        const val lightBandAlpha = 26
        const val fontName = "Microsoft YaHei"
    }
}
