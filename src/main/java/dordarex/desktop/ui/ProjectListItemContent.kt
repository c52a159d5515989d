/*
 * Builds one row of the project list in a lazy list from the item index. The row's selection is
 * read from the shared set of selected project ids, and an edit flag decides whether a checkbox is
 * shown. Both are MutableState owned by the caller, so when a click handler changes them, the rows
 * recompose. The row body passes the project's name, a slice flag, its first keyframe, its total
 * duration and a kind label to ProjectRowContent, with ProjectSummaryContent nested inside.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ProjectListItemContent(
    private val items: List<Project>,
    private val onOpen: (Project) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val editing: MutableState<Boolean>,
    private val env: AppEnv,
    private val sliceCounts: Map<String, Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; an index past the end throws instead of showing an
        // empty row.
        val p = items[index]
        // Selection is read once per composition and passed by value to both handlers.
        val isSelected = p.id in selected.value
        // In edit mode a tap toggles the row's selection; outside edit mode a tap opens the project.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = ProjectRowClick(isSelected, p, onOpen, editing, selected))
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editing.value) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = ProjectCheckChange(isSelected, p, selected),
                    colors = CheckboxDefaults.colors(Paper.ink, Paper.rule, Paper.background),
                )
            }
            // weight(1f) lets the content take whatever width the checkbox leaves.
            Box(modifier = Modifier.weight(1f)) {
                // Slices show no total duration; only top-level projects sum their sources.
                ProjectRowContent(
                    p.name,
                    p.parentID != null,
                    env.firstKeyframe(p),
                    p.sources.sumOf { it.duration }.takeIf { p.parentID == null },
                    when (p.kind) { "creation" -> "AI 创作"; "footage" -> "vlog"; else -> null },
                ) {
                    ProjectSummaryContent(env, p, sliceCounts)()
                }
            }
        }
        // A divider follows every row, the last one included.
        HorizontalDivider(color = Paper.rule)
    }
}
