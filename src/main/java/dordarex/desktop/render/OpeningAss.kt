package dordarex.desktop.render

import dordarex.protocol.DisplayWidth
import dordarex.protocol.OpeningSpec
import dordarex.protocol.OpeningSummary
import dordarex.protocol.OpeningTemplate
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Composes the opener's title treatment as ASS styles and dialogue lines for the burn to overlay on
 * the finished picture.
 *
 * Each template has its own choreography:
 *
 *  - [OpeningTemplate.HEADLINE] writes the headline a glyph at a time across its hold, with a cyan
 *    accent rule drawing in underneath.
 *  - [OpeningTemplate.NUMBER] rolls the figure up from zero with its unit beside it; a caption fades
 *    in underneath after a short delay.
 *  - [OpeningTemplate.QUESTION] types the question, then lets the answer land on a springing
 *    overshoot.
 *  - [OpeningTemplate.LIST] slides the rows in one after another.
 *
 * Every size is a fraction of the frame, so the composition holds at any frame size.
 */
object OpeningAss {

    /** The opener's default start, in seconds. */
    const val defaultStart = 0.30

    /** The opener's default on-screen length, in seconds. */
    const val defaultDuration = 2.50

    /** The vertical centre of the text block, as a fraction of the picture height from its top. */
    const val centerFromTop = 0.38

    /** Margins left clear of the frame edges, as a fraction of the picture width. */
    const val sideInset = 0.07

    /** The tallest a text block may grow, as a fraction of the picture height, before the type shrinks. */
    const val maximumTextHeight = 0.40

    /** The headline's cap size, as a fraction of the short edge. */
    const val headlineSizeRatio = 0.17

    /** The smallest the type may shrink to, as a fraction of its ceiling. */
    const val minimumSizeScale = 0.40

    /** How much each shrink step takes off the type size, as a fraction of its ceiling. */
    const val sizeStepScale = 0.05

    /** The em width per point of font size, used to turn a laid-out em into a style font size. */
    const val emPerFontSize = 0.7576766555678875

    /** The line height used for Microsoft YaHei, as a multiple of the em. */
    const val lineHeight = 1.31982421875

    /** Extra breathing room around the scrim box, as a multiple of the em. */
    const val padding = 0.25

    /** The translucent dark scrim behind the text. */
    const val scrimColour = "&H94000000"

    /** The cyan of the accent rule. */
    private const val ruleBgr = "FFE86B"
    /**
     * Style colours take &HAABBGGRR; the leading 00 is full opacity.
     */
    const val ruleColour = "&H00${ruleBgr}"
    /**
     * Override tags such as \1c take &HBBGGRR& with no alpha byte.
     */
    const val ruleOverride = "&H${ruleBgr}&"

    /** The fade-in / fade-out caps, in seconds. */
    const val maximumFadeIn = 0.25
    const val maximumFadeOut = 0.30

    /** What share of the hold each fade may take. */
    const val fadeShare = 1.0 / 3
    /**
     * A hold shorter than this counts as this long when taking the fade share, so even a tiny hold
     * gets a fade of about 33 ms.
     */
    private const val minimumFadeBase = 0.10

    // --------------------------------------------------------------------------------------
    // HEADLINE typing.
    // --------------------------------------------------------------------------------------

    /** The largest share of the hold the typing occupies. */
    const val typingShare = 0.48

    /** The seconds each glyph draws for, capped by [typingShare] of the hold. */
    const val typingPerCharacter = 0.12

    /** The accent rule's stroke, as a multiple of the em (floored at 2 pixels). */
    const val ruleThickness = 0.10
    const val minimumRuleThickness = 2.0

    /** The rule's gap below the text block, as a multiple of the em. */
    const val ruleGap = 0.06

    // --------------------------------------------------------------------------------------
    // NUMBER — roll-up, then the caption.
    // --------------------------------------------------------------------------------------

    /** The figure's centre, height and cap size. */
    const val numberCenterFromTop = 0.33
    const val numberHeight = 0.28
    const val numberSizeRatio = 0.32

