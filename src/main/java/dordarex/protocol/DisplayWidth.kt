/*
 * Measures and truncates strings by display width, walking code points so that a valid surrogate
 * pair counts as one character. units sums the per-code-point widths. truncate keeps whole code
 * points while the running total stays within maxUnits, then trims trailing whitespace. Both rely
 * on charCount and codePointAt agreeing on pair boundaries.
 */
package dordarex.protocol

/**
 * 按显示宽度计量与截断：CJK/全角占 1 单位，其余字符占 0.5 单位。
 * 窄字符仍占 0.5 单位参与累加与边界判断（宽度耗尽即停），截尾后去除尾部空白。
 */
object DisplayWidth {

    private fun isFullWidth(code: Int): Boolean = when {
        code in 0x1100..0x115F -> true
        code in 0x2E80..0x303E -> true
        code in 0x3041..0x33FF -> true
        code in 0x3400..0x4DBF -> true
        code in 0x4E00..0x9FFF -> true
        code in 0xA000..0xA4CF -> true
        code in 0xAC00..0xD7A3 -> true
        code in 0xF900..0xFAFF -> true
        code in 0xFE30..0xFE4F -> true
        code in 0xFF00..0xFF60 -> true
        code in 0xFFE0..0xFFE6 -> true
        code in 0x20000..0x2FFFD -> true
        code in 0x30000..0x3FFFD -> true
        else -> false
    }

    private fun width(code: Int): Double = if (isFullWidth(code)) 1.0 else 0.5

    fun units(s: String): Double {
        var sum = 0.0
        var i = 0
        while (i < s.length) {
            sum += width(codePointAt(s, i))
            i += charCount(s, i)
        }
        return sum
    }

    fun truncate(s: String, maxUnits: Double = 14.0): String {
        var acc = 0.0
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val n = charCount(s, i)
            val cp = codePointAt(s, i)
            val w = width(cp)
            // Stops at the first code point that would overflow, even if later narrow ones would
            // fit; with maxUnits 1.0, "a中b" keeps only "a" because 0.5 + 1.0 > 1.0.
            if (acc + w > maxUnits) break
            acc += w
            out.append(s, i, i + n)
            i += n
        }
        // 去除截断后遗留的尾部空白
        while (out.isNotEmpty() && out[out.length - 1].isWhitespace()) out.setLength(out.length - 1)
        return out.toString()
    }

    fun charCount(s: String, i: Int): Int {
        val c = s[i]
        // An unpaired surrogate counts as a single char, so the loops always advance by at least
        // one and never read past the end.
        return if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
    }

    private fun codePointAt(s: String, i: Int): Int {
        val n = charCount(s, i)
        return if (n == 2) {
            // Only reached after charCount has confirmed a high/low pair, which is combined here
            // into its supplementary code point.
            val hi = s[i].code - 0xD800
            val lo = s[i + 1].code - 0xDC00
            0x10000 + (hi shl 10) + lo
        } else {
            s[i].code
        }
    }
}
