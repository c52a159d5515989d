package dordarex.desktop.render

import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import dordarex.protocol.DisplayWidth
import dordarex.protocol.OpeningSpec
import dordarex.protocol.TitleCard
import java.util.Locale
import kotlin.math.roundToInt

object AssSubtitles {
    const val fontName = "Microsoft YaHei"

    private const val opaqueBlack = "&H00000000"
    private const val clearColour = "&HFF000000"

    // Caption .ass colours are AABBGGRR.
    const val lit = "&H006BE8FF"          // warm amber, the stressed word lit up
    const val litOnYellow = "&H001F29D9" // the highlighter's deep red

    // whole-line entry (整条淡入): fade and rise duration, in seconds
    const val entry = 0.22
    const val riseRatio = 0.5     // rise distance of the whole-line entry, as a fraction of the em

    // Fade in and out of the other caption motions, in milliseconds.
    const val plainFadeMs = 80

    // Word stress: stressed words are drawn at emphasisScale; when spoken they pop
    // up to emphasisScale * popScale and then settle back.
    const val emphasisScale = 1.18
    const val popScale = 1.06
    // Duration of the pop up and of the settle back, in seconds.
    const val popUp = 0.09
    const val popDown = 0.13
    // At most this many stressed runs per cue.
    const val maximumRuns = 3
    /**
     * 1.18 × 100 gives 118; popPercent is 1.18 × 1.06 × 100 = 125.08, which rounds to 125.
     */
    internal val emphasisPercent = (emphasisScale * 100).roundToInt()
    internal val popPercent = (emphasisScale * popScale * 100).roundToInt()

    // backdrop sizes, as fractions of the em
    const val backdropPadding = 0.45
    const val barCorner = 0.25
    const val highlightCorner = 0.12
    const val barAlpha = "&H61&"   // ASS alpha &H61&, roughly 62% opaque
    // Bezier handle length of a quarter circle, as a fraction of its radius.
    private const val bezierCircle = 0.5523