    /** The caption under the figure: its placement, size, delay and fade-in, in seconds. */
    const val numberCaptionCenterFromTop = 0.52
    const val numberCaptionHeight = 0.10
    const val numberCaptionSizeRatio = 0.085
    const val numberCaptionDelay = 0.35
    const val numberCaptionAppear = 0.30

    /** The roll: its length in seconds, the ease exponent, and its frame count. */
    const val rollDuration = 1.20
    const val rollEase = 1.6
    const val rollSteps = 16

    /** The inline unit's size, as a multiple of the figure's em. */
    const val unitSizeScale = 0.62

    // --------------------------------------------------------------------------------------
    // QUESTION — the question, then the answer lands.
    // --------------------------------------------------------------------------------------

    const val questionCenterFromTop = 0.28
    const val questionHeight = 0.22
    const val questionSizeRatio = 0.13

    /** How long the question's typing takes, and how long it waits before the answer: each a cap in
     *  seconds and a share of the hold. */
    const val questionTyping = 0.80
    const val questionTypingShare = 0.40
    const val questionPause = 0.40
    const val questionPauseShare = 0.16

    const val answerCenterFromTop = 0.52
    const val answerHeight = 0.13
    const val answerSizeRatio = 0.115

    /** The answer's entry in seconds, the share of it spent fading in, and the scale keys of its
     *  overshoot. */
    const val answerEntry = 0.40
    const val answerAppearShare = 0.60
    const val answerEntryScale = 20
    const val answerOvershootScale = 106
    const val answerOvershootShare = 0.70

    // --------------------------------------------------------------------------------------
    // LIST — the rows slide in, one after another.
    // --------------------------------------------------------------------------------------

    /** The list's centre and the per-row spacing, as fractions of the picture height. */
    const val listCenterFromTop = 0.41
    const val listSpacing = 0.09

    /** The vertical band the whole list must fit inside of. */
    const val listBand = 0.52
    const val listSizeRatio = 0.095

    /** Each row's delay behind the last, and its entry length, in seconds. */
    const val listStagger = 0.18
    const val listEntry = 0.28

    /** How much of the spacing a row may take in height. */
    const val listRowHeightShare = 0.85

    /** The slide-in travel, as a fraction of the frame width. */
    const val listSlide = 0.06

    /**
     * Build the opening ASS for [spec], timed from [start] for [duration] seconds, over a
     * [width]x[height] frame. Returns [Lines.none] for a non-positive frame or duration.
     */
    fun build(
        spec: OpeningSpec,
        width: Int,
        height: Int,
        start: Double = defaultStart,
        duration: Double = defaultDuration,
    ): Lines {
        if (width <= 0 || height <= 0 || duration <= 0.0) return Lines.none
        // A missing template takes the headline path.
        return when (OpeningTemplate.from(spec.template)) {
            null, OpeningTemplate.HEADLINE -> headline(spec.headline, width, height, start, duration)
            OpeningTemplate.NUMBER -> number(spec, width, height, start, duration)
            OpeningTemplate.QUESTION -> question(spec, width, height, start, duration)
            OpeningTemplate.LIST -> list(spec, width, height, start, duration)
        }
    }

    /** One Dialogue line on the opener's layer. */
    private fun dialogue(name: String, from: Double, to: Double, tags: String, text: String): String =
        AssSubtitles.dialogue(3, name, from, to, tags, text)

    /** One text block to place: its laid-out box, its named style, and where its anchor goes. */
    private data class Placed(val box: Box, val style: String, val x: Int, val y: Int) {
        // \an5 anchors the block's centre at \pos, so x is the frame centre and y the block's
        // vertical centre.
        val at: String get() = "\\an5\\pos($x,$y)"
    }

