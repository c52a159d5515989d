package dordarex.protocol

/**
 * Discovery of `localized("…")` call sites in Kotlin sources.
 *
 * Comments are blanked before scanning, so call sites inside them are ignored.
 */
object LocalizedKeys {
    /** Keys from plain literals, and literals that contain `$` templates. */
    class Scan(val keys: Set<String>, val templated: Set<String>)

    private val call = Regex("""\blocalized\(\s*"""")

    fun extract(source: String): Scan {
        val code = blankComments(source)
        val keys = mutableSetOf<String>()
        val templated = mutableSetOf<String>()

        for (match in call.findAll(code)) {
            var i = match.range.last + 1
            val literal = StringBuilder()
            var isTemplated = false
            var closed = false
            while (i < code.length) {
                val c = code[i]
                if (c == '\\' && i + 1 < code.length) {
                    literal.append(
                        when (val e = code[i + 1]) {
                            'n' -> '\n'
                            't' -> '\t'
                            'r' -> '\r'
                            else -> e
                        }
                    )
                    i += 2
                    continue
                }
                if (c == '"') {
                    closed = true
                    break
                }
                if (c == '$') isTemplated = true
                literal.append(c)
                i += 1
            }
            if (!closed) continue
            if (isTemplated) {
                templated += literal.toString()
            } else {
                keys += literal.toString()
            }
        }
        return Scan(keys, templated)
    }

    /**
     * Comments become spaces (line breaks kept); string and character literals are skipped so
     * that comment markers inside them are left alone.
     */
    private fun blankComments(source: String): String {
        val out = StringBuilder(source)
        var i = 0

        fun blank(from: Int, until: Int) {
            for (k in from until until) if (out[k] != '\n') out[k] = ' '
        }

        while (i < source.length) {
            when {
                source.startsWith("//", i) -> {
                    val end = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                    blank(i, end)
                    i = end
                }
                source.startsWith("/*", i) -> {
                    // Block comments nest.
                    var depth = 1
                    var j = i + 2
                    while (j < source.length && depth > 0) {
                        when {
                            source.startsWith("/*", j) -> { depth++; j += 2 }
                            source.startsWith("*/", j) -> { depth--; j += 2 }
                            else -> j++
                        }
                    }
                    blank(i, j)
                    i = j
                }
                source.startsWith("\"\"\"", i) -> {
                    val close = source.indexOf("\"\"\"", i + 3)
                    i = if (close < 0) source.length else close + 3
                }
                source[i] == '"' || source[i] == '\'' -> {
                    var j = i + 1
                    while (j < source.length && source[j] != source[i]) j += if (source[j] == '\\') 2 else 1
                    i = minOf(j + 1, source.length)
                }
                else -> i++
            }
        }
        return out.toString()
    }
}
