/*
 * Checks how plans are resolved and validated. SentenceClipResolver turns sentence-numbered clips
 * with exclusions, caption fixes and emphasis into word-index Clips; strictly it fails once with
 * every issue, and leniently it degrades each clip with warnings. ClipResolver turns clips into
 * padded time ranges and merged render units. PlanValidator lists every problem in a word-index
 * plan.
 */
package dordarex.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Builds a zh transcript: words of 0.4 s, each sentence closed by a zero-length "。" and a 0.5 s pause. */
private fun sentencesTranscript(id: String, vararg sentences: String): Transcript {
    // Time starts at 0.5 s and each word adds 0.4 s. Each pause takes the index of the "。" just
    // added and adds 0.5 s, so the transcript's length is the final time.
    val words = mutableListOf<WordToken>(); val pauses = mutableListOf<Pause>(); var t = 0.5
    for (s in sentences) {
        for (w in s.split(' ')) { words += WordToken(words.size, w, t, t + 0.4); t += 0.4 }
        words += WordToken(words.size, "。", t, t)
        pauses += Pause(words.size - 1, t, t + 0.5); t += 0.5
    }
    return Transcript(id, "zh-CN", t, words, pauses, emptyList())
}

class PlanResolutionTest {
    // Sentences: 0 = words 0..5, 1 = words 6..11, 2 = words 12..17 (each ends in "。").
    private val s1 = sentencesTranscript("S1", "大家 好 我 是 小王", "今天 呃 讲讲 剪辑 技巧", "首先 要 选 好 素材")

    @Test
    fun `strict sentence resolution cuts exclusions, attaches fixes and emphasis, and gathers every issue`() {
        // Dropping 呃 (word 7) splits sentence 1 into 6..6 and 8..11. The trimmed fix lands on word
        // 9, 技巧 and 讲讲 become emphasis on 10 and 8, and 没有 and 今天 add none. A Clip's last number
        // is the index of the SentenceClip it came from, and the third SentenceClip yields no
        // Clip.
        val clips = SentenceClipResolver.resolve(
            listOf(
                SentenceClip("S1", 1, 1, exclude = listOf("呃"), captionFixes = listOf(CaptionFix(" 剪辑 ", "剪接")),
                    emphasis = listOf("技巧", "没有", "讲讲", "今天")),
                // Fuzzy head/tail match (9 chars, middle differs) removes words 6..10.
                SentenceClip("S1", 1, 2, exclude = listOf("今天呃讲了剪辑技巧")),
                // Everything but the "。" is cut: a punctuation-only piece is not kept.
                SentenceClip("S1", 2, 2, exclude = listOf("首先要选好素材")),
                // An exclusion inside an earlier one does not bring words back.
                SentenceClip("S1", 0, 2, exclude = listOf("我是小王", "是"), purpose = "p"),
            ),
            mapOf("S1" to s1),
        )
        assertEquals(
            listOf(
                Clip("S1", 6, 6, "", emptyList(), emptyList(), 0),
                Clip("S1", 8, 11, "", listOf(WordFix(9, 9, "剪辑", "剪接")), listOf(WordRange(10, 10), WordRange(8, 8)), 0),
                Clip("S1", 11, 17, "", sentenceClipIndex = 1),
                Clip("S1", 0, 1, "p", sentenceClipIndex = 3),
                Clip("S1", 5, 17, "p", sentenceClipIndex = 3),
            ),
            clips,
        )

        // The first clip is valid and each later one fails once, so the issues are numbered 选段 2
        // to 6. They are: an unknown source, sentence 3 past the end, start after end, an
        // exclusion never spoken, and a fix whose text is never spoken.
        val error = assertFailsWith<PlanValidationError> {
            SentenceClipResolver.resolve(
                listOf(
                    SentenceClip("S1", 0, 0),
                    SentenceClip("S9", 0, 0),
                    SentenceClip("S1", 0, 3),
                    SentenceClip("S1", 2, 1),
                    SentenceClip("S1", 0, 0, exclude = listOf("没说过的话")),
                    SentenceClip("S1", 0, 0, captionFixes = listOf(CaptionFix("没说过", "x"))),
                ),
                mapOf("S1" to s1),
            )
        }
        assertEquals((2..6).map { "选段 $it" }, error.issues.map { it.substringBefore('：') })
    }

    @Test
    fun `lenient resolution, as the editor uses it, degrades per clip with warnings`() {
        val b2 = sentencesTranscript("B2", "另外 一段")
        // The lowercase "s1" still resolves to S1, and its end sentence 9 is clamped to 2 with a
        // warning. The reversed 2..0 becomes the whole transcript 0..17 without one. Warnings
        // number clips from 1 as 第 n 段.
        val (clips, warnings) = SentenceClipResolver.resolveLenient(
            listOf(
                SentenceClip("s1", 1, 9, exclude = listOf("呃", "技巧"),
                    emphasis = listOf("今天", "剪辑", "没有", "首先", "素材")),
                SentenceClip("ZZ", 0, 0),
                SentenceClip("S1", 2, 0),
            ),
            mapOf("S1" to s1, "B2" to b2),
        )
        assertEquals(
            listOf(
                Clip("S1", 6, 6, "", emphasis = listOf(WordRange(6, 6)), sentenceClipIndex = 0),
                Clip("S1", 8, 17, "", emphasis = listOf(WordRange(9, 9), WordRange(12, 12)), sentenceClipIndex = 0),
                Clip("S1", 0, 17, "", sentenceClipIndex = 2),
            ),
            clips,
        )
        assertEquals(
            listOf(
                "第 1 段：句序号越界，已收到 1–2",
                "第 1 段：exclude「技巧」不像口误（疑似转写错字），已保留",
                "第 1 段：关键词「没有」在原话里找不到，已忽略",
                "第 1 段：关键词最多 3 个，「素材」已忽略",
                "第 2 段：源 ZZ 不存在，已跳过",
            ),
            warnings,
        )
    }