    fun build(
        cues: List<CaptionCue>,
        style: CaptionStyle,
        width: Int,
        height: Int,
        title: TitleCard?,
        opening: OpeningSpec? = null,
        captionMotion: String = "逐词跟读",
    ): String {
        // Sizing from the shorter side gives portrait and landscape frames the same relative
        // caption size; 1080×1920 and 1920×1080 both use 1080.
        val captionScale = minOf(width, height)
        val fontSize = (captionScale * style.fontScale).roundToInt()
        val marginV = (height * style.bottomInset).roundToInt()
        val marginH = (width * 0.07).roundToInt()
        val layout = Layout(width, height, fontSize, marginV, marginH)
        val text = color(style.textColor)
        val border = border(style, fontSize)
        // In ASS styles, -1 means bold on and 0 means off.
        val bold = if (style.fontWeightBold) -1 else 0
        // Read-along captions fill into the lit colour, so it becomes the primary.
        val accented = readsAlong(captionMotion)
        // With \k karaoke, PrimaryColour is the colour a word turns once spoken and
        // SecondaryColour is the colour before that, so read-along starts in the text colour and
        // fills into the lit colour.
        val primary = if (accented) litColour(style) else text
        val titleSize = (captionScale * 0.085).roundToInt()
        // The opening headline needs its own styles + events. An absent opening draws nothing (`none`).
        val openingLines = opening?.let { OpeningAss.build(it, width, height) }
            ?: OpeningAss.Lines.none
        return buildString {
            appendLine("[Script Info]")
            appendLine("ScriptType: v4.00+")
            appendLine("PlayResX: $width")
            appendLine("PlayResY: $height")
            appendLine("WrapStyle: 0")
            // With PlayRes equal to the frame size, every coordinate and size here is in output
            // pixels.
            appendLine("ScaledBorderAndShadow: yes")
            appendLine()
            appendLine("[V4+ Styles]")
            appendLine("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding")
            appendLine(
                "Style: Caption," +
                    "$fontName,$fontSize,$primary,$text,${border.outlineColour},${border.shadowColour}," +
                    "$bold,0,0,0,100,100,0,0,${border.borderStyle},${num(border.outline)},${num(border.shadow)}," +
                    "2,$marginH,$marginH,$marginV,1",
            )
            // alignment 5 is centred: the title card sits centred on both axes
            appendLine(
                "Style: Title,$fontName,$titleSize,&H00FFFFFF,&H00FFFFFF,&H00000000,&H00000000," +
                    "-1,0,0,0,100,100,0,0,1,${num(titleSize * 0.03)},0,5,$marginH,$marginH,0,1",
            )
            for (line in openingLines.styles) appendLine(line)
            appendLine()
            appendLine("[Events]")
            appendLine("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text")
            for (line in openingLines.events) appendLine(line)
            // The title card is two events: a dimming rectangle on layer 0 and the text on layer
            // 1, both fading in and out together.
            if (title != null && title.durationSeconds > 0) {
                val end = title.durationSeconds
                // a full-frame rectangle drawn by shape tags, dimming the footage behind the title
                val rectangle = "m 0 0 l $width 0 l $width $height l 0 $height"
                appendLine(
                    dialogue(
                        layer = 0, style = "Title", from = 0.0, to = end,
                        tags = "\\an7\\pos(0,0)\\1c&H000000&\\1a&H73&\\bord0\\shad0" +
                            "\\fad(250,300)\\p1",
                        text = "$rectangle{\\p0}",
                    ),
                )
                appendLine(
                    dialogue(
                        layer = 1, style = "Title", from = 0.0, to = end,
                        tags = "\\fad(250,300)",
                        text = escape(title.text),
                    ),
                )
            }
            for (cue in cues) {
                // Cues with zero or negative duration produce no events.
                if (cue.end <= cue.start) continue
                val written = caption(cue, captionMotion, style, layout)
                // backdrop first (lower layer), then the words above it
                written.backdrop?.let { (tags, drawing) ->
                    appendLine(
                        dialogue(
                            layer = 1, style = "Caption", from = cue.start, to = cue.end,
                            tags = tags, text = drawing,
                        ),
                    )
                }
                appendLine(
                    dialogue(
                        layer = 2, style = "Caption", from = cue.start, to = cue.end,
                        tags = written.tags, text = written.body,
                    ),
                )
            }
        }
    }

    private data class Border(
        val borderStyle: Int,
        val outline: Double,
        val shadow: Double,
        val outlineColour: String,
        val shadowColour: String,
    )

    private fun border(style: CaptionStyle, fontSize: Int): Border =
        when (style.background) {
            // no background: a heavy dark outline (optional soft shadow) keeps the words
            // legible over footage
            CaptionStyle.Background.NONE -> Border(
                1,
                fontSize * 0.06,
                if (style.shadow) {
                    fontSize * 0.04
                } else {
                    0.0
                },
                opaqueBlack,
                opaqueBlack,
            )
            // boxed backgrounds draw their own backdrop below the words instead
            else -> Border(1, 0.0, 0.0, clearColour, opaqueBlack)
        }

    // The colour the stressed word lights up in: amber on the main bank, the red
    // "marker stroke" on the yellow highlighter bank.
    internal fun litColour(style: CaptionStyle): String =
        if (style.background == CaptionStyle.Background.HIGHLIGHT) litOnYellow else lit

    // Every motion except whole-line fade and none reads along word by word.
    internal fun readsAlong(motion: String): Boolean =
        motion != "整条淡入" && motion != "无"

    /** The per-cue render decision. [backdrop] is a separate lower-layer drawing. */
    internal data class Written(
        val tags: String,
        val body: String,
        val backdrop: Pair<String, String>?,
    )

