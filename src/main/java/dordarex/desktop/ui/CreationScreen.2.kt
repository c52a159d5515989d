package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.previewCopyOf
import dordarex.desktop.render.playbackSource
import dordarex.protocol.Project
import dordarex.session.CreationSession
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
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- the page ----------

/** 创作页：按会话状态切换成片、生产中、对话三种形态。*/
@Composable
fun CreationScreen(
    env: AppEnv,
    project: Project,
    onBack: () -> Unit,
    onSettings: () -> Unit,
) {
    // Keyed on project.id, so switching projects gets a fresh session and a fresh work scope.
    val session = remember(project.id) { env.creationSession(project) }

    val state by session.state.collectAsState()
    val document by session.document.collectAsState()
    val notice by session.notice.collectAsState()
    val steps by session.steps.collectAsState()
    val liveText by session.liveText.collectAsState()
    val sceneStatus by session.sceneStatus.collectAsState()
    var input by remember { mutableStateOf("") }

    // 会话的后台工作跑在按项目记住的 work 作用域上；离开页面时停下并取消。
    val work = remember(project.id) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // Generation is paused before the scope is cancelled, so the session is told to stop as well
    // as having its coroutines cut off.
    DisposableEffect(work) {
        work.launch { session.adoptOrResume() }
        onDispose {
            session.pauseGeneration()
            work.cancel()
        }
    }

    // 成片文件 + 播放器：进 Ready 时合成一次（创作目录 creation/ 下缓存，
    // 重开直接复用）；整个创作页离开时关闭播放器。
    var built by remember { mutableStateOf<File?>(null) }
    var buildError by remember { mutableStateOf<String?>(null) }
    var player by remember { mutableStateOf<VideoPlayer?>(null) }
    // 导出状态。
    // exportFile = 最近一次导出的文件，null 仅当"还没导出过"。
    var exporting by remember { mutableStateOf(false) }
    var exportStatus by remember { mutableStateOf<String?>(null) }
    var exportFile by remember { mutableStateOf<File?>(null) }
    // 最近一次导出成功时刻；exportNow 先取该时刻，1.5s 后刷新为当前时间，供导出按钮判断状态。
    var lastExportedAt by remember { mutableStateOf<Long?>(null) }
    var exportNow by remember { mutableStateOf(0L) }
    // A new successful export restarts this effect. exportNow first equals the export time, then
    // after 1.5 s jumps to the current time. For an export at 10 000 ms, exportNow is 10 000 and
    // then about 11 500.
    LaunchedEffect(lastExportedAt) {
        val at = lastExportedAt ?: return@LaunchedEffect
        exportNow = at
        delay(1500)
        exportNow = System.currentTimeMillis()
    }

    val ready = state as? CreationSession.State.Ready
    // Keyed on the version id, so a new version cancels any composition still running for the
    // previous one and starts over.
    LaunchedEffect(ready?.version?.id) {
        val v = ready?.version ?: return@LaunchedEffect
        // 版本变了就清掉旧成片与播放器，重新合成。
        built = null; buildError = null; lastExportedAt = null
        // The old player is closed before the reference is dropped, so only one stays open.
        player?.close(); player = null
        val inputs = session.composerInputs(v)
        // No composer inputs means no player and no built file for this version. The user is told
        // to regenerate.
        if (inputs == null) {
            buildError = "有几场的画面文件不在了，在下面说一句「重新生成」。"
            return@LaunchedEffect
        }
        // The version id is in the name, so a new version never reuses another version's file. For
        // version id 7 the path is creation/preview/creation-7-r2.mp4.
        val file = File(session.workDirectory, "creation/preview/creation-${v.id}-r2.mp4")
        // 合成期间登记 PageWork("compose")。
        env.setPageWork(project.id, "compose", true)
        try {
            // A file already on disk is reused without composing again. That is why reopening the
            // same version is quick.
            if (!file.isFile) {
                env.creationComposer.compose(
                    inputs = inputs, style = v.storyboard.captionStyleID,
                    workDirectory = session.workDirectory,
                    musicPath = creationMusicFile(v.storyboard.musicMood)?.absolutePath,
                    out = file.path,
                )
            }
            // 预览用的副本交给 playbackSource 选出实际播放的文件。
            val copy = previewCopyOf(file)
            player = VideoPlayer.open(playbackSource(file, copy))
            built = file
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            buildError = "成片没合成出来：${e.message ?: "$e"}"
        } finally {
            // This runs on success, failure and cancellation, so the "compose" page work is always
            // cleared.
            env.setPageWork(project.id, "compose", false)
        }
    }
    // Closes whatever player is current when the session leaves, including one opened after the
    // last version change.
    DisposableEffect(session) { onDispose { player?.close(); player = null } }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 16.dp),
    ) {
        // 顶栏：返回项目 · 视频名 · AI 创作 彩章
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 项目") }
            Spacer(Modifier.width(8.dp))
            Text(project.name, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(8.dp))
            Tag("AI 创作", Paper.card)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onSettings) { Text("⚙ 设置") }
        }
        // 画面渲染和成片合成都要 FFmpeg，缺失时在这里直接提示。
        if (!Ffmpeg.isAvailable()) {
            Text(
                "没有找到 FFmpeg：画面渲染和成片合成都要用它，请先装好。",
                color = Paper.redPen, modifier = Modifier.padding(top = 8.dp),
            )
        }
        notice?.let {
            Text(it, color = Paper.redPen, modifier = Modifier.padding(top = 8.dp))
        }
        exportStatus?.let { status ->
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = Paper.muted)
                exportFile?.let { f ->
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(f) } }) { Text("打开") }
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(f.parentFile) } }) { Text("打开所在文件夹") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (val s = state) {
                is CreationSession.State.Ready -> ReadyBody(
                    version = s.version, document = document, hasVoice = session.hasVoice,
                    player = player, built = built, buildError = buildError,
                )
                CreationSession.State.Producing -> ProducingBody(document.currentVersion, sceneStatus)
                else -> ConversationBody(
                    idea = session.idea,
                    hasVoice = session.hasVoice,
                    state = s,
                    document = document,
                    steps = steps,
                    liveText = liveText,
                    onSend = { work.launch { session.beginCreation() } },
                    onRetry = { work.launch { session.retryPropose() } },
                )
            }
        }

        // 底部输入：对话阶段=说一句回答；Ready/Failed=下一步指令。
        val canType = state is CreationSession.State.Question ||
            state is CreationSession.State.Ready ||
            state is CreationSession.State.StoryboardReady ||
            state is CreationSession.State.Failed
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            val inputSnap = input
            val inputColors = OutlinedTextFieldDefaults.colors(
                cursorColor = Paper.redPen,
                focusedBorderColor = Paper.ink, unfocusedBorderColor = Paper.rule,
                focusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
                unfocusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
            )
            OutlinedTextField(
                value = inputSnap, onValueChange = { input = it },
                enabled = canType, singleLine = false, maxLines = 3, modifier = Modifier.weight(1f),
                placeholder = { Text(if (state is CreationSession.State.Ready) "说一句要改的地方…" else "说一句…") },
                leadingIcon = { Text("›") },
                colors = inputColors,
            )
            Spacer(Modifier.width(8.dp))
            val canSend = canType && input.isNotBlank()
            PaperButton(onClick = {
                val text = input
                if (text.isNotBlank()) {
                    // The text is captured and the field cleared before launching, so a second
                    // click cannot send it again.
                    input = ""
                    // State is read at click time. Ready sends a revision, and every other
                    // typeable state continues the conversation.
                    if (state is CreationSession.State.Ready) {
                        work.launch { session.revise(text) }
                    } else {
                        work.launch { session.goOn(text) }
                    }
                }
            }, enabled = canSend) { Text("发送") }
            // 仅在确实有上一版可回时出现。
            if (session.canRevert) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { work.launch { session.revertOneVersion() } }) { Text("撤销上一步") }
            }
            if (ready != null) {
                val file = built
                // The exported file is shown only after a success in this version and never while
                // another export is running.
                val exportedFile = exportFile.takeUnless { lastExportedAt == null || exporting }
                if (exportedFile != null) {
                    Spacer(Modifier.width(8.dp))
                    Text("已导出：${exportedFile.name}",
                        color = Paper.redPen, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(exportedFile.parentFile) } }) { Text("定位到 Finder") }
                }
                Spacer(Modifier.width(8.dp))
                val exportBtn = exportButtonState(
                    hasSource = file != null,
                    exporting = exporting,
                    lastExportedAt = lastExportedAt,
                    exportNow = exportNow,
                )
                // 导出：先选目标路径，再把已合成的成片转存过去。
                val picker = rememberExportPicker { target ->
                    val source = file ?: return@rememberExportPicker
                    val failed = "成片没导成功。"
                    work.launch {
                        exporting = true
                        // An old message is cleared so it is not shown next to a new attempt.
                        exportStatus = null
                        try {
                            // The file transfer runs on the IO dispatcher so the UI thread is not
                            // blocked.
                            val ok = withContext(Dispatchers.IO) { transferExport(source, target) }
                            // A false result keeps the previous exportFile and lastExportedAt and
                            // only shows the failure text.
                            if (ok) { exportFile = target; lastExportedAt = System.currentTimeMillis() }
                            else exportStatus = failed
                        } catch (e: CancellationException) {
                            // Rethrown so a cancelled export is not shown as a save error. The
                            // finally block still clears exporting.
                            throw e
                        } catch (e: Exception) {
                            exportStatus = "成片没保存出来：${e.message ?: "$e"}"
                        } finally {
                            exporting = false
                        }
                    }
                }
                ExportOverwriteDialog(picker)
                PaperButton(
                    onClick = { picker.choose(suggestedExportName(project.name)) },
                    enabled = exportBtn.enabled,
                ) {
                    Text(exportBtn.label)
                }
            }
        }
    }

}
