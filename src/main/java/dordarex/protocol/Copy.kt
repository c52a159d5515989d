package dordarex.protocol

/**
 * Panel-facing copy localization.
 *
 * Host messages the panel renders — button labels, hint/error/headline text,
 * status/footer lines, and dynamic counts like "Batch total: %d" — are chosen HERE,
 * in the Kotlin host, before they cross the bridge. Dynamic values are substituted
 * through [localized] so translations can reorder them.
 *
 * Strategy: the Chinese string is the key; an English / Japanese table maps it to a
 * translation. The Chinese path returns the key unchanged. A Chinese string that has
 * no entry in a foreign table falls back to itself — a raw-Chinese hole, never a crash.
 *
 * Format strings mirror `String.format` with explicit indices only: `%d` / `%s`, or
 * `%1$d` / `%2$s` for reordering and repeated use, and `%%` for a literal percent. No
 * widths, precision, or flags are supported, so the subset is deliberately small.
 * The substituted values are stringified directly here, NOT fed to `String.format`,
 * so the output does not depend on the default locale.
 */
object Copy {
    @Volatile var language: String = "zh"
        private set

    // An empty table means Chinese (or any unmapped language): every key is its own copy.
    @Volatile private var table: Map<String, String> = emptyMap()

    /**
     * Install the panel language and its copy table. "zh" installs an empty table,
     * so Chinese keys are returned as-is.
     */
    fun install(language: String, table: Map<String, String> = emptyMap()) {
        this.language = language
        // A table passed with "zh" is dropped, so Chinese always gets its keys back unchanged.
        this.table = if (language == "zh") emptyMap() else table
    }

    /**
     * Null, never the key, so each caller picks its own fallback.
     */
    internal fun lookup(key: String): String? =
        if (language == "zh") null else table[key]

    /**
     * Substitute "%d" / "%s" (auto-indexed, left to right) and "%1$d" / "%2$s" (explicit,
     * 1-based, reorderable and reusable) with [args]; "%%" emits a literal "%".
     *
     * Strict by design: a trailing lone "%", an incomplete specifier, a conversion other
     * than d/s, or a placeholder that refers past the end of [args] throws
     * IllegalArgumentException, so an unsupported specifier ("%.1f") or a call miscount
     * fails loudly on first use rather than silently emitting wrong copy.
     */
    internal fun format(pattern: String, args: Array<out Any?>): String {
        // The extra 16 is only starting capacity for substituted values; the builder grows past it
        // as needed.
        val out = StringBuilder(pattern.length + 16)
        var next = 0
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c != '%') {
                out.append(c)
                i++
                continue
            }
            require(i + 1 < pattern.length) { "格式串末尾孤零零一个 %：$pattern" }
            if (pattern[i + 1] == '%') {
                out.append('%')
                i += 2
                continue
            }
            // Optional decimal digits followed by '$' = explicit, 1-based argument index;
            // without it the next auto-indexed argument is used.
            var j = i + 1
            var explicit = -1
            var d = j
            while (d < pattern.length && pattern[d].isDigit()) d++
            if (d > j && d < pattern.length && pattern[d] == '$') {
                // Source digits are 1-based, so "%2$s" reads args[1].
                explicit = pattern.substring(j, d).toInt() - 1
                j = d + 1
            }
            require(j < pattern.length) { "格式串不完整：$pattern" }
            val conv = pattern[j]
            require(conv == 'd' || conv == 's') { "只支持 %d 和 %s，遇到 %$conv：$pattern" }
            // Explicit and auto indices are counted separately, and an explicit reference never
            // advances the auto counter: "%2$s %s" emits the second argument, then the first.
            val index = if (explicit >= 0) explicit else next++
            require(index < args.size) { "格式串要第 ${index + 1} 个参数，只给了 ${args.size} 个：$pattern" }
            out.append(render(args[index], conv))
            i = j + 1
        }
        return out.toString()
    }

    // Direct stringification for d/s — deliberately NOT String.format (see class doc).
    private fun render(value: Any?, conv: Char): String = when {
        // A whole-valued count passed as a Double prints as "42", not "42.0"
        // (Double.toString keeps the .0).
        conv == 'd' && value is Double ->
            if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
        // Widening to Double lets a whole Float print without ".0": 3.0f gives "3".
        conv == 'd' && value is Float -> render(value.toDouble(), conv)
        else -> value.toString()
    }
}

/** Localized copy for the Chinese [key]; the key itself when the panel language is Chinese or it has no entry. */
fun localized(key: String): String = Copy.lookup(key) ?: key

/** Localized format copy for the Chinese [key], with [args] substituted by [Copy.format]. */
fun localized(key: String, vararg args: Any?): String = Copy.format(Copy.lookup(key) ?: key, args)
