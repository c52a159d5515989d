package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.FootageFfmpegComposer
import dordarex.desktop.render.playbackSource
import dordarex.desktop.render.previewCopyOf
import dordarex.protocol.CutOption
import dordarex.protocol.FootageResolver
import dordarex.protocol.Project
import dordarex.protocol.TimelineSegment
import dordarex.protocol.TitleCard
import dordarex.session.FootageSession
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** How long the title card stays on screen, in seconds. */
const val footageTitleSeconds: Double = 2.0

/**
 * The footage (vlog) screen: you give the direction in words, the AI shows the plan, you look
 * at the rendered timeline, and you talk to change it. While footage is being read, the screen
 * shows the frame currently being read.
 */
@Composable
fun FootageScreen(
    env: AppEnv,
    project: Project,
    onBack: () -> Unit,
    onSettings: () -> Unit,
) {
    // Both the session and the work scope are keyed on project.id, so switching projects gets
    // fresh ones.
    val session = remember(project.id) { env.footageSession(project) }
    val state by session.state.collectAsState()
    val document by session.document.collectAsState()
    val notice by session.notice.collectAsState()
    val noticeIsError by session.noticeIsError.collectAsState()
    val steps by session.steps.collectAsState()
    val live by session.liveText.collectAsState()
    val previewFrame by session.previewFrame.collectAsState()

    val input = remember { mutableStateOf("") }

    // The project's own work scope, kept per project.
    val work = remember(project.id) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    DisposableEffect(work) {
        env.setWorkScope(project.id, work)
        // The scope is registered with env and is not cancelled here. Work launched in it keeps
        // running after this screen leaves.
        onDispose { }
    }

    // The frame currently being read, decoded off the UI thread, so the wait shows real material.
    var perceivedFrame by remember { mutableStateOf<ImageBitmap?>(null) }
    val frameName = previewFrame
    LaunchedEffect(frameName) {
        // A missing file or a failed decode leaves the previous frame on screen instead of
        // blanking it.
        val file = previewFrame?.let { File(it) }?.takeIf { it.isFile } ?: return@LaunchedEffect
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
        }
        if (bitmap != null) perceivedFrame = bitmap
    }

    // The rendered timeline: composed whenever a new plan lands.
    val built = remember { mutableStateOf<File?>(null) }
    val segments = remember { mutableStateOf<List<TimelineSegment>>(emptyList()) }
    val buildError = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<VideoPlayer?>(null) }
    // -1.0 stands for "no position" while no player exists. The ready body receives -1.0 whenever
    // the player is null.
    val playerPosition by (player.value?.position ?: remember { MutableStateFlow(-1.0) })
        .collectAsState()

    // Export state. The button's label and whether it can be clicked come from exportButtonState.
    val exporting = remember { mutableStateOf(false) }
    val exportStatus = remember { mutableStateOf<String?>(null) }
    val exportFailed = remember { mutableStateOf(false) }
    // The file and time of the most recent successful export; the folder button points at it.
    val exportFile = remember { mutableStateOf<File?>(null) }
    val lastExportedAt = remember { mutableStateOf<Long?>(null) }
    // "Now" for the export button's state: set to the export time, then ticked once the toast is over.
    val exportNow = remember { mutableStateOf(0L) }
    val lastAt = lastExportedAt.value
    // Keyed on the export time. For 1500 ms exportNow equals that time, then it jumps to the
    // current clock, so exportButtonState sees whether the post-export window has passed. For
    // example, if an export lands at t, exportNow is t until t+1500 and about t+1500 afterwards.
    LaunchedEffect(lastAt) {
        val at = lastExportedAt.value ?: return@LaunchedEffect
        exportNow.value = at
        delay(1500L)
        exportNow.value = System.currentTimeMillis()
    }

    val readyState = state as? FootageSession.State.Ready
    LaunchedEffect(readyState?.plan) {
        val ready = readyState ?: return@LaunchedEffect
        val plan = ready.plan ?: return@LaunchedEffect
        // Reset everything from the previous plan and close its player before composing, so the
        // old video is never shown against the new plan's segments.
        built.value = null
        segments.value = emptyList()
        buildError.value = null
        // Cleared with every new plan; only a successful export sets it again.
        lastExportedAt.value = null
        player.value?.close()
        player.value = null

        val resolved = FootageResolver.resolve(plan, document.indexes)
        // Stop before composing when every range is empty or inverted (end <= start). Composing
        // nothing would only produce an FFmpeg error.
        if (resolved.ranges.none { it.end > it.start }) {
            buildError.value = "这份计划里没有可用的段，在下面说一句「重新剪一版」。"
            return@LaunchedEffect
        }
        // Named by version, so a version that was already composed is reused.
        val versionID = document.currentVersionID ?: "draft"
        // A plan with no current version always writes to footage-draft.mp4, so a later draft plan
        // reuses that file without recomposing. For version "v3" the path is
        // footage/preview/footage-v3.mp4 under the work directory.
        val file = File(session.workDirectory, "footage/preview/footage-$versionID.mp4")
        env.setPageWork(project.id, "compose", true)
        try {
            val placed: List<TimelineSegment> = if (file.isFile) {
                // Already composed: only lay out the timeline.
                val d = if (!plan.title.isNullOrBlank()) footageTitleSeconds else 0.0
                FootageFfmpegComposer.timeline(resolved.ranges, d)
            } else {
                env.footageComposer.compose(
                    resolved.ranges,
                    project.sources.associate { it.id to (env.sourcePaths.pathOf(it.id) ?: "") },
                    document.indexes,
                    plan.captionStyleID,
                    if (!plan.title.isNullOrBlank()) {
                        TitleCard(plan.title, footageTitleSeconds)
                    } else {
                        null
                    },
                    footageMusicFile(plan.music, session.workDirectory),
                    session.workDirectory,
                    file.path,
                )
            }
            // Playback goes through a separate preview copy.
            val copy = previewCopyOf(file)
            val source = playbackSource(file, copy)
            player.value = VideoPlayer.open(source)
            segments.value = placed
            built.value = file
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            buildError.value = "成片没合成出来：${error.message ?: error.toString()}"
        } finally {
            // Runs on success, failure and cancellation, so the "compose" work flag never stays
            // on.
            env.setPageWork(project.id, "compose", false)
        }
    }

    DisposableEffect(session) {
        // Closes whichever player is current when the session changes or the screen is disposed.
        onDispose { player.value?.close() }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 16.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Spacer(Modifier.width(8.dp))
            Text(project.name, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(8.dp))
            Tag("vlog", Paper.card)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onSettings) { Text("设置") }
        }

        // Without FFmpeg no shots, frames or final cut can be made, so say so up front.
        if (!Ffmpeg.isAvailable()) {
            Text(
                "没有找到 FFmpeg：切镜头、截图和成片合成都要用它，请先装好。",
                modifier = Modifier.padding(top = 8.dp),
                color = Paper.redPen,
            )
        }
        notice?.let { text ->
            Text(
                text,
                modifier = Modifier.padding(top = 8.dp),
                color = if (noticeIsError) Paper.redPen else Paper.muted,
            )
        }
        exportStatus.value?.let { text ->
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text, color = if (exportFailed.value) Paper.redPen else Paper.muted)
                exportFile.value?.let { file ->
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(file) } }) { Text("打开") }
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(file.parentFile) } }) {
                        Text("打开文件夹")
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The main stage: preview + timeline when ready, the live read while working.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val current = state) {
                is FootageSession.State.Ready -> FootageReadyBody(
                    current.plan,
                    current.note,
                    document,
                    session.workDirectory,
                    segments.value,
                    player.value,
                    built.value,
                    buildError.value,
                    if (player.value != null) playerPosition else -1.0,
                    player.value?.let { existing -> { value: Double -> existing.seek(value) } },
                )

                FootageSession.State.Idle,
                is FootageSession.State.Perceiving,
                -> FootagePerceivingBody(
                    (current as? FootageSession.State.Perceiving)?.message ?: "正在打开素材…",
                    perceivedFrame,
                )

                else -> FootageConversationBody(
                    current,
                    document,
                    steps,
                    live,
                    !session.hasIndexes || session.hasEmptyIndexes,
                    { option: CutOption -> work.launch { session.choose(option) } },
                    { work.launch { session.perceive() } },
                    { work.launch { session.retry() } },
                )
            }
        }

        // Input is open while waiting for a goal, a question, options or a ready cut,
        // and after a failure once indexes exist.
        val canType = state is FootageSession.State.AwaitingGoal ||
            state is FootageSession.State.Question ||
            state is FootageSession.State.Ready ||
            state is FootageSession.State.OptionsReady ||
            (state is FootageSession.State.Failed && session.hasIndexes)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { value: String -> input.value = value },
                modifier = Modifier.weight(1f),
                enabled = canType,
                placeholder = {
                    Text(if (state is FootageSession.State.Ready) "说说哪里要改" else "说说想剪成什么样")
                },
                leadingIcon = { Text("›") },
                maxLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = Paper.redPen,
                    focusedBorderColor = Paper.ink,
                    unfocusedBorderColor = Paper.rule,
                    focusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
                    unfocusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
                ),
            )
            Spacer(Modifier.width(8.dp))
            val hasText = canType && input.value.isNotBlank()
            PaperButton({
                val text = input.value.trim()
                input.value = ""
                // The state is captured at click time, so send gets the state the user typed
                // against even if it changes before the coroutine runs. The input is cleared at
                // once.
                val current = state
                work.launch { session.send(current, text) }
            }, hasText) { Text("发送") }
            if (session.canRevert) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { session.revert() }) { Text("撤回") }
            }

            // Export, available in any Ready state
            if (readyState != null) {
                val file = built.value
                // The last exported file, shown once nothing is exporting.
                val saved = exportFile.value?.takeIf { lastExportedAt.value != null && !exporting.value }
                if (saved != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "已导出：${saved.name}",
                        color = Paper.redPen,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(saved.parentFile) } }) {
                        Text("打开文件夹")
                    }
                }
                Spacer(Modifier.width(8.dp))
                val exportButton = exportButtonState(file != null, exporting.value, lastExportedAt.value, exportNow.value)
                val picker = rememberExportPicker { target: File ->
                    val source = file ?: return@rememberExportPicker
                    exporting.value = true
                    exportFailed.value = false
                    exportStatus.value = "正在导出…"
                    work.launch {
                        env.setPageWork(project.id, "export", true)
                        try {
                            // An existing target is overwritten.
                            withContext(Dispatchers.IO) { source.copyTo(target, overwrite = true) }
                            exportFile.value = target
                            exportStatus.value = "已导出到 ${target.path}"
                            // Set last, after the file and status, because this restarts the
                            // effect that ticks exportNow.
                            lastExportedAt.value = System.currentTimeMillis()
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (error: Exception) {
                            // exportFile keeps the previous successful target, so its open buttons
                            // still point at the last good export.
                            exportFailed.value = true
                            exportStatus.value = "导出失败：${error.message ?: error.toString()}"
                        } finally {
                            // Cleared in every outcome, so the export button and the "export" work
                            // flag never stick.
                            exporting.value = false
                            env.setPageWork(project.id, "export", false)
                        }
                    }
                }
                ExportOverwriteDialog(picker)
                PaperButton({ picker.choose(suggestedExportName(project.name)) }, exportButton.enabled) {
                    Text(exportButton.label)
                }
            }
        }
    }
}
