/*
 * Checks caption cues built from a placed edit plan: CompositionLayout.place turns the plan into
 * timed segments, and CaptionPlanner.cues then splits each segment's words into cues in segment
 * time. The first test traces one clip through chunking, the minimum cue length, overlap and the
 * segment bounds. That clip has a title card before it, a word fix and an emphasis. The second
 * test feeds many quick chunks, so each stretched cue pushes the next one later in turn.
 */
package dordarex.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CaptionPlannerTest {
    /**
     * Word i of the fixture is texts[i], timed by times[i]; the punctuation at 4 and 11 has zero
     * length, and pauses follow words 11 (4.0–4.5) and 12 (4.6–5.0).
     */
    private val texts = listOf("今天", "我们", "来", "聊聊", "，", "怎么", "把", "视频", "剪得", "更", "好看", "。", "好的", "谢谢")
    private val times = listOf(1.0 to 1.3, 1.3 to 1.6, 1.6 to 1.9, 1.9 to 2.2, 2.2 to 2.2, 2.2 to 2.5, 2.5 to 2.8,
        2.8 to 3.1, 3.1 to 3.4, 3.4 to 3.7, 3.7 to 4.0, 4.0 to 4.0, 4.5 to 4.6, 5.0 to 5.3)
    private fun transcript(burned: Boolean = false) = Transcript(
        "C", "zh-CN", 6.0,
        texts.indices.map { WordToken(it, texts[it], times[it].first, times[it].second) },
        listOf(Pause(11, 4.0, 4.5), Pause(12, 4.6, 5.0)), emptyList(), burnedInCaptions = burned,
    )

    @Test
    fun `captions are chunked to fit, timed to the placed segment, never overlap, and carry fixes and emphasis`() {
        val plan = EditPlan(
            listOf(Clip("C", 0, 13, "", listOf(WordFix(7, 7, "视频", "短片")), listOf(WordRange(10, 10)))),
            titleCard = TitleCard("标题", 2.0),
        )
        val transcripts = mapOf("C" to transcript())
        // As the renderer joins them: layout first, then the cues for its segments.
        val layout = CompositionLayout.place(plan, transcripts)
        val segment = layout.segments.single()
        assertEquals(2.0, segment.start); assertEquals(6.9, segment.end, 1e-9) // source 0.7–5.6 after the 2 s title
        val cues = CaptionPlanner.cues(layout.segments, transcripts)

        // The 17-character sentence splits at the comma; the fix replaces the caption text only.
        assertEquals(listOf("今天我们来聊聊，", "怎么把短片剪得更好看。", "好的", "谢谢"), cues.map { it.text })
        // Source times shift by 1.3 s, the segment start 2.0 minus the source start 0.7. So word 0
        // at 1.0 opens the first cue at 2.3, and the comma ending at 2.2 closes it at 3.5.
        val expected = listOf(2.3 to 3.5, 3.5 to 5.3,
            5.8 to 6.4, // "好的" lasts 0.1 s, stretched to the 0.6 s minimum
            6.4 to 6.9) // "谢谢" starts at 6.3, pushed past the previous cue, and ends at the segment end
        cues.zip(expected).forEach { (cue, e) ->
            assertEquals(e.first, cue.start, 1e-9, cue.text); assertEquals(e.second, cue.end, 1e-9, cue.text)
        }
        assertTrue(cues.all { it.start >= segment.start && it.end <= segment.end + 1e-9 })
        assertTrue(cues.all { contentCharacterCount(it.text) <= CaptionPlanner.maximumCharacters })

        val words = cues[1].words
        assertEquals("怎么把短片剪得更好看。", words.joinToString("") { it.text })
        assertEquals(listOf("短片"), words.filter { it.isFixed }.map { it.text })
        assertEquals(listOf("好看"), words.filter { it.isEmphasized }.map { it.text })
        val fixed = words.first { it.isFixed }
        // The fixed word keeps the timing of word 7, 2.8–3.1 in the source, moved by the same 1.3
        // s shift.
        assertEquals(4.1, fixed.start, 1e-9); assertEquals(4.4, fixed.end, 1e-9)

        // Footage whose captions are burned in gets none of its own.
        assertEquals(emptyList(), CaptionPlanner.cues(layout.segments, mapOf("C" to transcript(burned = true))))
    }

    @Test
    fun `quick short chunks queue behind each other, even behind a cue pushed past their start`() {
        // A fast sentence, 20 ms a word, in three chunks of 0.24 s (a last word after a pause keeps
        // the segment open): each cue is stretched to the minimum, so the second is pushed past the
        // third's start.
        val text = "一二三四五六七八九十百，一二三四五六七八九十百，一二三四五六七八九十百。好。".map { it.toString() }
        // Words 0–35 start 20 ms apart from 1.0 s, so each 12-token chunk spans 0.24 s, and the
        // chunks start at 1.0, 1.24 and 1.48. Words 36 and 37 come after the pause at 2.5 s, and
        // the punctuation has zero length.
        val quick = text.mapIndexed { i, t ->
            val start = if (i < 36) 1.0 + i * 0.02 else 2.5 + (i - 36) * 0.3
            WordToken(i, t, start, start + if (t in "，。") 0.0 else if (i < 36) 0.02 else 0.3)
        }
        val transcripts = mapOf("Q" to Transcript("Q", "zh-CN", 3.0, quick, listOf(Pause(35, 1.72, 2.5)), emptyList()))
        val cues = CaptionPlanner.cues(CompositionLayout.place(EditPlan(listOf(Clip("Q", 0, text.lastIndex, ""))), transcripts).segments, transcripts)
        assertEquals(3, cues.count { it.text.startsWith("一") }, cues.joinToString { "${it.text} ${it.start}-${it.end}" })
        // A pushed cue may start late, but the next cue must never begin before the previous one
        // ends.
        cues.zipWithNext().forEach { (a, b) -> assertTrue(b.start >= a.end - 1e-9, "${b.text} at ${b.start} overlaps ${a.text} until ${a.end}") }
    }
}