    /** Lay out one block and bundle it with its style and on-screen anchor. */
    private fun place(
        name: String,
        text: String,
        width: Int,
        height: Int,
        sizeRatio: Double,
        centerFromTop: Double = OpeningAss.centerFromTop,
        heightRatio: Double = maximumTextHeight,
    ): Placed {
        val box = layout(text, width, height, sizeRatio, centerFromTop, heightRatio)
        return Placed(box, style(name, box), width / 2, box.centerY.roundToInt())
    }

    // --------------------------------------------------------------------------------------
    // HEADLINE — typewriter.
    // --------------------------------------------------------------------------------------

    /**
     * Write the headline a glyph at a time across the hold, with a cyan accent rule drawing in under it
     * as the typing runs.
     */
    internal fun headline(raw: String, width: Int, height: Int, start: Double, duration: Double): Lines {
        val headline = raw.trim()
        if (characters(headline).isEmpty()) return Lines.none

        val placed = place("Opening", headline, width, height, headlineSizeRatio)
        val box = placed.box
        // Counted from the wrapped lines, which drop leading spaces and the spaces they break at,
        // so this matches the glyph count that typed() will time.
        val runs = box.lines.sumOf { characters(it).size }
        if (runs == 0) return Lines.none

        // For 10 glyphs over the default 2.5 s hold, min(1.2, 1.2) = 1.2 s. Longer headlines get
        // less time per glyph to stay within the 48% cap.
        val typing = min(duration * typingShare, runs * typingPerCharacter)
        // At least 1 ms, so the rule's \t always has a positive span.
        val typingMs = (typing * 1000).roundToInt().coerceAtLeast(1)

        val fade = "\\fad(${fadeIn(duration)},${fadeOut(duration)})"
        val events = mutableListOf(
            dialogue("Opening", start, start + duration, "${placed.at}$fade", typed(box.lines, typing)),
        )
        rule(box, width, typingMs, fade, start, start + duration)?.let { events += it }

        return Lines(styles = listOf(placed.style, ruleStyle(box)), events = events)
    }

    /**
     * One cyan accent rule under the headline block, revealed left-to-right by an animated clip over
     * the typing time. Returns null when the rule would have no area.
     */
    private fun rule(box: Box, width: Int, typingMs: Int, fade: String, start: Double, end: Double): String? {
        // An em of 180 px gives an 18 px stroke; below a 20 px em, the 2 px floor applies.
        val thickness = max(minimumRuleThickness, box.em * ruleThickness)
        // The rule sits under the scrim box: the text's bottom, plus the box padding, plus the
        // gap.
        val top = box.centerY + box.textHeight / 2 + box.padding + box.em * ruleGap
        val y0 = top.roundToInt()
        val y1 = (top + thickness).roundToInt()
        val x0 = ((width - box.ruleWidth) / 2).roundToInt()
        val x1 = ((width + box.ruleWidth) / 2).roundToInt()
        // The clip starts zero-wide at x0 and \t widens it to x1 over the typing time, so the rule
        // draws in left to right as the glyphs type. With \an7 and \pos(0,0), the drawing's
        // coordinates are frame pixels. \p1 enters drawing mode and the trailing {\p0} leaves it.
        return if (x1 <= x0 || y1 <= y0) null else dialogue(
            "OpeningRule", start, end,
            "\\an7\\pos(0,0)\\bord0\\shad0\\1c$ruleOverride$fade" +
                "\\clip($x0,$y0,$x0,$y1)\\t(0,$typingMs,\\clip($x0,$y0,$x1,$y1))\\p1",
            "m $x0 $y0 l $x1 $y0 l $x1 $y1 l $x0 $y1{\\p0}",
        )
    }

