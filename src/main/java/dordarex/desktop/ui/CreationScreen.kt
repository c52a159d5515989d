/*
 * Shows the AI creation page for one project: a CreationSession kept per project id drives the
 * page, and its state flows pick one of three bodies. A Ready state shows ReadyBody, Producing
 * shows ProducingBody, and every other state shows ConversationBody. Background work runs on a
 * page-owned coroutine scope that is started when the page opens and cancelled when it leaves. For
 * each new Ready version, a keyed effect composes the final video into a cached file under the
 * session's work directory and opens a VideoPlayer on it. Export copies that file to a chosen
 * target. Both steps set and clear page-work flags ("compose", "export") on the env for the
 * project. The remaining functions build the text used by the storyboard card, the summary line
 * and the scene rows.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.previewCopyOf
import dordarex.desktop.render.playbackSource
import dordarex.protocol.Project
import dordarex.session.CreationSession
import dordarex.protocol.ChatRole
import dordarex.protocol.CreationDocument
import dordarex.protocol.CreationVersion
import dordarex.protocol.SceneAsset
import dordarex.protocol.clock
import dordarex.session.SceneProducer
import dordarex.protocol.roundHalfAwayFromZero
import dordarex.desktop.platform.MusicTracks
import dordarex.protocol.StoryboardScene
import dordarex.session.MusicLibrary
import dordarex.desktop.render.copyAtomically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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

/**
 * The idea and seconds states are remembered here and passed down, so typed text survives
 * recomposition of the dialog body and resets only when this dialog leaves composition; saving
 * hands the combined ideaText of both to onSave.
 */
@Composable
fun CreationIdeaDialog(onClose: () -> Unit, onSave: (String) -> Unit) {
    val idea = remember { mutableStateOf("") }
    val seconds = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) { CreationIdeaDialogSurface(idea, seconds, onClose, onSave) }
}

// Appends the target duration only when it parses as a positive number of seconds.
fun ideaText(idea: String, seconds: String): String {
    val trimmed = idea.trim()
    // Example: idea "  cat  " with seconds "030" gives "cat" plus a line stating 30 seconds;
    // seconds "", "0" or non-numeric give just "cat", because toIntOrNull fails or takeIf rejects
    // values that are not above zero.
    val target = seconds.trim().toIntOrNull()?.takeIf { it > 0 }
    return if (target == null) trimmed else "$trimmed\n目标时长：约 $target 秒。"
}

// ---------- the page ----------

