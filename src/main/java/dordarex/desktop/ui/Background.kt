/*
 * Runs two background jobs for an editing session. One submits a queued goal each time the session
 * state becomes AwaitingGoal. The other renders an edit plan to a video file, publishing Running
 * progress, then Done or Failed, under the project id in exportStates. A successful export also
 * appends a trace record.
 */
package dordarex.desktop.ui

import dordarex.brain.TracingTransport
import dordarex.desktop.AppDirs
import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.safeFileName
import dordarex.desktop.render.FfmpegRenderer
import dordarex.protocol.EditPlan
import dordarex.protocol.clock
import dordarex.protocol.roundHalfAwayFromZero
import dordarex.session.EditingSession
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * 目标排队消费：每当状态进入「等待下一个目标」，就取出排队的目标（若有）并提交一次。
 */
suspend fun consumeQueuedGoal(
    state: StateFlow<EditingSession.State>,
    take: () -> String?,
    submit: suspend (String) -> Unit,
) {
    // StateFlow collection never completes normally, so this suspends until its coroutine is
    // cancelled.
    state.collect { s ->
        if (s is EditingSession.State.AwaitingGoal) {
            // A null from take means nothing is queued, so nothing is submitted.
            take()?.let { submit(it) }
        }
    }
}

fun exportFileName(projectName: String, stamp: String) = "${safeFileName(projectName)}-$stamp.mp4"

/** 后台导出：进度写入本项目的 exportStates，成片写到 [output]。 */
fun AppEnv.startExport(session: EditingSession, rawPlan: EditPlan, output: File) {
    val project = session.project.value
    val plan = withAspect(project, rawPlan)
    // Set before launching so the state shows progress straight away.
    exportStates[project.id] = ExportState.Running(0.0)
    val startedAt = Instant.now().toString()
    launch(project.id) {
        try {
            // Read again inside the job, so sources and transcripts come from the project as it is
            // when the job runs, while the plan's aspect came from the earlier snapshot.
            val current = session.project.value
            val paths =
                current.sources.associate { it.id to (sourcePaths.pathOf(it.id) ?: error("找不到视频 ${it.displayName}")) }
            val infos = paths.mapValues { (_, path) -> Ffmpeg.probe(path) }
            // A plan without music, or a music file that no longer exists, renders with no music.
            val music = plan.music?.fileName?.let { File(session.workDirectory, it).takeIf(File::isFile) }
            val started = System.nanoTime()
            FfmpegRenderer.export(
                FfmpegRenderer.Request(
                    plan, current.transcripts, paths, infos, music,
                    File(session.workDirectory, "render"), output,
                ),
            ) { p -> exportStates[project.id] = ExportState.Running(p) }
            // For example, 12_500_000_000 ns gives 12.5 seconds, shown in the note as 13.
            val seconds = (System.nanoTime() - started) / 1e9
            // A failed probe does not fail the export: duration falls back to 0.0 and dimensions
            // to 0.
            val info = runCatching { Ffmpeg.probe(output.path) }.getOrNull()
            // Size uses integer division, so 2_500_000 bytes reads as 2 MB.
            val note = "成片 ${clock(info?.duration ?: 0.0)} · ${output.length() / 1_000_000} MB · 用时 ${roundHalfAwayFromZero(seconds).toInt()} 秒"
            exportStates[project.id] = ExportState.Done(output, note)
            // 记录一行导出追踪：耗时、产物大小与成片尺寸。
            TracingTransport.record({ line -> AppDirs.traceFile.appendText(line + "\n") }, mapOf(
                "at" to startedAt, "event" to "export", "seconds" to seconds,
                "bytes" to output.length(), "outputSeconds" to (info?.duration ?: 0.0),
                "renderWidth" to (info?.width ?: 0), "renderHeight" to (info?.height ?: 0),
            ))
        } catch (e: CancellationException) {
            // Rethrown so cancellation still reaches the coroutine and is not recorded as Failed.
            throw e
        } catch (t: Exception) {
            // This also catches the error raised when a source has no path.
            exportStates[project.id] = ExportState.Failed(t.message ?: t.toString())
        }
    }
}