    /**
     * Join lines into one libass body with `\N` breaks, giving each glyph an equal `\k` share of the
     * typing time in centiseconds; the last glyph takes the remainder.
     */
    internal fun typed(lines: List<String>, typing: Double): String {
        val runsPerLine = lines.map { characters(it) }
        val total = runsPerLine.sumOf { it.size }
        if (total == 0) return ""

        // Slots are centiseconds, the unit of \k. There are never fewer slots than glyphs, so
        // every glyph gets at least one tick.
        val slots = (typing * 100).roundToInt().coerceAtLeast(total)
        val share = slots / total

        var received = 0
        return runsPerLine.mapIndexed { index, runs ->
            val line = StringBuilder()
            if (index > 0) line.append("\\N")
            for (run in runs) {
                // The count runs across all lines, so the final glyph of the final line is the one
                // that takes the remainder.
                val n = ++received
                // Integer division leaves a remainder that only the last glyph of the whole body
                // absorbs, so the ticks add up to exactly slots. For example, 1.2 s over 7 glyphs
                // is 120 slots: six glyphs of 17 and a last one of 18.
                val ticks = if (n == total) slots - share * (total - 1) else share
                // \k holds each glyph in the style's secondary colour until its ticks have run.
                // The style sets that colour fully transparent, so the headline appears glyph by
                // glyph while every glyph keeps its place in the layout from the start.
                line.append("{\\k$ticks}")
                line.append(AssSubtitles.escape(run))
            }
            line
        }.joinToString("")
    }

    // --------------------------------------------------------------------------------------
    // NUMBER — the figure rolls up, then the caption holds beneath it.
    // --------------------------------------------------------------------------------------

    /**
     * Roll the figure up from zero with its unit as an inline `{\fs}` run beside it, and fade in the
     * caption underneath after [numberCaptionDelay].
     */
    internal fun number(spec: OpeningSpec, width: Int, height: Int, start: Double, duration: Double): Lines {
        val styles = ArrayList<String>()
        val events = ArrayList<String>()

        val unit = spec.unit?.trim().orEmpty()
        val end = start + duration
        spec.number?.let { target ->
            val labels = rollLabels(target, rollSteps)
            val frame = place(
                name = "OpeningNumber", text = labels.last().label + unit, width = width, height = height,
                sizeRatio = numberSizeRatio, centerFromTop = numberCenterFromTop, heightRatio = numberHeight,
            )
            val box = frame.box

            // An em of 100 px gives 62 / 0.7577 ≈ 81.8, floored to a font size of 81.
            val unitFontSize = floor(box.em * unitSizeScale / emPerFontSize).toInt().coerceAtLeast(1)

            // The width left for the figure once the unit has taken its share.
            val room = (availableWidth(width) - DisplayWidth.units(unit) * box.em * unitSizeScale)
                .coerceAtLeast(box.em)

            // A transparent line set to the widest stop carries the scrim for the whole hold.
            styles.add(frame.style)
            // rollLabels never returns an empty list: the single-stop path returns one frame, and
            // the rolling path always keeps stop 0. So the !! cannot throw.
            val widestLabel = labels.maxByOrNull { DisplayWidth.units(it.label) }!!.label
            // Primary alpha FF hides the digits but leaves the BorderStyle 4 box, so this line
            // draws only the scrim. Setting it to the widest label keeps the box from changing
            // size as the figure rolls.
            events += dialogue(
                "OpeningNumber", start, end,
                frame.at + "\\1a&HFF&\\fad(${fadeIn(duration)},${fadeOut(duration)})",
                numberRender(room, box, unit, unitFontSize, widestLabel),
            )

            // One line per stop, with no scrim of its own; stops inside the fade-in window ramp their
            // alpha, and only the last stop fades out.
            val fadeInSeconds = fadeIn(duration) / 1000.0
            for ((index, label) in labels.withIndex()) {
                val left = label.at * rollDuration
                // A stop starting at or after the hold's end is never shown, and later stops start
                // later still.
                if (left >= duration) break
                val right = if (index == labels.lastIndex) duration
                    else min(labels[index + 1].at * rollDuration, duration)
                if (right <= left) continue
                // Earlier stops end where the next one begins, so only the last reaches the hold's
                // end and needs the fade-out.
                val out = if (index == labels.lastIndex) "\\fad(0,${fadeOut(duration)})" else ""
                events += dialogue(
                    "OpeningNumber", start + left, start + right,
                    frame.at + "\\4a&HFF&" + fadingIn(left, right, fadeInSeconds) + out,
                    numberRender(room, box, unit, unitFontSize, label.label),
                )
            }
        }

        val caption = OpeningSummary.firstNonEmpty(spec.caption, spec.headline)
        // The caption needs a positive span after its 0.35 s delay.
        if (caption.isNotEmpty() && numberCaptionDelay < duration) {
            val frame = place(
                name = "OpeningNumberCaption", text = caption, width = width, height = height,
                sizeRatio = numberCaptionSizeRatio, centerFromTop = numberCaptionCenterFromTop,
                heightRatio = numberCaptionHeight,
            )
            styles.add(frame.style)
            events += dialogue(
                "OpeningNumberCaption", start + numberCaptionDelay, end,
                frame.at + "\\fad(${(numberCaptionAppear * 1000).roundToInt()},${fadeOut(duration)})",
                body(frame.box.lines),
            )
        }
        return if (events.isEmpty()) Lines.none else Lines(styles, events)
    }

