/*
 * Project list page with three ways to start a project and a multi-select delete mode. Import runs
 * in two steps: chooseVideos blocks on the native dialog, then a coroutine probes the files
 * through env, creates the project, asks the parent to reload and opens it. projectRows fixes the
 * row order and sliceCounts holds the slice totals per parent; both are recomputed only when the
 * projects list changes. The editing and selected states are shared with each row's content, so
 * row taps and the top bar act on one selection.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 选视频时认的扩展名。 */
private val videoExtensions = setOf("mp4", "mov", "m4v", "mkv", "avi", "webm", "wmv", "flv", "mts", "ts", "3gp")

/**
 * 项目列表：口播（选视频）、vlog（选几段素材）、AI 创作（说个想法）三种新建入口，
 * 编辑模式下多选删除。切片排在母项目下面。
 */
@Composable
fun ProjectsScreen(
    env: AppEnv,
    projects: List<Project>,
    onOpen: (Project) -> Unit,
    onReload: () -> Unit,
    onNewIdea: () -> Unit,
    onSettings: () -> Unit,
) {
    // Kept as MutableState objects, not delegated values, because these same objects are handed to
    // ProjectListItemContent.
    val editing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(setOf<String>()) }
    // While true, both import buttons and the empty-state pick are disabled, so only one import
    // runs at a time.
    var importing by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val rows = remember(projects) { projectRows(projects) }
    // Counts slices per parentID: [A, s1→A, s2→A] gives {A=2}; orphan slices are counted under an
    // id that no row has.
    val sliceCounts = remember(projects) { projects.mapNotNull { it.parentID }.groupingBy { it }.eachCount() }

    // 选好视频后逐个 probe，全部能打开才建项目并直接打开；有一个打不开就显示它的原因。
    val pickVideos: (footage: Boolean) -> Unit = { footage ->
        val files = chooseVideos()
        if (files.isNotEmpty()) {
            // Set before launching so the buttons disable and the old error clears on this frame.
            importing = true
            importError = null
            scope.launch {
                try {
                    val infos = env.probeAll(files)
                    val project = if (footage) env.newFootageProject(files, infos) else env.newProject(files, infos)
                    onReload()
                    onOpen(project)
                } catch (e: CancellationException) {
                    // Cancellation, as when the page leaves composition and its scope is
                    // cancelled, is passed on rather than shown as an import error.
                    throw e
                } catch (e: Exception) {
                    // Falls back to toString when the exception has no message, so the error line
                    // is never empty.
                    importError = e.message ?: e.toString()
                } finally {
                    // Runs on success, failure and cancellation alike.
                    importing = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 16.dp)) {
        // 顶栏：标题 · 新建入口 · 编辑 · 设置（右上角）
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("爱剪", color = Paper.ink, fontSize = 26.sp, fontFamily = Songti)
            Spacer(Modifier.weight(1f))
            if (editing.value) {
                // Snapshot of the selection for this composition; the delete button's label,
                // enabled state and click all use it.
                val chosen = selected.value
                TextButton(
                    onClick = {
                        // 删项目连同工作目录与文档；会话、导出状态与画幅偏好一并丢掉。
                        chosen.forEach { id ->
                            env.store.delete(id)
                            env.forget(id)
                            // Passing null clears the stored aspect for the deleted id.
                            UiPrefs.setAspect(id, null)
                        }
                        selected.value = emptySet()
                        editing.value = false
                        onReload()
                    },
                    enabled = chosen.isNotEmpty(),
                ) { Text("删除（${chosen.size}）", color = if (chosen.isEmpty()) Paper.muted else Paper.redPen) }
                // Leaves edit mode without deleting and clears the selection, so the next edit
                // starts empty.
                TextButton(onClick = { selected.value = emptySet(); editing.value = false }) { Text("完成") }
            } else {
                // Hidden when the list is empty because the centered empty state offers the same
                // pick.
                if (projects.isNotEmpty()) {
                    TextButton(onClick = { pickVideos(false) }, enabled = !importing) { Text("选择视频") }
                }
                // footage = true, so the chosen files become a footage project instead of a plain
                // one.
                TextButton(onClick = { pickVideos(true) }, enabled = !importing) { Text("vlog") }
                TextButton(onClick = onNewIdea) { Text("AI 创作") }
                if (projects.isNotEmpty()) {
                    TextButton(onClick = { editing.value = true }) { Text("编辑") }
                }
                TextButton(onClick = onSettings) { Text("设置") }
            }
        }
        if (importing) {
            Text("正在读取视频…", color = Paper.muted, style = MaterialTheme.typography.labelMedium)
        }
        importError?.let { Text(it, color = Paper.redPen, modifier = Modifier.padding(top = 4.dp)) }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = Paper.rule)

        if (projects.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyProjects(onPick = { pickVideos(false) }, enabled = !importing)
            }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(rows.size, key = ProjectListItemKey({ it.id }, rows)) { index ->
                    val item = remember(rows, sliceCounts) {
                        ProjectListItemContent(rows, onOpen, selected, editing, env, sliceCounts)
                    }
                    with(item) { invoke(index) }
                }
            }
        }
    }
}

/** 列表顺序：顶层项目保持原序，各自的切片按序号紧跟其后；母项目已不在的切片按顶层算。 */
fun projectRows(projects: List<Project>): List<Project> {
    val ids = projects.map { it.id }.toSet()
    val slices = projects.filter { it.parentID != null && it.parentID in ids }.groupBy { it.parentID }
    // Example: [A, B, s2→A #2, s1→A #1, o→Z] gives A, s1, s2, B, o; a null sliceIndex sorts last
    // and equal indexes keep list order.
    return projects
        .filter { it.parentID == null || it.parentID !in ids }
        .flatMap { p -> listOf(p) + slices[p.id].orEmpty().sortedBy { it.sliceIndex ?: Int.MAX_VALUE } }
}

/** 系统的多选打开框，只列视频文件；取消时为空。 */
internal fun chooseVideos(parent: Frame? = null): List<File> {
    val fd = FileDialog(parent, "选择视频", FileDialog.LOAD)
    fd.isMultipleMode = true
    // The extension is lowercased, so CLIP.MOV matches; a name without a dot yields an empty
    // extension and is hidden.
    fd.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in videoExtensions }
    fd.isVisible = true // blocks until the user decides
    // files is empty when the dialog is cancelled, which callers treat as nothing chosen.
    return fd.files.toList()
}