    internal fun caption(
        cue: CaptionCue,
        motion: String,
        style: CaptionStyle,
        layout: Layout,
    ): Written {
        val textColour = color(style.textColor)
        val plainFade = "\\fad($plainFadeMs,$plainFadeMs)"
        val accented = readsAlong(motion)
        val cells = cells(cue)
        val runs = if (motion == "无") {
            emptyList()
        } else {
            cells?.let(::emphasisRuns) ?: emptyList()
        }
        // Lines are measured against the width REMAINING after the emphasized word
        // is scaled up, so a wrapped line can never poke past the frame. The body
        // and the backdrop size come from the same folding — the box has to enclose
        // the words the wrap actually produced.
        val laid = folded(cue.text, layout, runs)
        val backdrop = backdrop(laid, runs, motion, style, layout)
        // Without read-along, the stressed words carry the lit colour themselves.
        val folded = emphasize(laid, runs, popping(runs, cue), if (accented) null else litColour(style), textColour)
        if (motion == "整条淡入") {
            val (tags, body) = rising(folded, layout)
            return Written(tags, body, backdrop)
        }
        /**
         * Only the "无" motion reaches here; its runs are always empty, so the text is unstressed
         * and uncoloured.
         */
        if (!accented) return Written(plainFade, folded.all, backdrop)

        /**
         * Without word timing there is nothing to fill, so \1c swaps the fill colour back to the
         * text colour; otherwise the whole line would show in the lit primary colour.
         */
        val units = cells ?: return Written("$plainFade\\1c${inlineColour(textColour)}", folded.all, backdrop)
        return Written(plainFade, karaoke(units, folded), backdrop)
    }

    private fun rising(text: Folded, layout: Layout): Pair<String, String> {
        // Anchored at the body's horizontal centre and bottom margin:
        // \an2 = bottom-centre; \move starts half an em lower.
        val centreX = layout.width / 2
        val restingY = layout.height - layout.marginV
        // The words start riseRatio of an em below rest; with an em of about 45.46 that is 23 px.
        val startY = restingY + (layout.em * riseRatio).roundToInt()
        val entryMs = (entry * 1000).roundToInt()
        val tags = "\\fad($entryMs,80)\\an2" +
            "\\move($centreX,$startY,$centreX,$restingY,0,$entryMs)"
        return tags to text.all
    }

    // Where each spoken word sits in the text AND in time. `at` is an offset from
    // the cue start in centiseconds; the last unit runs to the cue end.
    internal data class Cell(
        val from: Int,
        val to: Int,
        val at: Int,
        val until: Int,
        val isEmphasized: Boolean,
    ) {
        val lastIndex get() = to - 1
    }

    // ---- text metrics -----------------------------------------------------

    internal data class EmphasisRun(val start: Int, val endInclusive: Int, val at: Int)

    // Width the line must stay inside once the emphasized words are drawn big.
    internal fun usable(layout: Layout, runs: List<EmphasisRun>): Double {
        /**
         * Example: a 1080 px wide frame has marginH 76 and available 928. At fontSize 60 the em is
         * about 45.46, so a 4-character run reserves about 4 × 0.18 × 45.46 ≈ 32.7 px. That leaves
         * a budget of about 895, and the floor is 928 / 1.18 ≈ 786.
         */
        val budget = layout.available - reserved(layout.em, runs)
        // Never crush the line: keep at least the width left when every glyph is stressed.
        return budget.coerceAtLeast(layout.available / emphasisScale)
    }

    // Extra room the emphasized glyphs will need, so the wrap leaves space for them.
    internal fun reserved(em: Double, runs: List<EmphasisRun>): Double {
        // Each stressed character grows by (emphasisScale - 1) of the em.
        val perEm = (emphasisScale - 1.0) * em
        return perEm * runs.sumOf { it.endInclusive - it.start + 1 }
    }