    /** The wrapped figure with its unit run behind a `{\fs}` override. */
    private fun numberRender(room: Double, box: Box, unit: String, unitFontSize: Int, label: String): String {
        val body = body(wrap(label, room, box.em))
        return if (unit.isEmpty()) body else "$body{\\fs$unitFontSize}${AssSubtitles.escape(unit)}"
    }

    /** A roll frame: what reads and when it lands (as a fraction of the roll). */
    data class RollFrame(val label: String, val at: Double)

    /**
     * The counter's stops. The progress is eased, each value rounded to a whole number before it is
     * formatted, and the final stop is the figure formatted exactly.
     */
    internal fun rollLabels(target: Double, steps: Int): List<RollFrame> {
        val final = OpeningSummary.formatted(target)
        // Only a countable figure rolls; anything else shows as one stop.
        if (!OpeningSummary.countable(target) || steps <= 1) return listOf(RollFrame(final, 0.0))

        /**
         * Each stop lands at index/steps of the roll, not index/(steps - 1). With 16 steps the
         * final figure lands at 15/16 × 1.2 s = 1.125 s, and a dropped duplicate leaves the stop
         * before it on screen longer.
         */
        val stops = ArrayList<RollFrame>()
        for (index in 0 until steps) {
            val progress = index.toDouble() / (steps - 1)
            val label = if (index == steps - 1) {
                final
            } else {
                // The curve 1 - (1 - p)^1.6 rises fast and settles slowly. rint rounds to a whole
                // number, halves to even, so no intermediate label shows a fraction.
                OpeningSummary.formatted(Math.rint(target * (1 - (1 - progress).pow(rollEase))))
            }
            // A stop whose label matches the one before it changes nothing visible, so it is dropped.
            if (stops.isEmpty() || stops.last().label != label) stops += RollFrame(label, index.toDouble() / steps)
        }
        return stops
    }

    // --------------------------------------------------------------------------------------
    // QUESTION — the question, then the answer resolves.
    // --------------------------------------------------------------------------------------