/** 创作页：按会话状态切换成片、生产中、对话三种形态。*/
@Composable
fun CreationScreen(
    env: AppEnv,
    project: Project,
    onBack: () -> Unit,
    onSettings: () -> Unit,
) {
    // Keyed by project id, so the same session object is reused across recompositions and a new
    // one is made only when the project changes.
    val session = remember(project.id) { env.creationSession(project) }

    // Each collected flow recomposes the page when it changes; state alone decides which body and
    // which input controls are shown.
    val state by session.state.collectAsState()
    val document by session.document.collectAsState()
    val notice by session.notice.collectAsState()
    val steps by session.steps.collectAsState()
    val liveText by session.liveText.collectAsState()
    val sceneStatus by session.sceneStatus.collectAsState()
    var input by remember { mutableStateOf("") }

    // 会话的后台工作跑在按项目记住的 work 作用域上；离开页面时停下并取消。
    val work = remember(project.id) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // The session is registered (so quitting sees its work) and started or resumed; leaving the
    // page cancels the work scope, which stops generation.
    DisposableEffect(work) { openCreationEffect(env, project, session, work) }

    // 成片文件 + 播放器：进 Ready 时合成一次（创作目录 creation/ 下缓存，
    // 重开直接复用）；整个创作页离开时关闭播放器。
    var built by remember { mutableStateOf<File?>(null) }
    // Set instead of a player when the version's scene files are missing or composing throws; the
    // player box then shows this text.
    var buildError by remember { mutableStateOf<String?>(null) }
    // Closed and cleared both when a new Ready version arrives and when the session's
    // DisposableEffect ends.
    var player by remember { mutableStateOf<VideoPlayer?>(null) }
    // Counts compose runs, so only the latest one clears the "compose" work flag.
    var composeRun by remember { mutableStateOf(0) }
    // 导出状态。
    // exportFile = 最近一次导出的文件，null 仅当"还没导出过"。
    var exporting by remember { mutableStateOf(false) }
    // A null value hides the status row under the header; a non-null value shows it, with open
    // buttons only while exportFile is also set.
    var exportStatus by remember { mutableStateOf<String?>(null) }
    var exportFile by remember { mutableStateOf<File?>(null) }
    // 最近一次导出成功时刻；exportNow 先取该时刻，1.5s 后刷新为当前时间，供导出按钮判断状态。
    var lastExportedAt by remember { mutableStateOf<Long?>(null) }
    var exportNow by remember { mutableStateOf(0L) }
    // Keyed on lastExportedAt, so each successful export restarts this effect and cancels any
    // pending delay. Example: a success at t sets exportNow to t at once, then to roughly t+1500
    // after the delay. When lastExportedAt is reset to null, the effect returns without touching
    // exportNow.
    LaunchedEffect(lastExportedAt) {
        val at = lastExportedAt ?: return@LaunchedEffect
        exportNow = at
        delay(1500)
        exportNow = System.currentTimeMillis()
    }

    // Null for every non-Ready state; it keys the compose effect and gates the export controls in
    // the input row.
    val ready = state as? CreationSession.State.Ready
    // Keyed by the Ready version's id, so composing runs once per new version. When the state
    // leaves Ready, the key becomes null and the in-flight compose is cancelled; the restarted
    // effect then returns at once.
    LaunchedEffect(ready?.version?.id) {
        val v = ready?.version ?: return@LaunchedEffect
        // 版本变了就清掉旧成片与播放器，重新合成。
        built = null; buildError = null; lastExportedAt = null
        player?.close(); player = null
        // A null result means some scene file is gone; the effect stops before the compose flag is
        // set, so no page work is left registered.
        val inputs = session.composerInputs(v)
        if (inputs == null) {
            buildError = "有几场的画面文件不在了，在下面说一句「重新生成」。"
            return@LaunchedEffect
        }
        // The version id is part of the name, so each version gets its own cached file; reopening
        // the page for the same version finds the file and skips composing.
        val file = File(session.workDirectory, "creation/preview/creation-${v.id}-r2.mp4")
        // 合成期间登记 PageWork("compose")。
        val run = ++composeRun
        // Set before the try, so the finally below always has a matching flag to clear.
        env.setPageWork(project.id, "compose", true)
        try {
            if (!file.isFile) {
                // musicFile is null when the storyboard's mood is the "none" mood, so the composer
                // gets no music track in that case.
                env.creationComposer.compose(
                    inputs = inputs, captionStyleID = v.storyboard.captionStyleID,
                    workDirectory = session.workDirectory,
                    musicFile = creationMusicFile(v.storyboard.musicMood)?.absolutePath,
                    outputPath = file.path,
                )
            }
            // 预览用的副本交给 playbackSource 选出实际播放的文件。
            val copy = previewCopyOf(file)
            // Opened before built is set, so the summary line under the player appears only once a
            // player exists.
            player = VideoPlayer.open(playbackSource(file, copy))
            built = file
        } catch (e: CancellationException) {
            // Coroutine cancellation on the JVM uses this exception type. It is rethrown so that
            // leaving Ready or the page cancels cleanly instead of showing up as a build error.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's toString when it has no message.
            buildError = "成片没合成出来：${e.message ?: "$e"}"
        } finally {
            // This runs on success, failure and cancellation, so the "compose" page work is always
            // cleared, by the latest run: one replaced by a newer version may end after it began.
            if (composeRun == run) env.setPageWork(project.id, "compose", false)
        }
    }
    // Keyed by the session, so the player is closed when the page leaves composition or a
    // different project's session replaces this one.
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
        if (!Ffmpeg.isAvailable) {
            // Shown as a warning only; the rest of the page still renders and the session still
            // starts.
            Text(
                "没有找到 FFmpeg：画面渲染和成片合成都要用它，请先装好。",
                color = Paper.redPen, modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Session notices are shown in red whenever non-null.
        notice?.let {
            Text(it, color = Paper.redPen, modifier = Modifier.padding(top = 8.dp))
        }
        // The open actions are wrapped in runCatching, so a platform without desktop support, or a
        // moved file, fails silently instead of crashing the page.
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
        // weight(1f) gives the body all the height left between the header rows and the input row.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The else branch covers Idle, Thinking, StoryboardReady, Question, Failed and any
            // other state, each of which ConversationBody renders on its own.
            when (val s = state) {
                is CreationSession.State.Ready -> ReadyBody(
                    version = s.version, document = document, hasVoice = session.hasVoice,
                    player = player, built = built, buildError = buildError,
                )
                // currentVersion may be null, in which case ProducingBody shows no scene rows.
                CreationSession.State.Producing -> ProducingBody(document.currentVersion, sceneStatus)
                else -> ConversationBody(
                    idea = session.idea,
                    hasVoice = session.hasVoice,
                    state = s,
                    document = document,
                    steps = steps,
                    live = liveText,
                    onApprove = { work.launch { ApproveCreationSession(session).run() } },
                    onRetry = { work.launch { RetryCreationSession(session).run() } },
                )
            }
        }

        // 底部输入：对话阶段=说一句回答；Ready/Failed=下一步指令。
        val canType = state is CreationSession.State.Question ||
            state is CreationSession.State.Ready ||
            state is CreationSession.State.StoryboardReady ||
            state is CreationSession.State.Failed
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Enabled only in Question, Ready, StoryboardReady and Failed; in the other states,
            // typed text stays in the field but cannot be edited or sent.
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                enabled = canType, singleLine = false, maxLines = 3, modifier = Modifier.weight(1f),
                placeholder = { InputPlaceholder(session.state.collectAsState()) },
                leadingIcon = { Text("›") },
                colors = paperInputColors(),
            )
            Spacer(Modifier.width(8.dp))
            // Whitespace-only input cannot be sent even in a typing state.
            val canSend = canType && input.isNotBlank()
            // The text is taken and the field cleared before any work is launched, so a second
            // click cannot resend the same text.
            PaperButton(onClick = {
                val text = input
                if (text.isNotBlank()) {
                    input = ""
                    // The state at click time picks the route. Ready sends a revision request,
                    // while every other state goes through SubmitCreationInput with that captured
                    // state.
                    val current = state
                    if (current is CreationSession.State.Ready) {
                        work.launch { session.revise(text) }
                    } else {
                        work.launch { SubmitCreationInput(current, session, text).run() }
                    }
                }
            }, enabled = canSend) { Text("发送") }
            // 仅在确实有上一版可回时出现。
            if (session.canRevert) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { work.launch { RevertCreationSession(session).run() } }) { Text("撤销上一步") }
            }
            // Export controls exist only in Ready; leaving Ready removes them even while an export
            // coroutine is still running on the work scope.
            if (ready != null) {
                // Null until composing succeeds; the picker callback returns without exporting
                // while it is null.
                val file = built
                // Shown only after at least one success and while no export is running. exportFile
                // itself is kept, so the status row above can still open it.
                val exportedFile = exportFile.takeUnless { lastExportedAt == null || exporting }
                if (exportedFile != null) {
                    Spacer(Modifier.width(8.dp))
                    Text("已导出：${exportedFile.name}",
                        color = Paper.redPen, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    TextButton(onClick = { runCatching { Desktop.getDesktop().open(exportedFile.parentFile) } }) { Text("定位到 Finder") }
                }
                Spacer(Modifier.width(8.dp))
                // Button enablement and label come from whether a composed file exists, whether an
                // export is running, and the two export timestamps.
                val exportBtn = exportButtonState(
                    hasSource = file != null,
                    exporting = exporting,
                    lastExportedAt = lastExportedAt,
                    exportNow = exportNow,
                )
                // 导出：先选目标路径，再把已合成的成片转存过去。
                val picker = rememberExportPicker { target ->
                    val source = file ?: return@rememberExportPicker
                    // Used when the copy finishes without an exception but the target file is not
                    // there afterwards.
                    val failed = "成片没导成功。"
                    // Runs on the page's work scope, so leaving the page cancels the export. The
                    // finally still clears the exporting state and the "export" flag on success,
                    // failure and cancellation.
                    work.launch {
                        exporting = true
                        exportStatus = null
                        env.setPageWork(project.id, "export", true)
                        try {
                            // Runs on the IO dispatcher because the copy blocks. The result is
                            // true only if the target exists as a file afterwards.
                            val ok = withContext(Dispatchers.IO) { transferExport(source, target) }
                            // Only a success records the target, shows its name and stamps
                            // lastExportedAt, which in turn restarts the export timestamp effect.
                            if (ok) { exportFile = target; exportStatus = target.name; lastExportedAt = System.currentTimeMillis() }
                            else exportStatus = failed
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            exportStatus = "成片没保存出来：${e.message ?: "$e"}"
                        } finally {
                            exporting = false
                            env.setPageWork(project.id, "export", false)
                        }
                    }
                }
                // Composed next to the button so the picker's overwrite confirmation can appear
                // before the export callback runs.
                ExportOverwriteDialog(picker)
                // The picker gets a name suggested from the project name; the chosen target
                // reaches the callback above.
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

// Conversation body: the idea, the chat messages and the current session state.
@Composable
private fun ConversationBody(
    idea: String,
    hasVoice: Boolean,
    state: CreationSession.State,
    document: CreationDocument,
    steps: List<String>,
    live: String,
    onApprove: () -> Unit,
    onRetry: () -> Unit,
) {
    // One scroll state is shared by the column and the scrollbar so they stay in step.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        // The 14dp end padding leaves room for the 8dp scrollbar drawn over the right edge.
        Column(
            Modifier.fillMaxSize().widthIn(max = 900.dp)
                .verticalScroll(scroll).padding(end = 14.dp),
        ) {
            // 用户原话
            MarginNote("你的想法")
            Text(idea, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyLarge)

            // 对话轨迹
            document.messages.forEach { msg ->
                val who = when (msg.role) {
                    // SYSTEM messages get an empty label, so their text is shown without a margin
                    // note above it.
                    ChatRole.USER -> "你说"; ChatRole.DIRECTOR -> "编导"; ChatRole.EDITOR -> "生成"; ChatRole.SYSTEM -> ""
                }
                if (who.isNotEmpty()) MarginNote(who)
                Text(msg.text, Modifier.padding(bottom = 12.dp), style = MaterialTheme.typography.bodyLarge)
            }

            // 当前阶段
            when (state) {
                CreationSession.State.Idle ->
                    Text("准备中…", color = Paper.muted)

                CreationSession.State.Thinking -> {
                    Text("编导在写分镜…", style = MaterialTheme.typography.bodyLarge)
                    steps.forEach { Text("· $it", color = Paper.muted) }
                    if (live.isNotEmpty()) {
                        // Only the last 600 characters of the streamed text are shown, so a long
                        // stream does not grow the page without bound.
                        Text(
                            live.takeLast(600), Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Paper.ink, trackColor = Paper.rule,
                    )
                }

                // 主动作：通过
                is CreationSession.State.StoryboardReady -> {
                    // Expanded by default here so the storyboard can be read before approving.
                    StoryboardCard(state.version, hasVoice)
                    Spacer(Modifier.height(12.dp))
                    // Approving launches ApproveCreationSession on the page's work scope, so
                    // leaving the page cancels it.
                    PaperButton(onClick = onApprove) { Text("通过并生成") }
                    Text(
                        "不满意就在下面跟编导说，改完再放行。", Modifier.padding(top = 6.dp),
                        color = Paper.muted,
                    )
                }

                is CreationSession.State.Question -> {
                    Text("编导问：", style = MaterialTheme.typography.labelMedium)
                    Text(state.text, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
                }

                is CreationSession.State.Failed -> {
                    Text(state.message, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    // Retry runs RetryCreationSession on the same work scope.
                    PaperButton(onClick = onRetry) { Text("重试") }
                }

                // 其余状态此处不显示内容
                else -> {}
            }
        }
        // The scrollbar is drawn over the right edge of the outer box, separate from the scrolling
        // column.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            style = LocalScrollbarStyle.current.copy(
                thickness = 8.dp,
                unhoverColor = Paper.rule,
                hoverColor = Paper.muted,
            ),
        )
    }
}

// --- Producing: walk the storyboard scene by scene ---------------------------

@Composable
private fun ProducingBody(version: CreationVersion?, sceneStatus: List<String>) {
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
    ) {
        MarginNote("正在逐场生成")
        Text(
            "离开这一页就会停下来；已经做好的都留着，回来接着做。",
            color = Paper.muted,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // A null version or storyboard gives an empty scene list, leaving only the header, footer
        // note and progress bar.
        val scenes = version?.storyboard?.scenes ?: emptyList()
        scenes.forEachIndexed { i, scene ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                Text("${i + 1}.", Modifier.width(28.dp), style = MaterialTheme.typography.labelMedium)
                Column(Modifier.weight(1f)) {
                    // Narrated scenes show their narration; others fall back to the overlay text, then the purpose.
                    Text(
                        if (scene.hasNarration) scene.narration else scene.overlayText ?: scene.purpose,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "${scene.durationSeconds} 秒 · ${scene.visualPrompt}",
                        color = Paper.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Statuses are matched to scenes by index; a scene with no status entry yet shows
                // an empty label.
                Text(
                    sceneStatus.getOrElse(i) { "" },
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            HorizontalDivider(color = Paper.rule)
        }
        Text(
            "生视频每场约 1–3 分钟；出图和文字卡几秒钟。",
            color = Paper.muted,
            modifier = Modifier.padding(top = 12.dp),
        )
        // No progress value is passed, so the bar is indeterminate and does not track scene
        // completion.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Paper.ink,
            trackColor = Paper.rule,
        )
    }
}

@Composable
private fun ReadyBody(
    version: CreationVersion, document: CreationDocument,
    hasVoice: Boolean, player: VideoPlayer?, built: File?, buildError: String?,
) {
    // Remembered here, so the scene list keeps its scroll position while the body recomposes.
    val scroll = rememberScrollState()
    // BoxWithConstraints supplies maxHeight, which readyBodyContent uses to size the player.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The player sits on top, sized from the available height; the record scrolls below it.
        readyBodyContent(built, version, document, scroll, player, buildError, hasVoice)
    }
}

/** Summary line: total duration · scene count · tier summary · caption style. */
fun creationSummary(version: CreationVersion, scenes: Map<String, SceneAsset>): String {
    // A scene's length is the larger of its render length and its produced asset's seconds. A
    // scene whose key or asset is missing counts the render length against 0. Example: render 5.0
    // and asset 6.2 give 6.2, and these per-scene values are summed.
    val duration = version.storyboard.scenes.mapIndexed { i, scene ->
        val asset = version.sceneKeys.getOrNull(i)?.let { scenes[it] }
        maxOf(SceneProducer.renderSeconds(scene, null), asset?.seconds ?: 0.0)
    }.sum()
    // The four parts are joined with " · ": total clock time, scene count, tier summary and
    // caption style name.
    return listOf(
        "成片 ${clock(duration)}",
        "${version.storyboard.scenes.size} 场",
        CreationSession.tierSummary(version, scenes),
        "字幕 ${captionStyleName(version.storyboard.captionStyleID)}"
    ).joinToString(" · ")
}

/** Short Chinese label for a caption style id; unknown ids are returned unchanged. */
fun captionStyleName(id: String): String = when (id) {
    "bold" -> "粗黑描边"
    "bar" -> "底条"
    "clean" -> "干净白字"
    "none" -> "不加字幕"
    else -> id
}

// Storyboard card of one version: a header row that toggles the body, plus rows for title,
// message, audience, style, scenes, media, duration, opening and warnings.
@Composable
private fun StoryboardCard(version: CreationVersion, hasVoice: Boolean, initiallyExpanded: Boolean = true) {
    // Fold state is reset when the card shows another version.
    var expanded by remember(version.id) { mutableStateOf(initiallyExpanded) }
    // Storyboard fields are read from the version each recomposition; only the fold state is
    // remembered.
    val sb = version.storyboard
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.card, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clicking the header row toggles the body.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("编导的分镜", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Text(if (expanded) "收起 ▲" else "展开 ▼", color = Paper.muted, style = MaterialTheme.typography.labelMedium)
        }
        // The AI note stays visible even when the card is folded.
        if (version.aiNote.isNotEmpty()) Text(version.aiNote, style = MaterialTheme.typography.bodyLarge)
        if (expanded) {
            // An empty title is shown as a placeholder word instead of a blank row.
            CardRow("片名", sb.title.ifEmpty { "无" })
            CardRow("核心", sb.coreMessage)
            CardRow("受众", sb.audience)
            CardRow("风格", sb.style)
            CardRow("分场", sb.scenes.mapIndexed { i, s -> storyboardLine(i, s) }.joinToString("\n"))
            CardRow("画面 / 配音 / 配乐", mediaLine(version.tier.displayName, sb.voice, hasVoice, sb.musicMood))
            CardRow("预计时长", "约 ${clock(sb.estimatedSeconds)}")
            // The opening text falls back from headline to question to caption, taking the first
            // non-empty one, after the template name.
            sb.opening?.let { op ->
                CardRow("片头", "${op.template}「${op.headline.ifEmpty { op.question.ifEmpty { op.caption } }}」")
            }
            // Two known warning codes are shown as readable sentences; any other code is shown as
            // its raw string.
            if (version.warnings.isNotEmpty()) {
                CardRow("App 修正记录", version.warnings.joinToString("\n") { w ->
                    when (w) {
                        "script_trimmed" -> "旁白已精简以贴合时长（App 兜底）"
                        "missing_cta" -> "缺少结尾动作，已由程序补上"
                        else -> w
                    }
                })
            }
        }
    }
}

// 发起创作弹窗主体：写下想做什么与目标时长，确认后交给编导。
@Composable
private fun CreationIdeaDialogContent(
    idea: MutableState<String>,
    seconds: MutableState<String>,
    onClose: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Fixed width, so the dialog keeps its size whatever the idea text length.
    Column(
        Modifier.width(520.dp).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("说说你想做什么", color = Paper.ink,
            fontFamily = Songti, fontSize = 24.sp)
        Text("不用上传素材。写下想做的视频：讲什么、给谁看、多长。编导会先写分镜给你看，放行后 AI 逐场生成画面与配音。",
            style = MaterialTheme.typography.labelMedium, color = Paper.muted)

        // Multi-line and 160dp tall; nothing limits the idea's length here.
        OutlinedTextField(
            value = idea.value,
            onValueChange = { idea.value = it },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            placeholder = { Text("想做什么（必填）") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Paper.ink, unfocusedBorderColor = Paper.rule,
                cursorColor = Paper.redPen,
            ),
        )
        // 时长只留数字，最多三位。
        OutlinedTextField(
            value = seconds.value,
            onValueChange = { seconds.value = it.filter(Char::isDigit).take(3) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("目标时长（秒）") },
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onClose) { Text("取消", color = Paper.muted) }
            Spacer(Modifier.width(8.dp))
            // Enabled only for a non-blank idea; the seconds field is optional, and ideaText drops
            // it when empty or zero.
            PaperButton(
                onClick = { onSave(ideaText(idea.value, seconds.value)) },
                enabled = idea.value.isNotBlank(),
            ) { Text("下一步") }
        }
    }
}

// Rounded paper surface that hosts the idea dialog content.
@Composable
private fun CreationIdeaDialogSurface(
    idea: MutableState<String>,
    seconds: MutableState<String>,
    onClose: () -> Unit,
    onSave: (String) -> Unit
) {
    // Paper background and rounded corners wrap the content, since Dialog itself draws no surface.
    Surface(shape = RoundedCornerShape(12.dp), color = Paper.background) {
        CreationIdeaDialogContent(idea, seconds, onClose, onSave)
    }
}

// Registers the session with the environment, starts it, and tears it down when the screen leaves.
private fun DisposableEffectScope.openCreationEffect(
    env: AppEnv,
    project: Project,
    session: CreationSession,
    work: CoroutineScope
): DisposableEffectResult {
    // Registered before the start coroutine is launched, so the env already knows this project's
    // session when its work begins.
    env.openCreation(project.id, session)
    // Runs on the page's work scope, so leaving the page cancels start along with all later sends.
    work.launch { StartCreationSession(session).run() }
    // Cancelling the scope stops start and any pending sends before the session is unregistered
    // and the page's work cleared.
    return CreationDisposeEffect(work, env, project)
}

// Releases the preview player when the screen leaves.
private fun DisposableEffectScope.playerDisposeEffect(player: MutableState<out AutoCloseable?>): DisposableEffectResult {
    return onDispose {
        player.value?.close()
    }
}

private fun updateInput(input: MutableState<String>, value: String) {
    input.value = value
}

// Placeholder of the input field, depending on what the session is waiting for.
@Composable
private fun InputPlaceholder(state: State<out CreationSession.State>) {
    // Reads the state passed in instead of the screen's captured value, so the placeholder text
    // follows the session's current state.
    Text(
        when (state.value) {
            is CreationSession.State.Question -> "回答编导…"
            is CreationSession.State.StoryboardReady -> "想改分镜就说…"
            is CreationSession.State.Ready -> "想怎么改？"
            is CreationSession.State.Failed -> "换个说法再发一次"
            else -> "对编导说点什么…"
        }
    )
}

// Sends the trimmed input to the session and clears the field.
private fun sendInput(
    work: CoroutineScope,
    input: MutableState<String>,
    state: State<out CreationSession.State>,
    session: CreationSession
) {
    val text = input.value.trim()
    input.value = ""
    val current = state.value
    work.launch { SubmitCreationInput(current, session, text).run() }
}

// Copies the rendered file to the chosen output and reports progress through the export states.
private fun startExport(
    env: AppEnv,
    project: Project,
    work: CoroutineScope,
    exporting: MutableState<Boolean>,
    exportStatus: MutableState<String>,
    exportFile: MutableState<File?>,
    file: File,
    lastExportedAt: MutableState<Long>,
    output: File
) {
    exporting.value = true
    exportStatus.value = "正在导出…"
    exportFile.value = null
    env.setPageWork(project.id, "export", true)
    work.launch {
        try {
            withContext(Dispatchers.IO) { file.copyTo(output, overwrite = true) }
            exportFile.value = output
            exportStatus.value = output.name
            lastExportedAt.value = System.currentTimeMillis()
        } catch (e: Exception) {
            exportStatus.value = e.message ?: e.toString()
        } finally {
            exporting.value = false
            env.setPageWork(project.id, "export", false)
        }
    }
}

@Composable
private fun RowScope.ExportButtonLabel(exportButton: ExportButtonState) {
    Text(exportButton.label)
}

// The body shown once a creation is ready, with its player, build status, summary and storyboard list.

@Composable
private fun BoxWithConstraintsScope.readyBodyContent(
    built: File?,
    version: CreationVersion,
    document: CreationDocument,
    scroll: ScrollState,
    player: VideoPlayer?,
    buildError: String?,
    hasVoice: Boolean,
) {
    // The player takes 55% of the available height; for example, 800dp available gives a 440dp
    // player, and the scene list gets what remains.
    val playerHeight = maxHeight * 0.55f
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxWidth().height(playerHeight).background(Paper.player, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The order matters: a player wins over an error, and with neither the box shows the
            // composing message.
            when {
                player != null -> VideoPlayerView(player, Modifier.fillMaxSize())
                buildError != null -> Text(buildError, color = Paper.highlight, modifier = Modifier.padding(16.dp))
                else -> Text("正在把每一场拼成成片…", color = Paper.muted)
            }
        }
        // The summary appears only after composing succeeds, because built is set only after the
        // player opens.
        if (built != null) {
            Text(creationSummary(version, document.scenes), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 10.dp))
        }
        // Only this inner column scrolls, so the player and summary stay fixed above it.
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(top = 12.dp)) {
            StoryboardCard(version, hasVoice = hasVoice, initiallyExpanded = false)
            Spacer(Modifier.height(16.dp))
            MarginNote("每一场")
            version.storyboard.scenes.forEachIndexed { index, scene ->
                val asset = version.sceneKeys.getOrNull(index)?.let { document.scenes[it] }
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // Seconds come from the produced asset when present, otherwise from the
                    // planned duration, rounded half away from zero; for example, 4.5 becomes 5.
                    // The asset's tier name is appended only when an asset exists.
                    Text(
                        "第 ${index + 1} 场 · ${scene.purpose} · ${(asset?.seconds ?: scene.durationSeconds.toDouble()).roundHalfAwayFromZero().toInt()} 秒" +
                            (asset?.tier?.displayName?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Narration wins; overlay text is shown only for scenes without narration, and
                    // a scene with neither shows just its visual prompt.
                    if (scene.hasNarration) {
                        Text(scene.narration, style = MaterialTheme.typography.bodyLarge)
                    } else if (scene.overlayText != null) {
                        Text("画面字「${scene.overlayText}」", style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(scene.visualPrompt, color = Paper.muted, style = MaterialTheme.typography.labelMedium)
                }
                HorizontalDivider(color = Paper.rule)
            }
        }
    }
}

private fun storyboardCardLine(value: String): CharSequence {
    return "- " + value
}

/**
 * Example: index 0, purpose "opening", 5 seconds, no narration or overlay, prompt "sea" gives "1.
 * opening · 5 秒 · 画面「sea」"; narration and overlay parts are inserted before the prompt when
 * present.
 */
fun storyboardLine(index: Int, scene: StoryboardScene): String {
    var text = "${index + 1}. ${scene.purpose} · ${scene.durationSeconds} 秒"
    if (scene.hasNarration) text += " · 旁白「${scene.narration}」"
    scene.overlayText?.let { text += " · 画面字「$it」" }
    text += " · 画面「${scene.visualPrompt}」"
    return text
}

// 档位 / 配音 / 配乐，拼成一行。
fun mediaLine(tier: String, voice: String, hasVoice: Boolean, musicMood: String): String = "$tier / ${voiceName(voice, hasVoice)} / ${musicName(musicMood)}"

/**
 * The "none" mood is checked first, so MusicLibrary.mood is only asked for the display name of
 * other moods.
 */
fun musicName(musicMood: String): String {
    if (MusicLibrary.isNone(musicMood)) return "无"
    return MusicLibrary.mood(musicMood).displayName
}

// 这个心情对应的配乐文件；选了「无」就没有配乐。
fun creationMusicFile(musicMood: String): File? {
    // The "none" mood yields no file; other moods are resolved to a track file by MusicTracks.
    if (MusicLibrary.isNone(musicMood)) return null
    return MusicTracks.file(MusicLibrary.mood(musicMood))
}

/**
 * A missing voice binding takes precedence over the voice value; any voice other than "male" reads
 * as the female voice.
 */
fun voiceName(voice: String, hasVoice: Boolean): String = when {
    !hasVoice -> "没绑配音，只出字幕"
    voice == "male" -> "男声"
    else -> "女声"
}

// 卡片里的一行：标签 + 正文。
@Composable
private fun CardRow(label: String, value: String) {
    // Label above value; the value keeps its line breaks, which the scene and warning rows rely
    // on.
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Paper.muted)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

// 批注：红笔字、小一号，底下留一点空。
@Composable
private fun MarginNote(text: String) {
    // Used for speaker labels and section headings in the conversation and ready bodies.
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = Paper.redPen,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** 把已合成的成片原子地转存到 [target]；转存后目标在就算成功。 */
internal fun transferExport(source: File, target: File): Boolean {
    // Errors thrown by the copy are not caught here and reach the caller. Success is judged only
    // by whether the target exists as a file afterwards.
    copyAtomically(source, target)
    return target.isFile
}
