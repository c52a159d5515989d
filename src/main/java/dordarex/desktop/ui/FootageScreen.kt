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
import dordarex.desktop.platform.MusicTracks
import dordarex.protocol.MusicSpec
import dordarex.session.MusicSource
import dordarex.protocol.ChatRole
import dordarex.protocol.FootageDocument
import dordarex.protocol.FootagePlan
import dordarex.protocol.FootageDiagnosis
import dordarex.protocol.FootageBrief
import dordarex.protocol.FootageDraftLine
import dordarex.protocol.FootageIndex
import dordarex.protocol.PlacedRange
import dordarex.protocol.SegmentKind
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.ScrollState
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
    val stateHolder = session.state.collectAsState()
    val state by stateHolder
    val document by session.document.collectAsState()
    val notice by session.notice.collectAsState()
    val noticeIsError by session.noticeIsError.collectAsState()
    val steps by session.steps.collectAsState()
    val live by session.liveText.collectAsState()
    val previewFrame by session.previewFrame.collectAsState()

    val input = remember { mutableStateOf("") }

    // The project's own work scope, kept per project.
    val work = remember(project.id) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // The session is registered with env and started; leaving the page cancels the work scope,
    // which stops the reading, and clears the page's work.
    DisposableEffect(work) { footageSessionEffect(env, project, session, work) }

    // The frame currently being read, decoded off the UI thread, so the wait shows real material.
    var perceivedFrame by remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(previewFrame) {
        // A missing file or a failed decode leaves the previous frame on screen instead of
        // blanking it.
        val file = previewFrame?.let { File(it) }?.takeIf { it.isFile } ?: return@LaunchedEffect
        val bitmap = withContext(Dispatchers.IO) {
            loadImageBitmap(file)
        }
        if (bitmap != null) perceivedFrame = bitmap
    }

    // The rendered timeline: composed whenever a new plan lands.
    val built = remember { mutableStateOf<File?>(null) }
    val segments = remember { mutableStateOf<List<TimelineSegment>>(emptyList()) }
    val buildError = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<VideoPlayer?>(null) }
    // Counts compose runs, so only the latest one clears the "compose" work flag.
    val composeRun = remember { mutableStateOf(0) }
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
    // Keyed on the export time. For 1500 ms exportNow equals that time, then it jumps to the
    // current clock, so exportButtonState sees whether the post-export window has passed. For
    // example, if an export lands at t, exportNow is t until t+1500 and about t+1500 afterwards.
    LaunchedEffect(lastExportedAt.value) {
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
        // A plan with no current version always writes to footage-draft.mp4 and is composed
        // afresh, since that file may hold an earlier draft. For version "v3" the path is
        // footage/preview/footage-v3.mp4 under the work directory.
        val file = File(session.workDirectory, "footage/preview/footage-$versionID.mp4")
        val run = ++composeRun.value
        env.setPageWork(project.id, "compose", true)
        try {
            val placed: List<TimelineSegment> = if (file.isFile && document.currentVersionID != null) {
                // Already composed: only lay out the timeline.
                val titleSeconds = if (!plan.title.isNullOrBlank()) footageTitleSeconds else 0.0
                FootageFfmpegComposer.timeline(resolved.ranges, titleSeconds)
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
            // on. A run replaced by a newer plan may end after that one began, and leaves the flag
            // to it.
            if (composeRun.value == run) env.setPageWork(project.id, "compose", false)
        }
    }

    // Closes whichever player is current when the session changes or the screen is disposed.
    DisposableEffect(session) { playerEffect(player) }
    val scroll = rememberScrollState()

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
        if (!Ffmpeg.isAvailable) {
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
                    built = built.value,
                    plan = current.plan,
                    segments = segments.value,
                    player = player.value,
                    buildError = buildError.value,
                    scroll = scroll,
                    document = document,
                    workDirectory = session.workDirectory,
                    currentTime = if (player.value != null) playerPosition else -1.0,
                    onSeek = { value: Double -> player.value?.let { existing -> seekAndPlay(existing, value) } },
                    note = current.note,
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
                    { option: CutOption -> selectOption(work, session, option) },
                    { work.launch { approveBrief(session) } },
                    { work.launch { retryPerception(session) } },
                )
            }
        }

        // Input is open while waiting for a goal, a question, options, a brief awaiting approval
        // or a ready cut, and after a failure once indexes exist.
        val canType = state is FootageSession.State.AwaitingGoal ||
            state is FootageSession.State.Question ||
            state is FootageSession.State.BriefReady ||
            state is FootageSession.State.Ready ||
            state is FootageSession.State.OptionsReady ||
            (state is FootageSession.State.Failed && session.hasIndexes)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { value: String -> updateInput(input, value) },
                modifier = Modifier.weight(1f),
                enabled = canType,
                placeholder = { FootageStateHint(stateHolder) },
                leadingIcon = { Text("›") },
                maxLines = 3,
                colors = paperInputColors(),
            )
            Spacer(Modifier.width(8.dp))
            val hasText = canType && input.value.isNotBlank()
            // The state is captured at click time, so the send gets the state the user typed
            // against even if it changes before the coroutine runs. The input is cleared at once.
            PaperButton({ submitInput(work, input, stateHolder, session) }, hasText) { Text("发送") }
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
                    // An existing target is replaced atomically; the status tells length, size and frame.
                    exportPicked(env, project, work, exporting, exportFailed, exportStatus, exportFile, source, lastExportedAt, target)
                }
                ExportOverwriteDialog(picker)
                PaperButton({ picker.choose(suggestedExportName(project.name)) }, exportButton.enabled) {
                    ExportLabel(exportButton)
                }
            }
        }
    }
}

