package dordarex.desktop.ui

import dordarex.protocol.FootageBrief
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The footage brief card: lays out a brief's details and lets the reader expand or collapse them.
@Composable
fun FootageBriefCard(brief: FootageBrief, note: String, initiallyExpanded: Boolean = true) {
    // 方案默认展开，但可以收起.
    var expanded by remember(brief) { mutableStateOf(initiallyExpanded) }
    Column(
        Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The whole header row toggles, not just the arrow label.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("编导的方案", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
            // The weighted spacer pushes the toggle label to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                if (expanded) "收起 ▲" else "展开 ▼",
                color = Paper.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (note.isNotEmpty()) Text(note, style = MaterialTheme.typography.bodyLarge)
        // Expanded state is keyed on brief, so passing a different brief resets it to
        // initiallyExpanded. The note above stays visible even when collapsed.
        if (expanded) {
        FootageCardRow("核心", brief.coreMessage)
        FootageCardRow("受众", brief.audience)
        if (brief.structure.isNotEmpty()) {
            // Numbering is 1-based, e.g. ["hook", "payoff"] becomes "1. hook\n2. payoff".
            FootageCardRow("结构", brief.structure.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n"))
        }
        // 草案逐行展示；字幕/标题/配乐三项合成一行。
        if (brief.scriptDraft.isNotEmpty()) {
            FootageCardRow("草案", brief.scriptDraft.joinToString("\n") { line ->
                "@${clock(line.tStartSeconds)} ${line.narration}"
            })
        }
        // Duration is always shown, even when zero.
        FootageCardRow("时长", "约 ${clock(brief.targetDurationSeconds)}")
        // An empty title or music mood shows "无" so the slot never reads blank.
        FootageCardRow(
            "字幕 / 标题 / 配乐",
            "${captionStyleName(brief.captionStyle)} / ${brief.title.ifEmpty { "无" }} / ${brief.musicMood.ifEmpty { "无" }}",
        )
        if (brief.visualNotes.isNotEmpty()) FootageCardRow("画面", brief.visualNotes)
        }
    }
}
