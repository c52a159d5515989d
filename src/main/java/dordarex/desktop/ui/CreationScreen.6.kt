package dordarex.desktop.ui

import dordarex.protocol.CreationVersion
import dordarex.protocol.clock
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Storyboard card of one version: a header row that toggles the body, plus rows for title,
// message, audience, style, scenes, media, duration, opening and warnings.
@Composable
private fun StoryboardCard(version: CreationVersion, hasVoice: Boolean, initiallyExpanded: Boolean = true) {
    // Fold state is reset when the card shows another version.
    var expanded by remember(version.id) { mutableStateOf(initiallyExpanded) }
    val sb = version.storyboard
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.card, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clicking the header row toggles the body.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("编导的分镜", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
            // The weighted spacer pushes the toggle label to the right edge.
            Spacer(Modifier.weight(1f))
            Text(if (expanded) "收起 ▲" else "展开 ▼", color = Paper.muted, style = MaterialTheme.typography.labelMedium)
        }
        // The AI note stays visible while the body is collapsed, and is skipped when empty.
        if (version.aiNote.isNotEmpty()) Text(version.aiNote, style = MaterialTheme.typography.bodyLarge)
        if (expanded) {
            // An empty title gets a placeholder, while the other fields are shown even when empty.
            CardRow("片名", sb.title.ifEmpty { "无" })
            CardRow("核心", sb.coreMessage)
            CardRow("受众", sb.audience)
            CardRow("风格", sb.style)
            // One numbered line per scene; an empty scene list leaves the row blank.
            CardRow("分场", sb.scenes.mapIndexed { i, s -> storyboardLine(i, s) }.joinToString("\n"))
            CardRow("画面 / 配音 / 配乐", mediaLine(version.tier.displayName, sb.voice, hasVoice, sb.musicMood))
            CardRow("预计时长", "约 ${clock(sb.estimatedSeconds)}")
            // The opening row appears only when an opening exists; its quoted text falls back from
            // headline to question to caption.
            sb.opening?.let { op ->
                CardRow("片头", "${op.template}「${op.headline.ifEmpty { op.question.ifEmpty { op.caption } }}」")
            }
            if (version.warnings.isNotEmpty()) {
                // Known warning codes are shown as readable text and any other code is shown raw,
                // one per line.
                CardRow("App 修正记录", version.warnings.joinToString("\n") { w ->
                    when (w) {
                        "script_trimmed" -> "旁白已精简以贴合时长（App 兜底）"
                        "missing_cta" -> "缺少结尾动作，已由程序补上"
                        else -> w
                    }
                })
            }
        }
    }
}
