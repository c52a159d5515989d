/*
 * Describes how the caption layer is drawn and keeps three fixed presets that can be looked up by
 * id.
 */
package dordarex.protocol

/** Visual treatment of the drawn caption layer. */
data class CaptionStyle(
    val id: String,
    val fontScale: Double,
    val fontWeightBold: Boolean,
    val textColor: Rgb,
    val background: Background,
    val bottomInset: Double,
    val shadow: Boolean
) {
    /**
     * The presets use components between 0 and 1.
     */
    data class Rgb(val r: Double, val g: Double, val b: Double)

    enum class Background {
        NONE, BAR, HIGHLIGHT
    }

    companion object {
        val clean = CaptionStyle("clean", 0.048, true, Rgb(1.0, 1.0, 1.0), Background.NONE, 0.16, true)
        val bar = CaptionStyle("bar", 0.046, true, Rgb(1.0, 1.0, 1.0), Background.BAR, 0.16, false)
        val bold = CaptionStyle("bold", 0.060, true, Rgb(0.12, 0.11, 0.10), Background.HIGHLIGHT, 0.18, false)

        val all: List<CaptionStyle> = listOf(clean, bar, bold)
        val ids: Set<String> = all.map { it.id }.toSet()
        /**
         * Unknown ids fall back to the clean preset rather than failing; ids holds the valid names
         * for checking beforehand.
         */
        fun named(id: String): CaptionStyle = all.firstOrNull { it.id == id } ?: clean
    }
}
