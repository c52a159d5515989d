package dordarex.desktop.ui

import dordarex.protocol.Brief
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.EditPlan
import dordarex.protocol.OpeningSummary
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BriefCard(brief: Brief, note: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Paper.card, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("编导方案", style = MaterialTheme.typography.labelMedium)
        Text(brief.coreMessage, style = MaterialTheme.typography.titleMedium)
        Text(
            "给 ${brief.audience} 看 · 目标 ${brief.targetDurationSeconds} 秒 · 语气 ${brief.tone}",
            style = MaterialTheme.typography.labelMedium
        )
        Text("钩子：${brief.hook}", style = MaterialTheme.typography.bodyMedium)
        // Structure lines are numbered from 1.
        brief.structure.forEachIndexed { i, line ->
            Text("${i + 1}. $line", style = MaterialTheme.typography.bodyMedium)
        }
        if (brief.scriptDraft.isNotEmpty()) {
            Text("文稿草案", Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
            for (line in brief.scriptDraft) {
                Text(
                    "[${line.purpose}] 句 ${line.sentences.joinToString("、")}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // A null opening or title drops out of the list. The caption motion is appended only when
        // it isn't 逐词跟读.
        val extras = listOfNotNull(
            "字幕：${brief.captionStyle}" +
                if (brief.captionMotion != "逐词跟读") "（${brief.captionMotion}）" else "",
            brief.opening?.let { "片头「${it.template}」${OpeningSummary.of(it)}" },
            brief.effectiveTitle?.let { "标题卡「$it」" },
            "配乐：" + if (brief.musicMood.isBlank()) "不配乐" else brief.musicMood
        )
        Text(extras.joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        if (brief.visualNotes.isNotBlank()) {
            Text("画面：${brief.visualNotes}", style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(color = Paper.rule)
        Text(note, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 把成片拆成逐行成稿 */
fun scriptLines(plan: EditPlan, transcripts: Map<String, Transcript>): List<ScriptLine> {
    // Indices below refer to the merged render units, not plan.clips, so neighbours and Position
    // are taken from this list.
    val merged = ClipResolver.renderUnits(plan.clips, transcripts)
    // A unit whose source has no transcript is dropped, so the result can be shorter than merged.
    return merged.mapIndexedNotNull { i, clip ->
        val t = transcripts[clip.sourceID] ?: return@mapIndexedNotNull null
        // subList's end is exclusive, hence endWordIndex + 1. Duration depends on the unit's
        // position in merged and is rounded half away from zero, so 2.5 s shows as 3. A cut gap
        // exists only when the previous unit has the same source and words were skipped. For
        // example, if the previous unit ends at word 9 and this one starts at 14, the gap is
        // words[13].end − words[10].start, kept only above 0.05 s. movedEarlier is true when the
        // next unit from the same source starts before this one.
        ScriptLine(
            clip = clip,
            text = TranscriptFormatter.sentenceText(
                t.words.subList(clip.startWordIndex, clip.endWordIndex + 1), t.locale
            ),
            seconds = roundHalfAwayFromZero(
                ClipResolver.timeRange(clip, t, position = ClipResolver.Position.of(i, merged.size)).duration
            ).toInt(),
            cutGapSeconds = merged.getOrNull(i - 1)
                ?.takeIf { it.sourceID == clip.sourceID && clip.startWordIndex > it.endWordIndex + 1 }
                ?.let { t.words[clip.startWordIndex - 1].end - t.words[it.endWordIndex + 1].start }
                ?.takeIf { it > 0.05 },
            movedEarlier = merged.getOrNull(i + 1)
                ?.takeIf { it.sourceID == clip.sourceID && it.startWordIndex < clip.startWordIndex } != null,
            segmentLabel = plan.sentenceSegmentIndices(clip).let { indices ->
                EditPlan.segmentLabel(indices)
            },
            segmentStart = plan.sentenceSegmentIndices(clip).let { indices ->
                indices.isNotEmpty() && indices != merged.getOrNull(i - 1)?.let { plan.sentenceSegmentIndices(it) }
            }
        )
    }
}