// The disk path of the music file the spec points at. A library track is a bundled file, and a
// work-folder file is a file inside the work directory. Null when there is no music source or
// the library track's file cannot be found.
internal fun footageMusicFile(spec: MusicSpec?, workDirectory: String): String? =
    when (val source = FootageSession.musicSource(spec)) {
        is MusicSource.Library -> MusicTracks.file(source.mood)?.absolutePath
        is MusicSource.WorkFile -> java.io.File(workDirectory, source.fileName).path
        // Only the library branch checks that its file exists. A work-folder path is returned
        // whether or not that file is present.
        null -> null
    }

/**
 * 可滚动的对话区：消息 + 随状态切换的面板，右侧带竖向滚动条。
 */
@Composable
private fun FootageConversationBody(
    state: FootageSession.State,
    document: FootageDocument,
    steps: List<String>,
    live: String,
    canRetry: Boolean,
    onPick: (CutOption) -> Unit,
    onApprove: () -> Unit,
    onRetry: () -> Unit,
) {
    // This one scroll state drives both the column's verticalScroll and the scrollbar adapter, so
    // the bar tracks the content position.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().widthIn(max = 900.dp)
                .verticalScroll(scroll).padding(end = 14.dp)
        ) {
            // 先铺消息，有角色名的打边注。
            for (message in document.messages) {
                // The when covers every role, so a new role will not compile until it gets a label
                // here.
                val who = when (message.role) {
                    ChatRole.USER -> "你说"
                    ChatRole.DIRECTOR -> "编导"
                    ChatRole.EDITOR -> "剪辑师"
                    // SYSTEM maps to an empty label, so its text is shown without a margin note.
                    ChatRole.SYSTEM -> ""
                }
                if (who.isNotEmpty()) FootageMarginNote(who)
                Text(message.text, style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(bottom = 12.dp))
            }
            // 其后是一块状态相关面板。
            when (state) {
                is FootageSession.State.OptionsReady -> {
                    CutOptionsCard(state.diagnosis, onPick)
                }
                is FootageSession.State.BriefReady -> {
                    FootageBriefCard(state.brief, state.note)
                    Spacer(Modifier.height(12.dp))
                    PaperButton(onClick = onApprove) { Text("就用这个 Brief，开始剪") }
                    Text("不满意就在下面跟编导说，改完再放行。", color = Paper.muted,
                        modifier = Modifier.padding(top = 6.dp))
                }
                // These states carry no data and are matched as objects. States with no branch
                // here show only the messages, with no panel.
                FootageSession.State.AwaitingGoal -> {
                    Text("素材看完了。", style = MaterialTheme.typography.bodyLarge)
                    Text("在下面告诉编导你想剪成什么样：给谁看、多长、发哪里。",
                        color = Paper.muted)
                }
                FootageSession.State.Diagnosing -> {
                    // The three working states share one view and differ only in the headline.
                    FootageWorking("编导在看素材…", steps, live)
                }
                FootageSession.State.Thinking -> {
                    FootageWorking("编导在想方案…", steps, live)
                }
                FootageSession.State.Planning -> {
                    FootageWorking("剪辑师在剪…", steps, live)
                }
                is FootageSession.State.Question -> {
                    Text("编导问：", style = MaterialTheme.typography.labelMedium)
                    Text(state.text, style = MaterialTheme.typography.bodyLarge, color = Paper.redPen)
                }
                is FootageSession.State.Failed -> {
                    Text(state.message, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    // Without canRetry the error message stands alone with no action.
                    if (canRetry) PaperButton(onClick = onRetry) { Text("重试") }
                }
                else -> {}
            }
        }
        // The scrollbar is a Box sibling pinned to the right edge and drawn over the column, which
        // is why the column keeps a 14.dp end padding for the 8.dp bar.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            style = LocalScrollbarStyle.current.copy(
                thickness = 8.dp,
                unhoverColor = Paper.rule, hoverColor = Paper.muted,
            ),
        )
    }
}