    /**
     * Type the question, then after a pause let the answer land on a springing overshoot.
     */
    internal fun question(spec: OpeningSpec, width: Int, height: Int, start: Double, duration: Double): Lines {
        val styles = ArrayList<String>()
        val events = ArrayList<String>()
        val end = start + duration
        val typing = min(questionTyping, duration * questionTypingShare)

        val ask = spec.question?.trim().orEmpty()
        if (ask.isNotEmpty()) {
            val frame = place(
                name = "OpeningQuestion", text = ask, width = width, height = height,
                sizeRatio = questionSizeRatio, centerFromTop = questionCenterFromTop, heightRatio = questionHeight,
            )
            styles.add(frame.style)
            events += dialogue(
                "OpeningQuestion", start, end,
                frame.at + "\\fad(${fadeIn(duration)},${fadeOut(duration)})",
                typed(frame.box.lines, typing),
            )
        }

        val reply = spec.answer?.trim().orEmpty()
        // With no question, the answer enters at once. Otherwise it waits for the typing plus a
        // pause: 0.8 + 0.4 = 1.2 s on the default hold.
        val appear = if (ask.isEmpty()) 0.0 else typing + min(questionPause, duration * questionPauseShare)
        if (reply.isNotEmpty() && appear < duration) {
            val frame = place(
                name = "OpeningAnswer", text = reply, width = width, height = height,
                sizeRatio = answerSizeRatio, centerFromTop = answerCenterFromTop, heightRatio = answerHeight,
            )

            // The entry is cut short if the hold ends first; it is 400 ms by default.
            val entry = (min(answerEntry, duration - appear) * 1000).roundToInt().coerceAtLeast(1)
            // The overshoot key is 70% of the entry (280 ms by default), kept within 1..entry so
            // the second \t never runs backwards. The answer grows from 20% to 106% by then,
            // settles to 100% at the entry's end, and fades in over the first 60% (240 ms).
            val overshoot = (entry * answerOvershootShare).roundToInt().coerceIn(1, entry)
            styles.add(frame.style)
            events += dialogue(
                "OpeningAnswer", start + appear, end,
                "${frame.at}\\fad(${(entry * answerAppearShare).roundToInt()},${fadeOut(duration)})" +
                    "\\fscx$answerEntryScale\\fscy$answerEntryScale" +
                    "\\t(0,$overshoot,\\fscx$answerOvershootScale\\fscy$answerOvershootScale)" +
                    "\\t($overshoot,$entry,\\fscx100\\fscy100)",
                body(frame.box.lines),
            )
        }
        return if (events.isEmpty()) Lines.none else Lines(styles, events)
    }

    // --------------------------------------------------------------------------------------
    // LIST — the rows slide in, one after another.
    // --------------------------------------------------------------------------------------

    /**
     * Slide the non-blank rows in from the left one after another, stacked around [listCenterFromTop]
     * inside [listBand].
     */
    internal fun list(spec: OpeningSpec, width: Int, height: Int, start: Double, duration: Double): Lines {
        val rows = spec.items.map { it.trim() }.filter { it.isNotEmpty() }
        if (rows.isEmpty()) return Lines.none

        // The rows together never exceed the band: 8 rows give a spacing of min(0.09, 0.065) =
        // 0.065 of the height.
        val spacing = min(listSpacing, listBand / rows.size)
        val slide = (width * listSlide).roundToInt()
        val entryMs = (listEntry * 1000).roundToInt().coerceAtLeast(1)
        val end = start + duration
        val styles = ArrayList<String>()
        val events = ArrayList<String>()
        for ((index, row) in rows.withIndex()) {
            val at = index * listStagger
            // Rows that would start after the hold are dropped. The offsets still count them, so
            // the shown rows keep their places in the full list.
            if (at >= duration) break
            // Rows are centred as a group around the list centre.
            val offset = index - (rows.size - 1) / 2.0
            // Each row is sized on its own, so each needs its own style.
            val name = "OpeningList$index"
            val placed = place(
                name, row, width, height, listSizeRatio,
                listCenterFromTop + offset * spacing, spacing * listRowHeightShare,
            )
            styles.add(placed.style)
            events += dialogue(
                name, start + at, end,
                "\\an5\\move(${placed.x - slide},${placed.y},${placed.x},${placed.y},0,$entryMs)" +
                    "\\fad($entryMs,${fadeOut(duration)})",
                body(placed.box.lines),
            )
        }
        return if (events.isEmpty()) Lines.none else Lines(styles, events)
    }

    // --------------------------------------------------------------------------------------
    // Fades.
    // --------------------------------------------------------------------------------------

    internal fun fadeIn(duration: Double): Int = fadeMs(maximumFadeIn, duration)