    // Splits the caption into escaped per-character pieces and the rows the wrap
    // produced. Whitespace eaten at a row break is blanked; if the rows can't be
    // matched back onto the text, the caption stays a single unwrapped row.
    internal fun folded(
        text: String,
        layout: Layout,
        runs: List<EmphasisRun> = emptyList(),
    ): Folded {
        // Each character is escaped on its own so piece i always belongs to character i, which the
        // cell, run and break indices rely on.
        val plain = List(text.length) { escape(text[it].toString()) }
        val lines = OpeningAss.wrap(text, usable(layout, runs), layout.em)
        val pieces = plain.toMutableList()
        val breaks = LinkedHashSet<Int>()
        val placed = mutableListOf<Folded.Line>()
        var cursor = 0
        for ((index, line) in lines.withIndex()) {
            val eaten = mutableListOf<Int>()
            // Whitespace the wrap dropped between rows is skipped here and blanked below, so the
            // \N break replaces the space instead of following it.
            while (cursor < text.length && !text.startsWith(line, cursor) && text[cursor].isWhitespace()) {
                eaten.add(cursor)
                cursor++
            }
            // A row that doesn't match the text at the cursor, or a row past the end of the text,
            // means the rows can't be mapped back, so the caption falls back to one unwrapped row
            // with no pieces blanked.
            if (!text.startsWith(line, cursor) || cursor >= text.length) {
                return Folded(plain, emptySet(), listOf(Folded.Line(0, text)))
            }
            for (i in eaten) pieces[i] = ""
            // The first row needs no break; each later row records its start offset, where render
            // writes \N.
            if (index > 0) breaks.add(cursor)
            placed.add(Folded.Line(cursor, line))
            cursor += line.length
        }
        return Folded(pieces, breaks, placed)
    }

    // ---- background styles -------------------------------------------------

    // The rounded box behind a boxed caption: override tags and drawing, or null
    // when there is no background or nothing to enclose.
    internal fun backdrop(
        text: Folded,
        runs: List<EmphasisRun>,
        motion: String,
        style: CaptionStyle,
        layout: Layout,
    ): Pair<String, String>? {
        val colour: String
        val alpha: String
        val cornerRatio: Double
        when (style.background) {
            CaptionStyle.Background.NONE -> return null
            CaptionStyle.Background.BAR -> {
                colour = "&H000000&"
                alpha = barAlpha
                cornerRatio = barCorner
            }
            CaptionStyle.Background.HIGHLIGHT -> {
                // The highlighter box is filled opaque in the amber lit colour, which is why
                // litColour switches to red on this background.
                colour = inlineColour(lit)
                alpha = "&H00&"
                cornerRatio = highlightCorner
            }
        }
        val padding = layout.em * backdropPadding
        val textWidth = textWidth(text, runs, layout.em)
        // rows advance by this multiple of the em
        val textHeight = text.lines.size * layout.em * OpeningAss.lineHeight
        // An empty caption produces no box.
        if (textWidth <= 0.0 || textHeight <= 0.0) return null
        // The box is never wider than the frame, even if the text row is.
        val boxWidth = minOf(textWidth + padding * 2, layout.width.toDouble())
        val x0 = ((layout.width - boxWidth) / 2).roundToInt()
        val x1 = x0 + boxWidth.roundToInt()
        // The box bottom sits half a padding below the caption's bottom margin. With y0 taking
        // textHeight + padding, the rows get half a padding above and below, and a full padding on
        // each side.
        val y1 = (layout.height - layout.marginV + padding / 2).roundToInt()
        val y0 = y1 - (textHeight + padding).roundToInt()
        if (x1 <= x0 || y1 <= y0) return null
        // The radius is capped at half the shorter side so opposite corners never overlap.
        val radius = minOf(layout.em * cornerRatio, minOf((x1 - x0) / 2.0, (y1 - y0) / 2.0))
        val entryMs = (entry * 1000).roundToInt()
        // the box rises and fades with the words of a whole-line entry
        val rises = motion == "整条淡入"
        // The box's drawing uses absolute coordinates under \an7, so moving its origin down by the
        // same offset and back matches the words' rise.
        val place = if (rises) "\\move(0,${(layout.em * riseRatio).roundToInt()},0,0,0,$entryMs)" else "\\pos(0,0)"
        val fade = if (rises) "\\fad($entryMs,80)" else "\\fad($plainFadeMs,$plainFadeMs)"
        return "\\an7$place\\bord0\\shad0\\1c$colour\\1a$alpha$fade\\p1" to
            roundedRect(x0, y0, x1, y1, radius) + "{\\p0}"
    }