@Composable
private fun FootageWorking(title: String, steps: List<String>, live: String) {
    Text(text = title, style = MaterialTheme.typography.bodyLarge)
    steps.forEach { step ->
        Text(text = "· $step", color = Paper.muted)
    }
    if (live.isNotEmpty()) {
        // Only the tail of the live log is shown.
        Text(
            text = live.takeLast(600),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // There is no progress value, so the bar stays indeterminate.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = Paper.ink,
        trackColor = Paper.rule,
    )
}

fun footageSummary(plan: FootagePlan, segments: List<TimelineSegment>): String {
    // The last segment's end is used as the total length, and an empty list shows a clock of 0.0.
    val total = clock(segments.lastOrNull()?.end ?: 0.0)
    return listOf("成片 $total", "${plan.segments.size} 段", "字幕 ${captionStyleName(plan.captionStyleID)}", "配乐 ${footageMusicName(plan)}")
        .joinToString(" · ")
}

fun footageMusicName(plan: FootagePlan): String = when (val source = FootageSession.musicSource(plan.music)) {
    is MusicSource.Library -> source.mood.displayName
    is MusicSource.WorkFile -> plan.musicMood.ifEmpty { "无" }
    // An absent music source and a work file with an empty mood both display "无".
    null -> "无"
}

// Card listing the cut options of a footage diagnosis; tapping an option hands it to onPick.
@Composable
fun CutOptionsCard(diagnosis: FootageDiagnosis, onPick: (CutOption) -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Paper.card, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The count comes from the same list that is rendered below, so it always matches the
            // number of items shown.
            FootageMarginNote("编导看完素材，给你 ${diagnosis.options.size} 种剪法")
            diagnosis.options.forEachIndexed { index, option ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onPick(option) }
                        .background(Paper.background, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "${index + 1}. ${option.title}",
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "约 ${clock(option.targetDurationSeconds.toDouble())}",
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                    Text(
                        option.pitch,
                        style = MaterialTheme.typography.labelMedium,
                        color = Paper.muted,
                    )
                    // The extras line is left out entirely when neither sources nor mood are set.
                    cutOptionExtras(option)?.let { extra ->
                        Text(
                            extra,
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                }
            }
        }
        Text(
            "不想要这几种？直接在下面说你想怎么剪。",
            style = MaterialTheme.typography.labelMedium,
            color = Paper.muted,
        )
    }
}

// Joins the sources used and the music mood of an option into one line, or null when both are empty.
fun cutOptionExtras(option: CutOption): String? {
    val uses = option.usesSources.takeIf { it.isNotEmpty() }?.joinToString("、")
    val mood = option.musicMood.takeIf { it.isNotEmpty() }
    // listOfNotNull drops a missing part, so the " · " separator only appears when both parts
    // exist. With usesSources ["A", "B"] and an empty musicMood, the result is "用 A、B". The final
    // takeIf turns an empty join into null.
    return listOfNotNull(uses?.let { "用 $it" }, mood?.let { "配乐 $it" })
        .joinToString(" · ")
        .takeIf { it.isNotEmpty() }
}