    /**
     * On the default 2.5 s hold, the fade-in is min(0.25, 0.833) = 250 ms and the fade-out is 300
     * ms.
     */
    internal fun fadeOut(duration: Double): Int = fadeMs(maximumFadeOut, duration)

    /** A fade in milliseconds: a share of the hold, capped at [cap] seconds. */
    private fun fadeMs(cap: Double, duration: Double): Int =
        (min(cap, max(minimumFadeBase, duration) * fadeShare) * 1000).roundToInt().coerceAtLeast(0)

    /**
     * The alpha ramp for a line shown from [from] to [to] seconds that falls inside the opening's
     * fade-in, or an empty string once the fade-in is over.
     */
    internal fun fadingIn(from: Double, to: Double, fadeInSeconds: Double): String {
        // A line that is already opaque at its start needs no ramp.
        val a0 = fadeAlpha(from, fadeInSeconds)
        if (a0 == 0) return ""
        val end = min(to, fadeInSeconds)
        val ms = ((end - from) * 1000).roundToInt().coerceAtLeast(1)
        // Locale.ROOT keeps the digits free of locale formatting; alpha is written as two hex
        // digits.
        return String.format(
            Locale.ROOT, "\\1a&H%02X&\\t(0,%d,\\1a&H%02X&)",
            a0, ms, fadeAlpha(end, fadeInSeconds),
        )
    }

    /** The fade-in alpha (0 opaque, 255 clear) at [t] seconds into the opening. */
    private fun fadeAlpha(t: Double, fadeInSeconds: Double): Int =
        if (fadeInSeconds <= 0.0 || t >= fadeInSeconds) 0
        else ((1 - max(0.0, t) / fadeInSeconds) * 255).roundToInt().coerceIn(0, 255)

    // --------------------------------------------------------------------------------------
    // Layout.
    // --------------------------------------------------------------------------------------

    /**
     * Lay [text] out in a block centred at [centerFromTop] of the height: the largest em, up to
     * [sizeRatio] of the short edge, whose wrapped lines fit [heightRatio] of the height.
     */
    internal fun layout(
        text: String,
        width: Int,
        height: Int,
        sizeRatio: Double,
        centerFromTop: Double = OpeningAss.centerFromTop,
        heightRatio: Double = maximumTextHeight,
    ): Box {
        // On a 1080x1920 frame, the headline's ceiling is 1080 × 0.17 = 183.6 px, which gives a
        // style font size of floor(183.6 / 0.7577) = 242.
        val ceiling = min(width, height) * sizeRatio
        val available = availableWidth(width)
        val em = fittedEm(text, available, height * heightRatio, ceiling)
        val lines = wrap(text, available, em)
        val fontSize = floor(em / emPerFontSize).toInt().coerceAtLeast(1)
        return Box(
            em, fontSize, lines, height * centerFromTop, (width * sideInset).roundToInt(),
            min(available, lines.maxOfOrNull { DisplayWidth.units(it) * em } ?: 0.0),
        )
    }

    /** A laid-out text block: its em, style font size, lines, vertical centre, side margin and the
     *  width of its widest line. */
    data class Box(
        val em: Double, val fontSize: Int, val lines: List<String>, val centerY: Double,
        val marginH: Int, val ruleWidth: Double,
    ) {
        val lineCount: Int get() = lines.size

        /** The block's height from the measured line height. */
        val textHeight: Double get() = em * lineHeight * lineCount

        /**
         * This padding is both the scrim's outline width in the style and part of the rule's drop
         * below the text.
         */
        val padding: Double get() = em * OpeningAss.padding

        /** Where the text block ends. */
        val bottom: Double get() = centerY + textHeight / 2
    }

    /** The widest a line may run. */
    private fun availableWidth(width: Int): Double = width * (1 - sideInset * 2)

    /** The ASS text body for a set of lines, escaped and joined with `\N`. */
    private fun body(lines: List<String>): String = lines.joinToString("\\N") { AssSubtitles.escape(it) }

