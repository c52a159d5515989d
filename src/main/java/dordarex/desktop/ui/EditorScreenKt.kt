package dordarex.desktop.ui

import dordarex.brain.Topic
import dordarex.protocol.Project
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TopicsCard(
  topics: List<Topic>,
  note: String,
  busyNote: String? = null,
  onApprove: (List<Topic>) -> Unit,
) {
  // 默认全选。
  // 勾选与展开状态随选题列表重置。
  val selected = remember(topics) { mutableStateListOf<Int>().apply { addAll(topics.indices) } }
  // Every brief starts collapsed, and a new topics list collapses them all again.
  val expanded = remember(topics) { mutableStateListOf<Int>() }
  // Filtering indices keeps the topics in list order, not click order: ticking 3 and then 1 passes
  // topics 1 and 3.
  val chosen = topics.indices.filter { it in selected }.map { topics[it] }
  Column(
    Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp))
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(
      "编导的选题（${topics.size} 条）",
      color = Paper.redPen,
      style = MaterialTheme.typography.labelMedium,
    )
    Text(note, style = MaterialTheme.typography.bodyLarge)
    topics.forEachIndexed { index, topic ->
      val on = index in selected
      Row(verticalAlignment = Alignment.Top) {
        Checkbox(
          checked = on,
          onCheckedChange = {
            if (it) {
              // The selection is a list, not a set, so the guard keeps an index from being added
              // twice. `remove` drops only one copy, so a duplicate would leave the box ticked
              // after unticking it.
              if (!on) selected.add(index)
            } else {
              selected.remove(index)
            }
          },
          colors = CheckboxDefaults.colors(
            checkedColor = Paper.redPen,
            uncheckedColor = Paper.muted,
            checkmarkColor = Paper.background,
          ),
        )
        Column(
          Modifier.weight(1f).padding(top = 12.dp),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          Text(
            "${index + 1}. ${Project.sliceTitle(topic.brief)}",
            color = if (on) Paper.ink else Paper.muted,
            style = MaterialTheme.typography.bodyLarge,
          )
          Text(topic.note, color = Paper.muted, style = MaterialTheme.typography.labelMedium)
          Text(
            "约 ${topic.brief.targetDurationSeconds} 秒",
            color = Paper.muted,
            style = MaterialTheme.typography.labelMedium,
          )
          if (index in expanded) {
            BriefCard(topic.brief, topic.note)
          }
        }
        TextButton(
          onClick = {
            if (index in expanded) expanded.remove(index) else expanded.add(index)
          },
        ) { Text(if (index in expanded) "收起" else "看导演") }
      }
      HorizontalDivider(color = Paper.rule)
    }
    if (busyNote != null) {
      Text(busyNote, color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
    }
    // Approval needs at least one topic and no busy note, so a second request can't start while
    // one is running.
    PaperButton(onClick = { onApprove(chosen) }, enabled = chosen.isNotEmpty() && busyNote == null) {
      Text(
        when {
          chosen.isEmpty() -> "至少选一条拍"
          chosen.size == 1 -> "按这条方案拟分镜"
          else -> "合成 ${chosen.size} 条选题，拟整片分镜"
        },
      )
    }
  }
}
