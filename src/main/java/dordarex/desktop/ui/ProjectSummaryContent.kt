package dordarex.desktop.ui

import dordarex.protocol.Project

import androidx.compose.runtime.Composable

/** LazyColumn 项目项内容：项目摘要及其切片数（无记录时为 0）。 */
class ProjectSummaryContent(
    private val env: AppEnv,
    private val project: Project,
    private val sliceCounts: Map<String, Int>,
) : @Composable () -> Unit {
    /**
     * sliceCounts is keyed by project id, so lookups use project.id.
     */
    @Composable
    override fun invoke() { ProjectSummary(env, project, sliceCounts[project.id] ?: 0) }
}