    /**
     * The largest em, stepping down from [ceiling], whose own wrap fits [maxHeight]; never below
     * [minimumSizeScale] of the ceiling.
     */
    internal fun fittedEm(text: String, available: Double, maxHeight: Double, ceiling: Double): Double {
        val minimum = ceiling * minimumSizeScale
        var step = 0
        while (true) {
            val em = ceiling * (1 - sizeStepScale * step)
            // The minimum is returned even when its wrap still overflows maxHeight, so a long text
            // can run past its band.
            if (em <= minimum) return minimum
            // Each try rewraps at the new em, since a smaller em can also mean fewer lines.
            if (wrap(text, available, em).size * em * lineHeight <= maxHeight) return em
            step++
        }
    }

    /**
     * Break [text] into lines no wider than [available] at the em [em], measured in display units so a
     * wide glyph claims its real width. Breaks at the last space where there is one; a run with no
     * space is broken where it overflows. Leading spaces on a line are dropped.
     */
    internal fun wrap(text: String, available: Double, em: Double): List<String> {
        val runs = characters(text)
        if (runs.isEmpty()) return emptyList()
        // With no width or em to measure against, the text comes back whole as one line.
        if (available <= 0.0 || em <= 0.0) return listOf(text)

        val maxUnits = available / em
        val lines = ArrayList<String>()
        val line = StringBuilder()
        var lineUnits = 0.0
        var lastBreak = -1 // index in `line` of the last space, for word-wise wrapping
        var lineUnitsAtBreak = 0.0
        for (run in runs) {
            val w = DisplayWidth.units(run)
            // An empty line accepts any run, so a run wider than the whole line still gets a line
            // of its own.
            if (line.isNotEmpty() && lineUnits + w > maxUnits) {
                // A leading space is never appended, so a positive index means a space inside the
                // line.
                if (lastBreak > 0) { // wrap after the last space
                    val rest = line.substring(lastBreak + 1)
                    lines.add(line.substring(0, lastBreak))
                    line.setLength(0)
                    line.append(rest)
                    // The carried-over word keeps its width; the text before the break and the space go.
                    lineUnits -= lineUnitsAtBreak + DisplayWidth.units(" ")
                } else { // no space to break at: end the line here
                    lines.add(line.toString())
                    line.setLength(0)
                    lineUnits = 0.0
                }
                // The carried word holds no space, since the break was the last one.
                lastBreak = -1
            }
            if (run.isBlank() && line.isEmpty()) continue // drop a leading space
            if (run.isBlank()) {
                lastBreak = line.length
                lineUnitsAtBreak = lineUnits
            }
            line.append(run)
            lineUnits += w
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }

    /** One Style line: white text on the translucent scrim box, centred, with the block's margins. */
    private fun style(name: String, box: Box): String =
        "Style: $name,Microsoft YaHei,${box.fontSize}," +
            "&H00FFFFFF,&HFFFFFFFF,&HFF000000,$scrimColour," +
            "-1,0,0,0,100,100,0,0,4," +
            "${AssSubtitles.num(box.padding)},0,5,${box.marginH},${box.marginH},0,1"

    /** The accent rule's style: a drawn shape in cyan, anchored top-left. */
    private fun ruleStyle(box: Box): String =
        "Style: OpeningRule,Microsoft YaHei,${box.fontSize}," +
            "$ruleColour,$ruleColour,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,0.00,0,7,0,0,0,1"

    /** Split [text] into the character runs [DisplayWidth.charCount] groups, one timing slot each. */
    internal fun characters(text: String): List<String> {
        val runs = ArrayList<String>()
        var index = 0
        while (index < text.length) {
            // charCount must return at least 1, or this loop never advances.
            val width = DisplayWidth.charCount(text, index)
            runs.add(text.substring(index, index + width))
            index += width
        }
        return runs
    }

    /** What one opening becomes: its styles and its dialogue lines. */
    data class Lines(val styles: List<String>, val events: List<String>) {
        companion object {
            val none: Lines = Lines(emptyList(), emptyList())
        }
    }
}
