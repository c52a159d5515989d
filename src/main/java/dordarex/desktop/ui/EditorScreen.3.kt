package dordarex.desktop.ui

import dordarex.protocol.CompositionLayout
import dordarex.protocol.EditPlan
import dordarex.protocol.OpeningSummary
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp

/** The spoken script view. */
@Composable
fun ScriptView(
    plan: EditPlan,
    transcripts: Map<String, Transcript>,
    /** Preview playhead in composition seconds — the segment under it gets a highlight. `-1` = off. */
    currentTime: Double = -1.0,
    /** Click a segment → seek to its (composition) start. Null = read-only. */
    onSeek: ((Double) -> Unit)? = null,
    /** Shared scroller so the script can follow the playhead. Null = no auto-scroll. */
    scrollState: ScrollState? = null,
    /** When false, the highlight stays but we don't yank the scroll while the user reads. */
    followPlayback: Boolean = true,
) {
    val lines = remember(plan, transcripts) { scriptLines(plan, transcripts) }
    // If placement throws, layout is null, so nothing is highlighted and no row is clickable for
    // seeking.
    val layout = remember(plan, transcripts) { runCatching { CompositionLayout.place(plan, transcripts) }.getOrNull() }
    // Which segment the playhead is in (composition time) → highlight + auto-scroll target.
    val currentIndex = layout?.segments?.indexOfFirst { currentTime >= it.start && currentTime < it.end } ?: -1
    // The 切多了 spans the user expanded to read their text (click the collapse marker again to collapse).
    var expanded by remember { mutableStateOf(setOf<Int>()) }
    // Each segment row's y-offset from the top of this script's content (tracked via onGloballyPositioned),
    // so autoscroll works even when the tags above mean rows don't start at scroll 0.
    val rowOffsets = remember(plan) { mutableStateMapOf<Int, Float>() }
    // Auto-scroll the script panel to keep the playing segment in view, keeping 40 px of context above the
    // row's top edge.
    LaunchedEffect(currentIndex) {
        if (followPlayback && currentIndex >= 0 && scrollState != null) {
            // If the row has not been positioned yet, this playhead change does not scroll.
            // Because the effect is keyed only on currentIndex, toggling followPlayback alone does
            // not scroll either.
            val targetY = rowOffsets[currentIndex] ?: return@LaunchedEffect
            // Example: a row at y = 300 scrolls to 260; a row at y = 25 clamps to 0.
            scrollState.animateScrollTo((targetY - 40f).toInt().coerceAtLeast(0))
        }
    }

    plan.opening?.let { Tag("片头「${it.template}」${OpeningSummary.of(it)}", Paper.card) }
    // toInt truncates, so a 2.9 s title card reads 2 秒.
    plan.effectiveTitleCard?.let { Tag("标题卡「${it.text}」${it.durationSeconds.toInt()} 秒", Paper.card) }
    // The default motion gets no tag; any other value is shown.
    if (plan.captionMotion != "逐词跟读") Tag("字幕动效：${plan.captionMotion}", Paper.card)

    Spacer(Modifier.height(8.dp))
    lines.forEachIndexed { i, line ->
        line.omittedBefore?.let { gap ->
            val open = i in expanded
            Text(
                if (open) "省略了 ${gap.roundHalfAwayFromZero().toInt()} 秒（点击收起）" else "… 省略了 ${gap.roundHalfAwayFromZero().toInt()} 秒 …",
                Modifier.clickable { expanded = if (open) expanded - i else expanded + i }.padding(vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            if (open) {
                // Expanding a gap assumes it is never on the first line, that this clip's source
                // is in transcripts, and that the previous clip ends before this one starts;
                // otherwise getValue or subList throws.
                val t = transcripts.getValue(line.clip.sourceID)
                val prev = lines[i - 1].clip
                // The hidden words are the ones strictly between the previous clip's last word and
                // this clip's first. For example, end 9 and start 14 give words 10 to 13.
                val gapText = TranscriptFormatter.sentenceText(
                    t.words.subList(prev.endWordIndex + 1, line.clip.startWordIndex), t.locale,
                )
                Text(gapText, color = Paper.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (line.movedForward) Text("⤴ 从后面提到了这里", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
        if (line.startsSegment) {
            line.segmentLabel?.let {
                Text(it, Modifier.padding(top = 4.dp), color = Paper.muted, style = MaterialTheme.typography.labelMedium)
            }
        }
        // This uses the same index as lines, so layout segments are taken to match script lines
        // one for one.
        val segStart = layout?.segments?.getOrNull(i)?.start
        Column(
            Modifier
                .fillMaxWidth()
                // Track this row's y-offset so `LaunchedEffect(currentIndex)` can scroll its top edge into view.
                .onGloballyPositioned { coords -> rowOffsets[i] = coords.positionInParent().y }
                .then(if (i == currentIndex) Modifier.background(Paper.highlight, RoundedCornerShape(4.dp)) else Modifier)
                .then(if (onSeek != null && segStart != null) Modifier.clickable { onSeek(segStart) } else Modifier)
                .padding(horizontal = 4.dp, vertical = 6.dp),
        ) {
            // The segment header sits top-aligned beside the red rule, which stretches to the row's height.
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(Paper.redPen)) // the spine that binds the segment
                Text(
                    (line.clip.purpose.ifBlank { line.segmentLabel ?: "第 ${i + 1} 段" }) + " · ${line.seconds} 秒",
                    Modifier.padding(start = 8.dp),
                    color = Paper.redPen,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(line.text, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyLarge)
        }
    }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(color = Paper.rule)
    // The inset is a fraction of the frame height, so 0.125 is shown as 13%.
    val posNote = plan.captionBottomInset?.let { "（离底边 ${(it * 100).roundHalfAwayFromZero().toInt()}%）" }.orEmpty()
    val ratioNote = when (plan.aspect) { "9:16" -> " · 画幅：竖屏 9:16"; "16:9" -> " · 画幅：横屏 16:9"; else -> "" }
    Text(
        "字幕：${plan.captionStyleID}$posNote · 音乐：${plan.music?.styleDescription ?: "无"}$ratioNote${if (plan.denoise) " · 降噪：开" else ""}",
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}
