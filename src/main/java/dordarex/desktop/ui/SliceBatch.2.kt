package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.session.EditingSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** App 级入口：批量切这组子项目，设为当前批次并在可启动时于 scope 中运行。 */
fun AppEnv.startSliceBatch(parentName: String, children: List<Project>): SliceBatch {
    val batch = SliceBatch(parentName, children) { child ->
        cutSliceChild(session(child))
    }
    setActiveBatch(batch)
    // The batch stays active even when start() returns false, but then it never runs.
    if (batch.start()) scope.launch { batch.run() }
    return batch
}

/** 跑完单个子项目：成功（Ready）返回 null，否则返回失败信息。 */
suspend fun cutSliceChild(session: EditingSession): String? {
    session.start()
    // 等待状态离开 Idle/Perceiving
    val landed = session.state.first { it !is EditingSession.State.Idle && it !is EditingSession.State.Perceiving }
    if (landed is EditingSession.State.BriefReady) session.approveBrief()
    // Reads the current state rather than landed, so the state after approveBrief is what counts;
    // anything but Ready or Failed is reported as a failure.
    return when (val done = session.state.value) {
        is EditingSession.State.Ready -> null
        is EditingSession.State.Failed -> done.message
        else -> "没有出片"
    }
}