    // The widest row, in pixels; stressed characters count at emphasisScale.
    internal fun textWidth(
        text: Folded,
        runs: List<EmphasisRun>,
        em: Double,
    ): Double =
        text.lines.maxOfOrNull { line ->
            line.text.indices.sumOf { offset ->
                val index = line.from + offset
                val weight = if (runs.any { index in it.start..it.endInclusive }) emphasisScale else 1.0
                DisplayWidth.units(line.text[offset].toString()) * weight
            } * em
        } ?: 0.0

    internal fun roundedRect(x0: Int, y0: Int, x1: Int, y1: Int, radius: Double): String {
        val r = radius.roundToInt().coerceAtLeast(0)
        // A radius that rounds to zero falls back to a plain rectangle.
        if (r <= 0) return "m $x0 $y0 l $x1 $y0 l $x1 $y1 l $x0 $y1"
        // k is the Bezier handle for each quarter-circle corner. For example, r = 11 gives k = 6.
        val k = (r * bezierCircle).roundToInt()
        return "m ${x0 + r} $y0 l ${x1 - r} $y0 b ${x1 - r + k} $y0 $x1 ${y0 + r - k} $x1 ${y0 + r} " +
            "l $x1 ${y1 - r} b $x1 ${y1 - r + k} ${x1 - r + k} $y1 ${x1 - r} $y1 " +
            "l ${x0 + r} $y1 b ${x0 + r - k} $y1 $x0 ${y1 - r + k} $x0 ${y1 - r} " +
            "l $x0 ${y0 + r} b $x0 ${y0 + r - k} ${x0 + r - k} $y0 ${x0 + r} $y0"
    }

    // ---- word timing ------------------------------------------------------

    // null when the cue carries no word timing or has no duration.
    internal fun cells(cue: CaptionCue): List<Cell>? {
        val start = centiseconds(cue.start)
        val span = centiseconds(cue.end) - start
        if (cue.words.isEmpty() || span <= 0) return null

        // a time in seconds as a cue-local offset in centiseconds, kept inside the cue
        fun cs(t: Double): Int = (centiseconds(t) - start).coerceIn(0, span)

        val textLength = cue.text.length
        val units = ArrayList<Cell>()
        // unspoken opening air precedes the first heard word
        var at = cs(cue.words.first().start)
        var from = 0
        for ((index, word) in cue.words.withIndex()) {
            val until = if (index + 1 == cue.words.size) {
                span
            } else {
                // a word that overran the next one's start clamps to zero duration
                // (the fill then simply moves on), never to a negative span
                maxOf(cs(cue.words[index + 1].start), at)
            }
            // Words map onto the text by cumulative length: each claims the next word.text.length
            // characters, clamped at the text end, so a cell past the end is empty.
            val to = minOf(from + word.text.length, textLength)
            units.add(Cell(from, to, at, until, word.isEmphasized))
            at = until
            from = to
        }
        return units
    }

    // ---- karaoke ----------------------------------------------------------

    // Each word fills over its own spoken duration (\k, in centiseconds); the text
    // pieces come from the shared folding, already escaped.
    internal fun karaoke(cells: List<Cell>, text: Folded): String =
        buildString {
            val first = cells.first().at
            if (first > 0) append("{\\k$first}")
            cells.forEachIndexed { index, cell ->
                val to = if (index == cells.lastIndex) maxOf(cell.to, text.length) else cell.to
                append("{\\k${cell.until - cell.at}}").append(text.render(cell.from, to))
            }
        }