    // w0 0.0–1.2, pause 1.2–3.0, w1 3.0–3.4, w2 3.4–3.8, pause 3.8–4.0, w3 4.0–4.4; 5 s long.
    private val timed = Transcript(
        "T", "zh-CN", 5.0,
        listOf(WordToken(0, "大家好啊", 0.0, 1.2), WordToken(1, "今天", 3.0, 3.4), WordToken(2, "聊聊", 3.4, 3.8), WordToken(3, "剪辑", 4.0, 4.4)),
        listOf(Pause(0, 1.2, 3.0), Pause(2, 3.8, 4.0)),
        emptyList(),
    )

    private fun assertRange(start: Double, end: Double, r: ResolvedRange) {
        assertEquals(start, r.start, 1e-9); assertEquals(end, r.end, 1e-9)
    }

    @Test
    fun `clip time ranges snap into pauses, pad film edges, and respect neighbours`() {
        fun clip(a: Int, b: Int) = Clip("T", a, b, "")
        // With no position given, the head starts 0.05 s before word 1 (3.0) and the tail reaches
        // 0.1 s into the pause after word 2 (3.8). WHOLE reaches further into both pauses, to 2.4
        // and 3.96.
        assertRange(2.95, 3.9, ClipResolver.timeRange(clip(1, 2), timed))
        assertRange(2.4, 3.96, ClipResolver.timeRange(clip(1, 2), timed, position = ClipResolver.Position.WHOLE))
        // The tail would reach 3.9, but the next word starts at 3.4: only 0.05 s of overlap is allowed.
        assertRange(2.95, 3.45, ClipResolver.timeRange(clip(1, 1), timed))
        // At the film's start the range opens at 0.0 and runs 0.15 s past word 0. At the film's
        // end it runs 0.3 s past word 3, to 4.7, inside the 5 s length.
        assertRange(0.0, 1.35, ClipResolver.timeRange(clip(0, 0), timed, position = ClipResolver.Position.FILM_START))
        assertRange(3.95, 4.7, ClipResolver.timeRange(clip(3, 3), timed, position = ClipResolver.Position.FILM_END))
        // Position.of(index, count): a lone clip is WHOLE; otherwise the first is FILM_START, the
        // last FILM_END and the rest INTERIOR.
        assertEquals(ClipResolver.Position.WHOLE, ClipResolver.Position.of(0, 1))
        assertEquals(listOf(ClipResolver.Position.FILM_START, ClipResolver.Position.INTERIOR, ClipResolver.Position.FILM_END),
            (0..2).map { ClipResolver.Position.of(it, 3) })

        // Contiguous clips merge, then split after the 1.8 s pause; fixes/emphasis follow their words.
        val fix = WordFix(0, 0, "大家好啊", "大家好")
        // After the split, words 1..3 span 3.0–4.4, which is 1.4 s, long enough to stay a unit of
        // their own.
        assertEquals(
            listOf(Clip("T", 0, 0, "", listOf(fix)), Clip("T", 1, 3, "", emphasis = listOf(WordRange(2, 2)))),
            ClipResolver.renderUnits(listOf(Clip("T", 0, 0, "", listOf(fix)), Clip("T", 1, 3, "", emphasis = listOf(WordRange(2, 2)))), mapOf("T" to timed)),
        )
        // The 0.8 s piece after the long pause is shorter than 1 s and joins its neighbour.
        assertEquals(listOf(clip(0, 2)), ClipResolver.renderUnits(listOf(clip(0, 2)), mapOf("T" to timed)))
    }

    @Test
    fun `plan validator lists every problem in one error and accepts a valid plan`() {
        val transcripts = mapOf("S1" to s1)
        val styles = setOf("clean", "bar")
        // A valid plan returns without throwing: 0..17 covers every word of s1, and bar is a known
        // style.
        PlanValidator.validate(EditPlan(listOf(Clip("S1", 0, 17, "")), "bar"), transcripts, styles)

        val error = assertFailsWith<PlanValidationError> {
            PlanValidator.validate(
                EditPlan(
                    listOf(Clip("S1", 0, 3, ""), Clip("S9", 0, 1, ""), Clip("S1", 0, 18, ""), Clip("S1", 5, 2, ""), Clip("S1", -1, 2, "")),
                    "fancy",
                ),
                transcripts, styles,
            )
        }
        // Clip 1 (0..3) is valid, so numbering starts at 2. The style issue comes last and lists
        // the known styles sorted.
        assertEquals(
            listOf(
                "选段 2：源 S9 不存在",
                "选段 3：结束词序号 18 超出范围，源 S1 只有 0 到 17",
                "选段 4：起始词序号 5 大于结束词序号 2",
                "选段 5：起始词序号 -1 超出范围，源 S1 只有 0 到 17",
                "字幕样式 fancy 不存在，可用：bar, clean",
            ),
            error.issues,
        )
        assertEquals(
            listOf("计划至少要有一个选段"),
            assertFailsWith<PlanValidationError> { PlanValidator.validate(EditPlan(emptyList()), transcripts, styles) }.issues,
        )
    }
}
