/*
 * Renders a one-line grey summary under each project row from export progress, session activity or
 * joined counts; ProjectSummaryContent wraps it as a lazy-list item.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.session.EditingSession

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextOverflow

/** LazyColumn 项目项内容：项目摘要及其切片数（无记录时为 0）。 */
class ProjectSummaryContent(
    private val env: AppEnv,
    private val project: Project,
    private val sliceCounts: Map<String, Int>,
) : @Composable () -> Unit {
    /**
     * A project missing from sliceCounts shows 0 slices, which the summary then omits.
     */
    @Composable
    override fun invoke() { ProjectSummary(env, project, sliceCounts[project.id] ?: 0) }
}

/**
 * 项目行下的一行灰字：正在导出或会话在忙时说进度；否则列出导出结果、切片数、版本数（没有版本时是视频段数）。
 */
@Composable
fun ProjectSummary(env: AppEnv, project: Project, sliceCount: Int) {
    val export = env.exportStates[project.id]
    // collectAsState recomposes on session state changes; no active session gives null.
    val live = env.activeSession(project.id)?.state?.collectAsState()?.value
    // The fallback joins export file, slice count and version count (source count only when there
    // are no versions) with dots, or shows the creation idea, or empty text, when all are absent.
    val text = when {
        // Export states win over session state; fraction 0.457 shows 45% since toInt truncates.
        export is ExportState.Running -> "导出中 ${(export.fraction * 100).toInt()}%"
        export is ExportState.Failed -> "导出失败：${export.message}"
        live is EditingSession.State.Perceiving -> live.message
        live == EditingSession.State.Thinking -> "编导在想方案…"
        live == EditingSession.State.Planning -> "剪辑师在剪…"
        else -> listOfNotNull(
            (export as? ExportState.Done)?.let { "已导出《${it.file.name}》" },
            sliceCount.takeIf { it > 0 }?.let { "$it 个切片" },
            project.versions.size.takeIf { it > 0 }?.let { "$it 版" }
                ?: project.sources.size.takeIf { it > 0 }?.let { "$it 段视频" },
        ).joinToString(" · ").ifEmpty { project.creationIdea.orEmpty() }
    }
    Text(
        text,
        color = if (export is ExportState.Failed) Paper.redPen else Paper.muted,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