    // ---- word stress (read-aloud) -------------------------------------------

    // Adjacent stressed words merge into one run.
    internal fun emphasisRuns(cells: List<Cell>): List<EmphasisRun> {
        val runs = mutableListOf<EmphasisRun>()
        for (cell in cells) {
            // Empty cells are skipped so they can neither start nor extend a run.
            if (!cell.isEmphasized || cell.to <= cell.from) continue
            val last = runs.lastOrNull()
            // Words merge only when they touch in the text; a space between two stressed words
            // keeps them as separate runs. A merged run keeps the first word's spoken offset.
            if (last != null && last.endInclusive == cell.from - 1) {
                runs[runs.lastIndex] = last.copy(endInclusive = cell.lastIndex)
            } else {
                runs.add(EmphasisRun(cell.from, cell.lastIndex, cell.at))
            }
        }
        // The cap applies after merging, so runs past the third are drawn unstressed.
        return runs.take(maximumRuns)
    }

    // Per run, the inline override tags that pop it up when it is spoken and settle
    // it back to the stressed size, anchored to the run's own spoken offset. ""
    // when the pop would overlap the previous one or run past the cue end; that pop
    // is just omitted.
    internal fun popping(runs: List<EmphasisRun>, cue: CaptionCue): List<String> {
        // \t times are milliseconds from the line start, so centiseconds are multiplied by 10.
        val length = (centiseconds(cue.end) - centiseconds(cue.start)) * 10 // ms, cue-local, matches \t
        val upMs = (popUp * 1000).roundToInt()
        val downMs = (popDown * 1000).roundToInt()
        var lastEnd = 0
        return runs.map { run ->
            val at = (run.at * 10).coerceIn(0, maxOf(0, length))
            val up = at + upMs
            val back = up + downMs
            // A pop is dropped if it starts before the previous kept pop has settled, or if it
            // would not finish before the cue ends. For a 1.00 s cue with a run at 900 ms, up is
            // 990 and back is 1120 ≥ 1000, so that run gets "".
            if (at < lastEnd || back >= length) {
                ""
            } else {
                lastEnd = back
                "\\t($at,$up,\\fscy$popPercent)\\t($up,$back,\\fscy$emphasisPercent)"
            }
        }
    }

    // Draws each run at the stressed size, with its pop and optional lit colour.
    internal fun emphasize(
        text: Folded,
        runs: List<EmphasisRun>,
        pops: List<String>,
        lit: String?,
        textColour: String,
    ): Folded {
        if (runs.isEmpty()) return text
        // Colour and pop are per-run, so each pair is opened at the run's first
        // piece and reset at its last — which may be a DIFFERENT line once wrapped.
        val on = if (lit == null) "" else "\\1c${inlineColour(lit)}"
        val off = if (lit == null) "" else "\\1c${inlineColour(textColour)}"
        val spans = runs.mapIndexed { index, run ->
            Folded.Span(
                from = run.start,
                toInclusive = run.endInclusive,
                open = "{\\fscx$emphasisPercent\\fscy$emphasisPercent$on${pops.getOrElse(index) { "" }}}",
                close = "{\\fscx100\\fscy100$off}",
            )
        }
        return text.stressed(spans)
    }

    // ---- formatting -------------------------------------------------------

    internal fun dialogue(layer: Int, style: String, from: Double, to: Double, tags: String, text: String): String =
        "Dialogue: $layer,${time(from)},${time(to)},$style,,0,0,0,,{$tags}$text"

    // An &HAABBGGRR colour as the inline &HBBGGRR& form override tags take.
    internal fun inlineColour(colour: String): String =
        "&H" + colour.removePrefix("&H").takeLast(6) + "&"

