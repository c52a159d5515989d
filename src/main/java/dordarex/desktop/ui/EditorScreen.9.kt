package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.protocol.Topic
import dordarex.session.EditingSession
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import java.io.File

private fun onInputChanged(inputDelegate: MutableState<String>, text: String) {
    inputDelegate.value = text
}

@Composable
private fun SendPlaceholder(stateDelegate: State<EditingSession.State>) {
    // Reading value inside the composable makes the placeholder recompose whenever the session
    // state changes.
    val state = stateDelegate.value
    Text(
        when (state) {
            is EditingSession.State.Ready -> "看完成片后说要改什么，例如「把第二段删掉」"
            is EditingSession.State.Question -> "回答编导的问题"
            is EditingSession.State.BriefReady -> "对方案有意见就在这里说"
            is EditingSession.State.TopicsReady -> "不满意就说「换一批选题」"
            is EditingSession.State.Failed -> "出错了，可以换个说法再发一次"
            is EditingSession.State.Perceiving, EditingSession.State.Idle -> "现在就可以写目标，听完自动交给编导"
            else -> "告诉编导你想剪成什么样"
        },
    )
}

private fun sendGoal(
    listening: Boolean,
    env: AppEnv,
    project: Project,
    inputDelegate: MutableState<String>,
    session: EditingSession,
    stateDelegate: State<EditingSession.State>,
) {
    // Trim before use, and capture the text before clearing the field so the reset doesn't change
    // what gets sent.
    val text = inputDelegate.value.trim()
    inputDelegate.value = ""
    // While still listening the goal is queued and handed over once listening ends.
    if (listening) env.queuedGoals[project.id] = text
    else env.launch(project.id) { env.goalBlock(session, text, stateDelegate) }
}

@Composable
private fun RowScope.SendButtonLabel(listening: Boolean) {
    Text(if (listening) "先收着" else "发送")
}

private fun exportTo(
    env: AppEnv,
    session: EditingSession,
    ready: EditingSession.State.Ready,
    output: File,
) {
    startExport(env, session, ready.plan, output)
}

@Composable
private fun RowScope.ExportButtonLabel(exporting: Boolean) {
    Text(if (exporting) "导出中…" else "导出 mp4")
}

private fun toggleTopicSelection(on: Boolean, selected: SnapshotStateList<Int>, index: Int, checked: Boolean) {
    // `on` is the current selection; an already selected index is removed, otherwise added.
    if (on) selected.remove(index) else selected.add(index)
}

@Composable
private fun RowScope.TopicExpandLabel(expanded: SnapshotStateList<Int>, index: Int) {
    Text(
        if (expanded.contains(index)) "收起" else "看方案",
        color = Paper.muted,
    )
}

@Composable
private fun RowScope.ApproveButtonLabel(chosen: List<Topic>) {
    Text("就这么剪（${chosen.size} 条）")
}

private fun toggleRowExpanded(isOpen: Boolean, index: Int, expandedDelegate: MutableState<Set<Int>>) {
    // Assigning a new set (not mutating) lets the state notice the change. Removing an absent
    // index leaves the set unchanged.
    expandedDelegate.value = if (isOpen) expandedDelegate.value - index else expandedDelegate.value + index
}

private fun recordRowOffset(rowOffsets: SnapshotStateMap<Int, Float>, index: Int, coordinates: LayoutCoordinates) {
    // The offset is relative to the parent, and each layout pass overwrites the row's entry.
    rowOffsets[index] = coordinates.positionInParent().y
}