// The footage brief card: lays out a brief's details and lets the reader expand or collapse them.
@Composable
fun FootageBriefCard(brief: FootageBrief, note: String, initiallyExpanded: Boolean = true) {
    // 方案默认展开，但可以收起.
    var expanded by remember(brief) { mutableStateOf(initiallyExpanded) }
    Column(
        Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The whole header row toggles, not just the arrow label.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("编导的方案", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
            // The weighted spacer pushes the toggle label to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                if (expanded) "收起 ▲" else "展开 ▼",
                color = Paper.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (note.isNotEmpty()) Text(note, style = MaterialTheme.typography.bodyLarge)
        // Expanded state is keyed on brief, so passing a different brief resets it to
        // initiallyExpanded. The note above stays visible even when collapsed.
        if (expanded) {
        FootageCardRow("核心", brief.coreMessage)
        FootageCardRow("受众", brief.audience)
        if (brief.structure.isNotEmpty()) {
            // Numbering is 1-based, e.g. ["hook", "payoff"] becomes "1. hook\n2. payoff".
            FootageCardRow("结构", brief.structure.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n"))
        }
        // 草案逐行展示；字幕/标题/配乐三项合成一行。
        if (brief.scriptDraft.isNotEmpty()) {
            FootageCardRow("草案", brief.scriptDraft.joinToString("\n") { line ->
                draftLine(line)
            })
        }
        // Duration is always shown, even when zero.
        FootageCardRow("时长", "约 ${clock(brief.targetDurationSeconds.toDouble())}")
        // An empty title or music mood shows "无" so the slot never reads blank.
        FootageCardRow(
            "字幕 / 标题 / 配乐",
            "${captionStyleName(brief.captionStyle)} / ${brief.title.ifEmpty { "无" }} / ${brief.musicMood.ifEmpty { "无" }}",
        )
        if (brief.visualNotes.isNotEmpty()) FootageCardRow("画面", brief.visualNotes)
        }
    }
}

// Builds the one-line text summary of a footage draft line: its source ID,
// shot and sentence references, optional overlay text, and its purpose.
fun draftLine(line: FootageDraftLine): String = buildString {
    append(line.sourceID).append(' ')
    // Empty shot or sentence lists add no brackets, so a missing group leaves no trace.
    if (line.shots.isNotEmpty()) append("⟦").append(line.shots.joinToString(",")).append("⟧")
    if (line.sentences.isNotEmpty()) append("⟨").append(line.sentences.joinToString(",")).append("⟩")
    // A null overlay adds nothing, not even its space.
    line.overlayText?.let { append(" 「").append(it).append("」") }
    append(" · ").append(line.purpose)
}

// Draws the footage script: a margin note where each plan segment begins, then the speech text
// or shot row for each timeline segment, with a click target that seeks when a seek callback is given.
@Composable
fun FootageScriptView(
    plan: FootagePlan,
    segments: List<TimelineSegment>,
    indexes: Map<String, FootageIndex>,
    workDirectory: String,
    currentTime: Double,
    onSeek: ((Double) -> Unit)?,
) {
    FootageMarginNote("镜头文稿")
    // A margin note is emitted only when segmentIndex differs from the previous timeline
    // segment's, so a plan segment split by other segments gets a note each time it resumes.
    segments.forEachIndexed { segmentPosition, segment ->
        if (segmentPosition == 0 ||
            segments[segmentPosition - 1].range.segmentIndex != segment.range.segmentIndex
        ) {
            // An index outside plan.segments gives a blank beat instead of throwing; the label is
            // 1-based, so segmentIndex 0 shows as 1.
            val beat = plan.segments.getOrNull(segment.range.segmentIndex)?.purpose ?: ""
            FootageMarginNote("第 ${segment.range.segmentIndex + 1} 段 · $beat")
        }
        // Half-open interval, so when one segment's end equals the next one's start, only the
        // later segment is highlighted at that shared time.
        val isNow = currentTime >= segment.start && currentTime < segment.end
        // Background and clickable come before padding, so the highlight and the click target
        // cover the padded area too.
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(if (isNow) Modifier.background(Paper.highlight, RoundedCornerShape(4.dp)) else Modifier)
            .then(if (onSeek != null) Modifier.clickable { onSeek(segment.start) } else Modifier)
            .padding(horizontal = 6.dp, vertical = 4.dp)
        when (segment.range.kind) {
            PlacedRange.Kind.SPEECH -> Text(
                text = speechText(segment, indexes),
                modifier = rowModifier,
                style = MaterialTheme.typography.bodyLarge,
            )
            PlacedRange.Kind.SHOT -> Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShotThumbnail(shotThumbnailPath(plan, segment, indexes, workDirectory))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = shotLabel(plan, segment),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The overlay line is drawn only when overlayText is non-null.
                    segment.range.overlayText?.let { overlay ->
                        Text(
                            text = "画面字「$overlay」",
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                }
            }
        }
    }
}

// The spoken text of a segment's clip: the transcript words from the clip's start word
// through its end word, formatted as a sentence in the transcript's locale.
internal fun speechText(segment: TimelineSegment, indexes: Map<String, FootageIndex>): String {
    val clip = segment.range.clip ?: return ""
    val transcript = indexes[segment.range.sourceID]?.transcript ?: return ""
    val words = transcript.words
    val start = clip.startWordIndex.coerceIn(0, words.size)
    // endWordIndex is inclusive, so +1 makes it exclusive for subList; start 3, end 5 takes words
    // 3, 4 and 5. Clamping to [start, size] keeps bad indexes from throwing.
    val end = (clip.endWordIndex + 1).coerceIn(start, words.size)
    // This is empty when the clip starts at or past the last word.
    if (end <= start) return ""
    return TranscriptFormatter.sentenceText(words.subList(start, end), transcript.locale)
}

// Label for a shots segment: "⟦6⟧" for a single shot, "⟦3–5⟧" for a shot range,
// followed by the rounded duration in seconds.
internal fun shotLabel(plan: FootagePlan, segment: TimelineSegment): String {
    val task = plan.segments.getOrNull(segment.range.segmentIndex)?.kind
    // A reversed range still prints low to high.
    val range = (task as? SegmentKind.Shots)?.let { s ->
        if (s.start == s.end) "⟦${s.start}⟧" else "⟦${minOf(s.start, s.end)}–${maxOf(s.start, s.end)}⟧"
    } ?: ""
    // Durations round half away from zero, so 2.5 shows as 3.
    return "镜头 $range · ${segment.range.duration.roundHalfAwayFromZero().toInt()} 秒"
}

// Path of the image of the first shot in a Shots segment's range, under the source's
// directory in the work directory. Null when the segment is not a Shots segment or the
// shot is not in the index.
internal fun shotThumbnailPath(
    plan: FootagePlan,
    segment: TimelineSegment,
    indexes: Map<String, FootageIndex>,
    workDirectory: String,
): String? {
    val task = plan.segments.getOrNull(segment.range.segmentIndex)?.kind as? SegmentKind.Shots ?: return null
    // minOf takes the lower bound even when the range is stored reversed, matching the label's
    // first number.
    val shot = indexes[segment.range.sourceID]?.shots?.getOrNull(minOf(task.start, task.end)) ?: return null
    // Slashes become underscores so the source ID forms one directory level; "a/b" maps to "a_b".
    val dir = segment.range.sourceID.replace("/", "_")
    return "$workDirectory/$dir/${shot.imagePath}"
}

// Shot thumbnail. Decoding is synchronous, so it is kept off the UI thread
// (Dispatchers.IO).
@Composable
private fun ShotThumbnail(path: String?) {
    // Keying on path resets the bitmap to null, so a changed path never shows the previous image.
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // A null path or missing file leaves the empty card.
        val file = path?.let { File(it) }?.takeIf { it.isFile } ?: return@LaunchedEffect
        bitmap = withContext(Dispatchers.IO) { loadShotThumbnail(file) }
    }
    Box(
        modifier = Modifier
            .size(72.dp, 48.dp)
            .background(Paper.card, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let { Image(BitmapPainter(it), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** One label/value row in the footage report card. */
@Composable
private fun FootageCardRow(label: String, value: String) {
    // Column stacks the muted label above its value rather than beside it.
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Paper.muted)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A small margin note in red pen. */
@Composable
private fun FootageMarginNote(text: String) {
    // Fixed 12sp ignores the theme's type scale; bottom padding leaves 2dp between consecutive
    // notes.
    Text(
        text,
        color = Paper.redPen,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** Marks whether the last export of this cut failed. */
private fun setExportFailed(exportFailedDelegate: MutableState<Boolean>, value: Boolean) {
    exportFailedDelegate.value = value
}

/** Where the last export landed. */
private fun exportFile(exportFileDelegate: MutableState<File?>): File? = exportFileDelegate.value

private fun setExportFile(exportFileDelegate: MutableState<File?>, file: File?) {
    exportFileDelegate.value = file
}

/** When [exportFile] was produced. */
private fun lastExportedAt(lastExportedAtDelegate: MutableState<Long?>): Long? = lastExportedAtDelegate.value

private fun setLastExportedAt(lastExportedAtDelegate: MutableState<Long?>, value: Long?) {
    lastExportedAtDelegate.value = value
}

private fun exportNow(exportNowDelegate: MutableState<Long>): Long = exportNowDelegate.value

private fun setExportNow(exportNowDelegate: MutableState<Long>, value: Long) {
    exportNowDelegate.value = value
}

/** Whether the brief card is expanded. */
private fun briefCardExpanded(expandedDelegate: MutableState<Boolean>): Boolean = expandedDelegate.value

private fun setBriefCardExpanded(expandedDelegate: MutableState<Boolean>, value: Boolean) {
    expandedDelegate.value = value
}

private fun shotThumbnailBitmap(bitmapDelegate: MutableState<ImageBitmap?>): ImageBitmap? = bitmapDelegate.value

private fun setShotThumbnailBitmap(bitmapDelegate: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    bitmapDelegate.value = bitmap
}

private fun DisposableEffectScope.footageSessionEffect(
    env: AppEnv,
    project: Project,
    session: FootageSession,
    work: CoroutineScope,
): DisposableEffectResult {
    // The session is registered with env before its work is launched, and onDispose gets the same
    // work scope, env and project.
    env.openFootage(project.id, session)
    work.launch { startSession(session) }
    return FootageWorkDisposable(work, env, project)
}

private fun DisposableEffectScope.playerEffect(
    playerDelegate: MutableState<VideoPlayer?>,
): DisposableEffectResult = PlayerDisposable(playerDelegate)

private fun seekAndPlay(p: VideoPlayer, seconds: Double) {
    p.seek(seconds)
    // The seek always happens, but play is called only when the player is not already playing, so
    // a running player is just repositioned.
    if (!p.playing.value) p.play()
}

/** Chooses [option] in the background. */
private fun selectOption(work: CoroutineScope, session: FootageSession, option: CutOption) {
    work.launch { chooseOption(session, option) }
}

private fun updateInput(inputDelegate: MutableState<String>, value: String) {
    inputDelegate.value = value
}

@Composable
private fun FootageStateHint(stateDelegate: State<FootageSession.State>) {
    val state = stateDelegate.value
    // Any state not listed here falls back to the general prompt.
    val placeholder = when (state) {
        is FootageSession.State.Question -> "回答编导…"
        is FootageSession.State.OptionsReady -> "不想要这几种？直接说你想怎么剪"
        is FootageSession.State.Ready -> "想怎么改？"
        is FootageSession.State.Failed -> "换个说法再发一次"
        else -> "告诉编导你想剪成什么样：给谁看、多长、发哪里"
    }
    Text(placeholder)
}

/** Sends the trimmed input for the current state and clears the field. */
private fun submitInput(
    work: CoroutineScope,
    inputDelegate: MutableState<String>,
    stateDelegate: State<FootageSession.State>,
    session: FootageSession,
) {
    val text = inputDelegate.value.trim()
    // The text is captured before the field is reset, so clearing the field cannot lose what gets
    // sent.
    inputDelegate.value = ""
    // The state is read now, not inside the coroutine, so the work answers the state shown when
    // the user submitted, even if it changes before the launch runs.
    val current = stateDelegate.value
    work.launch { sendInput(session, current, text) }
}

/** Starts exporting to the picked [output] file. */
private fun exportPicked(
    env: AppEnv,
    project: Project,
    work: CoroutineScope,
    exportingDelegate: MutableState<Boolean>,
    exportFailedDelegate: MutableState<Boolean>,
    exportStatusDelegate: MutableState<String?>,
    exportFileDelegate: MutableState<File?>,
    file: File,
    lastExportedAtDelegate: MutableState<Long?>,
    output: File,
) {
    // Every export flag is reset before launching, so an earlier failure or file is never shown
    // while this export runs.
    exportingDelegate.value = true
    setExportFailed(exportFailedDelegate, false)
    exportStatusDelegate.value = "正在导出…"
    setExportFile(exportFileDelegate, null)
    // The page is marked busy under the "export" key before the coroutine starts.
    env.setPageWork(project.id, "export", true)
    work.launch {
        exportFootage(
            file = file,
            output = output,
            env = env,
            project = project,
            exportFile = exportFileDelegate,
            exportStatus = exportStatusDelegate,
            lastExportedAt = lastExportedAtDelegate,
            exportFailed = exportFailedDelegate,
            exporting = exportingDelegate,
        )
    }
}

@Composable
private fun RowScope.ExportLabel(exportButton: ExportButtonState) {
    Text(exportButton.label)
}

/**
 * Shows the newest frame while footage is being read, with a status line and an indeterminate bar
 * under it.
 */
@Composable
private fun FootagePerceivingBody(
    message: String,
    frame: ImageBitmap?,
) {
    // Needs a parent with a bounded height. In an unbounded container maxHeight is infinite, so
    // the preview height is too.
    BoxWithConstraints {
        // 预览高度随可用高度变化，底下留出文案的位置
        val previewHeight = maxHeight * 0.55f
        // With maxHeight 600.dp the preview gets 330.dp and the text below shares the other
        // 270.dp. The Column does not scroll.
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(previewHeight)
                    .background(Paper.player, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null frame shows the opening placeholder instead of an empty box.
                if (frame != null) {
                    // Fit 不裁切：整帧可见
                    Image(
                        painter = BitmapPainter(frame),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text("正在打开素材…", color = Paper.muted)
                }
            }
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 12.dp),
            )
            // No progress value is given, so the bar only animates and shows no fraction.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = Paper.ink,
                trackColor = Paper.rule,
            )
            Text(
                "先转写旁白，再切镜头、逐个镜头截图。离开这一页就会停下来；" +
                    "已经看完的素材都留着，回来接着看。",
                color = Paper.muted,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/** Ready footage screen: the built reel's player on top, then the brief card and the script. */
@Composable
fun FootageReadyBody(
    built: File?,
    plan: FootagePlan,
    segments: List<TimelineSegment>,
    player: VideoPlayer?,
    buildError: String?,
    scroll: ScrollState,
    document: FootageDocument,
    workDirectory: String,
    currentTime: Double,
    onSeek: (Double) -> Unit,
    note: String,
) {
    // maxHeight is measured inside the 24dp padding, so an 848dp-tall area gives 800dp and a 440dp
    // player.
    BoxWithConstraints(Modifier.fillMaxSize().padding(24.dp)) {
        // The player takes a fixed share of the available height.
        val playerHeight = maxHeight * 0.55f
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier.fillMaxWidth().height(playerHeight).background(Paper.player, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters: a ready player wins even if an error is also set, the error shows
                // only when there is no player, and otherwise a build-in-progress message fills
                // the box.
                when {
                    player != null -> VideoPlayerView(player, Modifier.fillMaxSize())
                    buildError != null -> Text(buildError, Modifier.padding(16.dp), color = Paper.highlight)
                    else -> Text("正在把镜头拼成成片…", color = Paper.muted)
                }
            }
            // The summary line appears only once the built reel file exists, not while building or
            // after a failed build.
            if (built != null) {
                Text(
                    text = footageSummary(plan, segments),
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // This box takes the height left under the player; the scrollbar is layered over the
            // script's right edge, which the 14dp end padding keeps clear.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(top = 12.dp, end = 14.dp),
                ) {
                    // The brief card is skipped when there is no current version or it has no
                    // brief; the spacer still follows.
                    document.currentVersion?.brief?.let { brief ->
                        FootageBriefCard(brief, note, false)
                    }
                    Spacer(Modifier.height(16.dp))
                    FootageScriptView(
                        plan = plan,
                        segments = segments,
                        indexes = document.indexes,
                        workDirectory = workDirectory,
                        currentTime = currentTime,
                        onSeek = onSeek,
                    )
                }
                // It shares the column's ScrollState, so dragging it scrolls the script.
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
    }
}