    internal fun color(rgb: CaptionStyle.Rgb, alpha: Int = 0): String {
        // Each channel is clamped to 0..1 and written in BGR order after alpha; rgb (1, 0.5, 0)
        // gives &H000080FF.
        fun channel(v: Double): Int = (v.coerceIn(0.0, 1.0) * 255).roundToInt()
        return String.format(
            Locale.ROOT,
            "&H%02X%02X%02X%02X",
            alpha,
            channel(rgb.b),
            channel(rgb.g),
            channel(rgb.r),
        )
    }

    /**
     * Negative times clamp to 0.
     */
    internal fun centiseconds(seconds: Double): Int = (maxOf(0.0, seconds) * 100).roundToInt()

    // ASS timestamp, h:mm:ss.cc
    internal fun time(seconds: Double): String {
        // Example: 3725.456 s is 372546 cs, which gives "1:02:05.46".
        val cs = centiseconds(seconds)
        return String.format(
            Locale.ROOT,
            "%d:%02d:%02d.%02d",
            cs / 360000,
            cs / 6000 % 60,
            cs / 100 % 60,
            cs % 100,
        )
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale.
     */
    internal fun num(v: Double): String = String.format(Locale.ROOT, "%.2f", v)

    // Drops carriage returns, turns newlines into \N and braces into full-width
    // ones so text can't open an override block.
    internal fun escape(text: String): String =
        text.replace("\r", "")
            .replace("\n", "\\N")
            .replace("{", "｛")
            .replace("}", "｝")

    internal data class Layout(
        val width: Int,
        val height: Int,
        val fontSize: Int,
        val marginV: Int,
        val marginH: Int,
    ) {
        // The glyph em in pixels for this font size, used for wrapping and the backdrop.
        val em: Double get() = fontSize * OpeningAss.emPerFontSize
        val available: Double get() = (width - marginH * 2).toDouble()
    }

    // A caption split into per-character pieces, with the soft breaks and the
    // wrapped rows; each row records its starting offset in the full text.
    internal class Folded(
        private val pieces: List<String>,
        private val breaks: Set<Int> = emptySet(),
        val lines: List<Line> = listOf(Line(0, pieces.joinToString(""))),
    ) {
        data class Line(val from: Int, val text: String)

        val length get() = pieces.size

        // Joins the pieces [from, to), putting \N at each soft break.
        fun render(from: Int, to: Int): String = buildString {
            // Out-of-range bounds are clamped, so a bad range yields an empty string instead of
            // throwing.
            val start = from.coerceIn(0, pieces.size)
            val end = to.coerceIn(start, pieces.size)
            for (i in start until end) {
                if (i in breaks) append("\\N")
                append(pieces[i])
            }
        }

        val all: String get() = render(0, pieces.size)

        // Wraps each span's pieces in its open/close tags. A span that straddles a
        // soft break is closed before the break and reopened after it, so each
        // row's tags stay balanced.
        fun stressed(spans: List<Span>): Folded {
            val opened = pieces.toMutableList()
            for (span in spans) {
                // Spans outside the pieces or reversed are skipped rather than throwing.
                if (span.from < 0 || span.toInclusive >= opened.size || span.from > span.toInclusive) continue
                val opens = mutableListOf(span.from)
                val closes = mutableListOf(span.toInclusive)
                // A break at i means \N is written before piece i, so the close goes on piece i-1
                // and the reopen on piece i, keeping every row's override tags balanced.
                for (i in span.from + 1..span.toInclusive) {
                    if (i in breaks) {
                        closes.add(i - 1)
                        opens.add(i)
                    }
                }
                for (i in opens) opened[i] = span.open + opened[i]
                for (i in closes) opened[i] = opened[i] + span.close
            }
            // Tags only change piece contents, never the piece count, so the breaks and row
            // offsets stay valid.
            return Folded(opened, breaks, lines)
        }

        // from/toInclusive are piece indices, one piece per character of the caption.
        data class Span(val from: Int, val toInclusive: Int, val open: String, val close: String)
    }
}
