/*
 * Builds the desktop editor screen for one EditingSession. EditorScreen collects the session's
 * state, project, steps, live text and preview frame as Compose state. Whenever a new Ready plan
 * arrives, it renders a preview file with FfmpegRenderer and opens that file in a VideoPlayer.
 * editorScreenBoxContent places the preview beside or above ScriptColumn, choosing the arrangement
 * from isPortrait and sizing the panes from playerAspect and two draggable fractions. ScriptColumn
 * shows the conversation trimmed by conversationHistory, then a block for the current session
 * state: BriefCard, TopicsCard, a question, or ScriptView, which builds rows with scriptLines and
 * highlights and scrolls to the segment under the player's position. Typed text is queued while
 * the session is listening and submitted otherwise, and an export reads the Ready state at the
 * moment a file is picked.
 */
package dordarex.desktop.ui

import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.Brief
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.EditPlan
import dordarex.protocol.OpeningSummary
import dordarex.protocol.roundHalfAwayFromZero
import dordarex.protocol.CompositionLayout
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.Project
import dordarex.session.EditingSession
import dordarex.session.DirectorStep
import dordarex.desktop.platform.MediaInfo
import dordarex.brain.Topic
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.FfmpegRenderer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import java.awt.Desktop
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Player aspect ratio: player size first, then source size, else 16:9.
fun playerAspect(playerWidth: Int?, playerHeight: Int?, sourceWidth: Int?, sourceHeight: Int?): Float = when {
    // A usable player size wins: 1080×1920 gives 1080 / 1920 = 0.5625. Zero or negative sizes
    // count as missing, so a player that has not reported dimensions yet falls through to the
    // source probe.
    playerWidth != null && playerHeight != null && playerWidth > 0 && playerHeight > 0 ->
        playerWidth.toFloat() / playerHeight
    // The probed source display size is the fallback, used by the landscape layout before any
    // player exists; with neither, the result is 16/9 ≈ 1.78.
    sourceWidth != null && sourceHeight != null && sourceWidth > 0 && sourceHeight > 0 ->
        sourceWidth.toFloat() / sourceHeight
    else -> 16f / 9f
}

/**
 * Whether to use the portrait viewport. Precedence:
 *  1. The **actual** video aspect ([playerWidth]/[playerHeight] from the player: true when height>width).
 *  2. The plan's [planAspect] (9:16 stands vertical, 16:9/1:1 stands horizontal).
 *  3. Source dimensions when neither is available.
 *  4. Default to false (landscape).
 */
fun isPortrait(
    playerWidth: Int?,
    playerHeight: Int?,
    planAspect: String?,
    sourceWidth: Int? = null,
    sourceHeight: Int? = null,
): Boolean = when {
    // Once both player dimensions are positive they decide alone, even against the plan: a
    // 1920×1080 player gives false under a 9:16 plan.
    playerWidth != null && playerHeight != null && playerWidth > 0 && playerHeight > 0 -> playerHeight > playerWidth
    // Only the exact strings "9:16", "16:9" and "1:1" are recognised; any other aspect value, or
    // null, falls through to the source size.
    planAspect == "9:16" -> true
    planAspect == "16:9" || planAspect == "1:1" -> false
    // The test is strictly height greater than width, so a square source, like an unknown one,
    // counts as landscape.
    sourceWidth != null && sourceHeight != null && sourceWidth > 0 && sourceHeight > 0 -> sourceHeight > sourceWidth
    else -> false
}

/** Per-sentence preview (index etc.). Read-only. */
@Composable
private fun TranscriptPreview(transcripts: List<Transcript>) {
    Spacer(Modifier.height(16.dp))
    Text("逐字稿", style = MaterialTheme.typography.labelMedium)
    // Sentence numbers restart at 0 for each transcript, so two sources both show ⟨0⟩, ⟨1⟩ and so
    // on. endWordIndex is inclusive, which is why the exclusive subList end gets + 1.
    transcripts.forEach { tx ->
        TranscriptFormatter.sentences(tx).forEachIndexed { index, span ->
            val text = TranscriptFormatter.sentenceText(
                tx.words.subList(span.startWordIndex, span.endWordIndex + 1), tx.locale,
            )
            Row(Modifier.padding(vertical = 2.dp)) {
                Text("⟨$index⟩", modifier = Modifier.width(44.dp),
                    style = MaterialTheme.typography.labelMedium)
                Text(text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Read-only card for a Brief with the note printed in red under a divider. TopicsCard also embeds
 * it when a topic is expanded, passing that topic's note.
 */
@Composable
fun BriefCard(brief: Brief, note: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Paper.card, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("编导方案", style = MaterialTheme.typography.labelMedium)
        Text(brief.coreMessage, style = MaterialTheme.typography.titleMedium)
        Text(
            "给 ${brief.audience} 看 · 目标 ${brief.targetDurationSeconds} 秒 · 语气 ${brief.tone}",
            style = MaterialTheme.typography.labelMedium
        )
        Text("钩子：${brief.hook}", style = MaterialTheme.typography.bodyMedium)
        brief.structure.forEachIndexed { i, line ->
            Text("${i + 1}. $line", style = MaterialTheme.typography.bodyMedium)
        }
        // The draft section appears only when the brief has script lines. Each line shows its
        // purpose and the sentence numbers it uses, joined with 、.
        if (brief.scriptDraft.isNotEmpty()) {
            Text("文稿草案", Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
            for (line in brief.scriptDraft) {
                Text(
                    "[${line.purpose}] 句 ${line.sentences.joinToString("、")}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // listOfNotNull drops the opening and title entries when they are null, while the caption
        // and music entries are always present. The caption motion is appended only when it
        // differs from 逐词跟读, and a blank music mood reads as 不配乐.
        val extras = listOfNotNull(
            "字幕：${brief.captionStyle}" +
                if (brief.captionMotion != "逐词跟读") "（${brief.captionMotion}）" else "",
            brief.opening?.let { "片头「${it.template}」${OpeningSummary.of(it)}" },
            brief.effectiveTitle?.let { "标题卡「$it」" },
            "配乐：" + if (brief.musicMood.isBlank()) "不配乐" else brief.musicMood
        )
        Text(extras.joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        if (brief.visualNotes.isNotBlank()) {
            Text("画面：${brief.visualNotes}", style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(color = Paper.rule)
        Text(note, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 把成片拆成逐行成稿 */
fun scriptLines(plan: EditPlan, transcripts: Map<String, Transcript>): List<ScriptLine> {
    // renderUnits yields the units that are actually rendered. Positions passed to timeRange come
    // from this merged list, but a unit whose source has no transcript is dropped, so an index in
    // the returned list can be smaller than that unit's index in merged.
    val merged = ClipResolver.renderUnits(plan.clips, transcripts)
    // startsSegment is true only when the unit belongs to at least one plan segment and its
    // segment indices differ from those of the previous merged unit. Consecutive units of one
    // segment therefore show the segment label once.
    return merged.mapIndexedNotNull { i, clip ->
        val t = transcripts[clip.sourceID] ?: return@mapIndexedNotNull null
        // subList's end is exclusive, hence endWordIndex + 1. Duration depends on the unit's
        // position in merged and is rounded half away from zero, so 2.5 s shows as 3. A cut gap
        // exists only when the previous unit has the same source and words were skipped. For
        // example, if the previous unit ends at word 9 and this one starts at 14, the gap is
        // words[13].end − words[10].start, kept only above 0.05 s. movedForward is true when the
        // next unit from the same source starts before this one.
        ScriptLine(
            clip = clip,
            text = TranscriptFormatter.sentenceText(
                t.words.subList(clip.startWordIndex, clip.endWordIndex + 1), t.locale
            ),
            seconds = roundHalfAwayFromZero(
                ClipResolver.timeRange(clip, t, position = ClipResolver.Position.of(i, merged.size)).duration
            ).toInt(),
            omittedBefore = merged.getOrNull(i - 1)
                ?.takeIf { it.sourceID == clip.sourceID && clip.startWordIndex > it.endWordIndex + 1 }
                ?.let { t.words[clip.startWordIndex - 1].end - t.words[it.endWordIndex + 1].start }
                ?.takeIf { it > 0.05 },
            movedForward = merged.getOrNull(i + 1)
                ?.takeIf { it.sourceID == clip.sourceID && it.startWordIndex < clip.startWordIndex } != null,
            segmentLabel = plan.sentenceSegmentIndices(clip).let { indices ->
                EditPlan.segmentLabel(indices)
            },
            startsSegment = plan.sentenceSegmentIndices(clip).let { indices ->
                indices.isNotEmpty() && indices != merged.getOrNull(i - 1)?.let { plan.sentenceSegmentIndices(it) }
            }
        )
    }
}

/** The spoken script view. */
@Composable
fun ScriptView(
    plan: EditPlan,
    transcripts: Map<String, Transcript>,
    /** Preview playhead in composition seconds — the segment under it gets a highlight. `-1` = off. */
    currentTime: Double = -1.0,
    /** Click a segment → seek to its (composition) start. Null = read-only. */
    onSeek: ((Double) -> Unit)? = null,
    /** Shared scroller so the script can follow the playhead. Null = no auto-scroll. */
    scrollState: ScrollState? = null,
    /** When false, the highlight stays but we don't yank the scroll while the user reads. */
    followPlayback: Boolean = true,
) {
    // Both derived values are remembered per plan and transcripts, so moving the playhead only
    // recomputes currentIndex. If CompositionLayout.place throws, layout stays null: no row is
    // highlighted and no row can seek.
    val lines = remember(plan, transcripts) { scriptLines(plan, transcripts) }
    val layout = remember(plan, transcripts) { runCatching { CompositionLayout.place(plan, transcripts) }.getOrNull() }
    // Which segment the playhead is in (composition time) → highlight + auto-scroll target.
    val currentIndex = layout?.segments?.indexOfFirst { currentTime >= it.start && currentTime < it.end } ?: -1
    // The 切多了 spans the user expanded to read their text (click the collapse marker again to collapse).
    var expanded by remember { mutableStateOf(setOf<Int>()) }
    // Each segment row's y-offset from the top of this script's content (tracked via onGloballyPositioned),
    // so autoscroll works even when the tags above mean rows don't start at scroll 0.
    val rowOffsets = remember(plan) { mutableStateMapOf<Int, Float>() }
    // Auto-scroll the script panel to keep the playing segment in view, keeping 40 px of context above the
    // row's top edge.
    LaunchedEffect(currentIndex) {
        // This runs only when the playing segment changes, not on every position tick. If the row
        // has not reported its offset yet, no scroll happens until the next change. Example: a row
        // at y = 300 scrolls to 260; a row at y = 20 clamps to 0.
        if (followPlayback && currentIndex >= 0 && scrollState != null) {
            val targetY = rowOffsets[currentIndex] ?: return@LaunchedEffect
            scrollState.animateScrollTo((targetY - 40f).toInt().coerceAtLeast(0))
        }
    }

    plan.opening?.let { Tag("片头「${it.template}」${OpeningSummary.of(it)}", Paper.card) }
    // The title card's duration is truncated, so 2.9 s shows as 2 秒, unlike the rounded durations
    // on the rows.
    plan.effectiveTitleCard?.let { Tag("标题卡「${it.text}」${it.durationSeconds.toInt()} 秒", Paper.card) }
    // The caption-motion tag appears only for a motion other than the default 逐词跟读, the same rule
    // BriefCard uses.
    if (plan.captionMotion != "逐词跟读") Tag("字幕动效：${plan.captionMotion}", Paper.card)

    Spacer(Modifier.height(8.dp))
    // Line i is paired with layout segment i for highlighting and seeking, and with rowOffsets[i]
    // for auto-scrolling.
    lines.forEachIndexed { i, line ->
        line.omittedBefore?.let { gap ->
            val open = i in expanded
            // The gap length is rounded half away from zero, so 2.5 s shows as 3 秒 in both the
            // collapsed and the expanded label. A click toggles this line's index in expanded.
            Text(
                if (open) "省略了 ${gap.roundHalfAwayFromZero().toInt()} 秒（点击收起）" else "… 省略了 ${gap.roundHalfAwayFromZero().toInt()} 秒 …",
                Modifier.clickable { expanded = if (open) expanded - i else expanded + i }.padding(vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            if (open) {
                // getValue relies on omittedBefore being set only when scriptLines found this
                // transcript. The shown text is the words strictly between the previous line's
                // last word and this line's first: words 10..13 when the previous line ends at 9
                // and this one starts at 14.
                val t = transcripts.getValue(line.clip.sourceID)
                val prev = lines[i - 1].clip
                val gapText = TranscriptFormatter.sentenceText(
                    t.words.subList(prev.endWordIndex + 1, line.clip.startWordIndex), t.locale,
                )
                Text(gapText, color = Paper.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Marks a line whose next unit from the same source starts earlier in the transcript, that
        // is, material placed out of its spoken order.
        if (line.movedForward) Text("⤴ 从后面提到了这里", color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
        if (line.startsSegment) {
            line.segmentLabel?.let {
                Text(it, Modifier.padding(top = 4.dp), color = Paper.muted, style = MaterialTheme.typography.labelMedium)
            }
        }
        // segStart is null when there is no layout or fewer segments than lines. The row is then
        // not clickable even if onSeek is given.
        val segStart = layout?.segments?.getOrNull(i)?.start
        Column(
            Modifier
                .fillMaxWidth()
                // Track this row's y-offset so `LaunchedEffect(currentIndex)` can scroll its top edge into view.
                .onGloballyPositioned { coords -> rowOffsets[i] = coords.positionInParent().y }
                .then(if (i == currentIndex) Modifier.background(Paper.highlight, RoundedCornerShape(4.dp)) else Modifier)
                .then(if (onSeek != null && segStart != null) Modifier.clickable { onSeek(segStart) } else Modifier)
                .padding(horizontal = 4.dp, vertical = 6.dp),
        ) {
            // The segment header sits top-aligned beside the red rule, which stretches to the row's height.
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(Paper.redPen)) // the spine that binds the segment
                // The header falls back from the clip's purpose to the segment label, then to a
                // 1-based ordinal, and appends the rounded duration. For example, a blank purpose
                // on the third line with no label gives 第 3 段 · 12 秒.
                Text(
                    (line.clip.purpose.ifBlank { line.segmentLabel ?: "第 ${i + 1} 段" }) + " · ${line.seconds} 秒",
                    Modifier.padding(start = 8.dp),
                    color = Paper.redPen,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(line.text, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyLarge)
        }
    }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(color = Paper.rule)
    // captionBottomInset is a fraction of the frame height: 0.125 becomes 12.5 and rounds to 13%.
    // A null inset leaves the note out.
    val posNote = plan.captionBottomInset?.let { "（离底边 ${(it * 100).roundHalfAwayFromZero().toInt()}%）" }.orEmpty()
    // Only 9:16 and 16:9 get a label; any other aspect adds nothing.
    val ratioNote = when (plan.aspect) { "9:16" -> " · 画幅：竖屏 9:16"; "16:9" -> " · 画幅：横屏 16:9"; else -> "" }
    Text(
        "字幕：${plan.captionStyleID}$posNote · 音乐：${plan.music?.styleDescription ?: "无"}$ratioNote${if (plan.denoise) " · 降噪：开" else ""}",
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * 对话记录。
 *
 * 用户消息右对齐成卡片，系统消息为灰色小字，其余角色带红线和角色名。纯只读。
 */
@Composable
private fun Conversation(messages: List<ChatMessage>) {
    // An empty conversation renders nothing at all, not even the trailing divider.
    if (messages.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        messages.forEach { m ->
            when (m.role) {
                // User turns are right-aligned bubbles capped at 520 dp, and SYSTEM turns are
                // full-width muted text. Every other role gets the red rule and a name, and any
                // role besides DIRECTOR is labelled 剪辑师.
                ChatRole.USER -> Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                    Text(
                        text = m.text,
                        modifier = Modifier.widthIn(max = 520.dp)
                            .background(Paper.card, RoundedCornerShape(6.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        color = Paper.ink,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                ChatRole.SYSTEM -> Text(
                    text = m.text,
                    modifier = Modifier.fillMaxWidth(),
                    color = Paper.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                        Box(Modifier.width(2.dp).fillMaxHeight().background(Paper.redPen))
                        Text(
                            text = if (m.role == ChatRole.DIRECTOR) "编导" else "剪辑师",
                            modifier = Modifier.padding(start = 8.dp),
                            color = Paper.redPen,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Text(text = m.text, color = Paper.ink, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // 末尾的分隔线
        HorizontalDivider(color = Paper.rule)
    }
}

/** The version the editor shows: the plan's `currentVersionID`, or null if no version has that id. */
fun versionLine(project: Project): VersionLine? {
    // indexOfFirst returns -1 when no version matches, which becomes null and an early return.
    // Example: with three versions and the current id on the second, index is 1 and total is 3,
    // shown as 第 2 版（共 3 版）.
    val index = project.versions.indexOfFirst { it.id == project.currentVersionID }.takeIf { it >= 0 }
        ?: return null
    // The instruction is trimmed. A blank instruction, or the literal 就这么剪, becomes null, so
    // CurrentVersionLine shows no 你说 bubble for it.
    val instruction = project.versions[index].instruction.trim()
    return VersionLine(
        index = index,
        total = project.versions.size,
        instruction = instruction.takeIf { it.isNotEmpty() && it != "就这么剪" },
    )
}

/**
 * The conversation as the model should see it. When the last message is a director or
 * editor reply whose text equals [note], that reply is dropped, together with the user
 * message before it if its trimmed text equals [instruction].
 */
fun conversationHistory(
    messages: List<ChatMessage>, instruction: String?, note: String?,
): List<ChatMessage> {
    val reply = messages.lastOrNull() ?: return messages
    // Nothing is dropped unless a note is given and matches the last message's text exactly,
    // without trimming.
    if (note == null || reply.text != note) return messages
    if (reply.role != ChatRole.DIRECTOR && reply.role != ChatRole.EDITOR) return messages
    // Example: for [user A, director N, user B, director N] with instruction B, the cut is index 2
    // and the first two messages remain. With instruction C, only the reply is dropped and three
    // remain. The user text is trimmed before the comparison; the instruction is compared as
    // given.
    val start = messages.size - 1
    val userTurn = messages.getOrNull(start - 1)
    val cut = if (instruction != null && userTurn?.role == ChatRole.USER
        && userTurn.text.trim() == instruction
    ) start - 1 else start
    // subList returns a view backed by messages rather than a copy.
    return messages.subList(0, cut)
}

@Composable
private fun CurrentVersionLine(project: Project) {
    // When there is no current version, nothing is shown at all.
    val line = versionLine(project) ?: return
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The version count appears only when there is more than one version.
        Text(
            "第 ${line.index + 1} 版" + if (line.total > 1) "（共 ${line.total} 版）" else "",
            color = Paper.muted, style = MaterialTheme.typography.labelMedium,
        )
        line.instruction?.let {
            Text(
                "你说：$it", color = Paper.ink, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth()
                    .background(Paper.card, RoundedCornerShape(6.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

@Composable
fun EditorScreen(session: EditingSession, onBack: () -> Unit, onSliceApproved: () -> Unit, env: AppEnv) {
    // The State holders are kept next to the delegated values so they can be passed down.
    // ScriptColumn, SendPlaceholder, sendGoal and the export picker read .value themselves, and so
    // get the state at the time they run.
    val stateHolder = session.state.collectAsState()
    val state by stateHolder
    val currentHolder = session.project.collectAsState()
    val current by currentHolder
    // Starts as landscape; the isPortrait effect below updates it once a player, a plan aspect or
    // a probe result is known.
    var layoutMode by remember { mutableStateOf(LayoutMode.LANDSCAPE) }
    val portrait = layoutMode == LayoutMode.PORTRAIT
    // The player lives in one MutableState that this screen, ScriptColumn and the layout code all
    // read. The holder is handed to EditorScreenPlayerDisposable, whose result is disposed when
    // session changes or the screen leaves composition.
    val playerHolder = remember { mutableStateOf<VideoPlayer?>(null) }
    var player by playerHolder
    DisposableEffect(session) { EditorScreenPlayerDisposable(playerHolder) }
    var previewError by remember { mutableStateOf<String?>(null) }
    // 非 null = 预览渲染中（0.0..1.0）
    var previewProgress by remember { mutableStateOf<Double?>(null) }
    // Holds the last decoded listening frame. It is kept between frames, so a failed decode leaves
    // the previous picture in place.
    var perceivedFrame by remember { mutableStateOf<ImageBitmap?>(null) }
    // With no active batch, a remembered flow holding false is collected instead, so the topics
    // card gets no wait note.
    val batchRunningHolder = (env.activeBatch?.isRunning ?: remember { MutableStateFlow(false) }).collectAsState()

    // 预览区：播放器 > 渲染进度 > 错误 > 抽到的帧 > 占位文字
    val previewBox: @Composable (Modifier) -> Unit = { boxModifier ->
        val activePlayer = player
        Box(
            boxModifier.background(Paper.player, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // progress and frame are copied into locals so the checks below test one consistent
            // value and can smart-cast it.
            val progress = previewProgress
            val frame = perceivedFrame
            // A running render hides the player even when one exists.
            if (activePlayer != null && progress == null) {
                VideoPlayerView(activePlayer, Modifier.fillMaxSize())
            } else if (progress != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Progress is truncated to whole percent, so 0.457 shows as 45%.
                    Text("正在生成预览 ${(progress * 100).toInt()}%", color = Paper.background)
                    // The bar spans 80% of the pane in portrait and a fixed 320 dp in landscape.
                    LinearProgressIndicator(
                        progress = { progress.toFloat() },
                        modifier = if (portrait) Modifier.fillMaxWidth(0.8f) else Modifier.width(320.dp),
                        color = Paper.highlight,
                    )
                }
            } else if (previewError != null) {
                Text("预览没生成出来：$previewError", Modifier.padding(16.dp), color = Paper.highlight)
            } else if (frame != null && state !is EditingSession.State.Ready) {
                // The extracted listening frame is shown only before a plan is Ready. Once Ready,
                // with no player yet, the placeholder says the preview is being prepared.
                Image(
                    BitmapPainter(frame),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    if (state is EditingSession.State.Ready) "正在准备预览…" else "成片会在这里",
                    color = Paper.muted,
                )
            }
        }
    }

    // 批准所选主题；有切出的子片段才起切片批处理
    val approveTopics: (List<Topic>) -> Unit = { chosen ->
        val children = session.approveTopics(chosen)
        if (children.isNotEmpty()) {
            // This runs only when approval produced child slices. The batch is named after the
            // project, and onSliceApproved is called only after the batch has been started.
            env.startSliceBatch(current.name, children)
            onSliceApproved()
        }
    }

    // 跳到指定秒数，暂停中则顺带开始播放
    val seekAndPlay: ((Double) -> Unit)? = player?.let { p ->
        { seconds: Double ->
            p.seek(seconds)
            // Seeking while playing keeps the player playing, and a paused player is started.
            // seekAndPlay is null without a player, which makes ScriptView's rows non-clickable.
            if (!p.playing.value) {
                p.play()
            }
        }
    }

    val stepsState = session.steps.collectAsState()
    val liveState = session.liveText.collectAsState()
    val notice by session.notice.collectAsState()
    val previewFrame by session.previewFrame.collectAsState()
    // -1.0 while there is no player, so nothing in the script is highlighted.
    val playerPosition = (player?.position ?: remember { MutableStateFlow(-1.0) }).collectAsState()
    val followPlayback = remember { mutableStateOf(true) }
    // One ScrollState is shared by ScriptColumn's scrolling column, its scrollbar and ScriptView's
    // auto-scroll.
    val scrollState = rememberScrollState()
    val input = remember { mutableStateOf("") }
    // Both split fractions start from the UiPrefs values and are handed to the drag handlers as
    // MutableState.
    val videoFraction = remember { mutableStateOf(UiPrefs.videoFraction) }
    val portraitFraction = remember { mutableStateOf(UiPrefs.portraitVideoFraction) }
    val sourceInfo = remember { mutableStateOf<MediaInfo?>(null) }
    // The plan as it will be rendered: the project's aspect preference applied.
    val readyPlan = (state as? EditingSession.State.Ready)?.let { env.withAspect(current, it.plan) }

    // 第一段素材的尺寸：还没有播放器时，用它定画幅与预览高度。
    val firstSourceID = current.sources.firstOrNull()?.id
    // Keyed on the first source id, so the probe reruns only when that source changes. A missing
    // path leaves sourceInfo unchanged, while a failing probe sets it to null.
    LaunchedEffect(firstSourceID) {
        val path = firstSourceID?.let { env.sourcePaths.pathOf(it) } ?: return@LaunchedEffect
        sourceInfo.value = runCatching { Ffmpeg.probe(path) }.getOrNull()
    }

    // 横竖排布：播放器的实际尺寸优先，其次方案画幅，再次素材尺寸。
    LaunchedEffect(player, readyPlan?.aspect, sourceInfo.value) {
        val info = sourceInfo.value
        layoutMode = if (isPortrait(player?.width, player?.height, readyPlan?.aspect, info?.displayWidth, info?.displayHeight))
            LayoutMode.PORTRAIT else LayoutMode.LANDSCAPE
    }

    // 听的时候把刚抽出的那一帧解码出来（不在界面线程）；读不出就留着上一帧。
    LaunchedEffect(previewFrame) {
        // A null path, or a path that is not an existing file, is ignored. Decoding runs on
        // Dispatchers.IO. A new frame path cancels a decode still in progress, because the effect
        // restarts on its key.
        val file = previewFrame?.let { File(it) }?.takeIf { it.isFile } ?: return@LaunchedEffect
        val bitmap = withContext(Dispatchers.IO) { loadImageBitmap(file) }
        if (bitmap != null) perceivedFrame = bitmap
    }

    // 方案就绪：先渲染一份低清预览（带进度），再交给播放器。
    // The plan the player holds, so a turn that lands on the same plan is not rendered again.
    var renderedPlan by remember { mutableStateOf<EditPlan?>(null) }
    // Keyed on readyPlan, so a new plan cancels a render still running. The CancellationException
    // rethrown below lets that cancellation end this run instead of being shown as a preview
    // error.
    LaunchedEffect(readyPlan) {
        val plan = readyPlan ?: return@LaunchedEffect
        // The same plan with a live player needs no new render. If the player is null, for example
        // after a failed render, the plan is rendered again.
        if (plan == renderedPlan && player != null) return@LaunchedEffect
        // The old player is closed first, so the old cut never plays against the new script.
        player?.close()
        player = null
        previewError = null
        previewProgress = 0.0
        try {
            // The project is read from the flow at this moment, not from the composed current
            // value.
            val project = session.project.value
            val paths = project.sources.associate {
                // error() throws IllegalStateException. It is caught below and shown as the
                // preview error, naming the source by its display name.
                it.id to (env.sourcePaths.pathOf(it.id) ?: error("找不到视频 ${it.displayName}"))
            }
            val infos = paths.mapValues { (_, path) -> Ffmpeg.probe(path) }
            // Music is included only when the plan names a file that exists in the work directory;
            // otherwise music is null.
            val music = plan.music?.fileName?.let { File(session.workDirectory, it).takeIf(File::isFile) }
            val workDir = File(session.workDirectory, "preview")
            // Every render targets the same file, preview/preview.mp4 under the session's work
            // directory.
            val output = File(workDir, "preview.mp4")
            FfmpegRenderer.export(
                FfmpegRenderer.Request(
                    plan, project.transcripts, paths, infos, music, workDir, output, preview = true,
                ),
            ) { p -> previewProgress = p }
            // renderedPlan is set only after the player opens, so a failed render is never
            // recorded as done.
            player = VideoPlayer.open(output)
            renderedPlan = plan
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            previewError = e.message ?: e.toString()
        } finally {
            // finally clears progress in every outcome, letting previewBox fall through to the
            // player, the error or the placeholder.
            previewProgress = null
        }
    }

    // Idle counts as listening, so goals typed then are queued too. busy disables the input,
    // revert and redo.
    val listening = state is EditingSession.State.Perceiving || state == EditingSession.State.Idle
    val busy = state == EditingSession.State.Thinking || state == EditingSession.State.Planning
    val ready = state as? EditingSession.State.Ready
    // This is looked up per project id. A null entry hides the export row unless a plan is Ready.
    val exportState = env.exportStates[current.id]
    // The state is read when the file is picked, so the export takes the plan shown at that moment.
    val picker = rememberExportPicker { target ->
        (stateHolder.value as? EditingSession.State.Ready)?.let { exportTo(env, session, it, target) }
    }
    ExportOverwriteDialog(picker)

    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 16.dp)) {
        // 标题行：返回、项目名；右侧是版本的撤回与重做。
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Spacer(Modifier.width(8.dp))
            Text(current.name, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            // Versions only move while nothing is being read or cut.
            if (!busy && !listening && session.canRevert) {
                TextButton(onClick = { session.revert() }) { Text("撤回") }
            }
            if (!busy && !listening && session.canRedo) {
                TextButton(onClick = { session.redo() }) { Text("重做") }
            }
        }
        // A session notice, when present, shows under the title row.
        notice?.let { Text(it, Modifier.padding(top = 4.dp), color = Paper.muted) }

        // 导出行：有成片方案或有导出记录时出现。
        if (ready != null || exportState != null) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                val exporting = exportState is ExportState.Running
                // The button needs a Ready plan and no running export. The suggested file name is
                // built from the project name.
                PaperButton({ picker.choose(suggestedExportName(current.name)) }, ready != null && !exporting) {
                    ExportButtonLabel(exporting)
                }
                Spacer(Modifier.width(12.dp))
                when (exportState) {
                    is ExportState.Running -> {
                        // Truncated like the preview: 0.457 shows as 45%.
                        Text("导出中 ${(exportState.fraction * 100).toInt()}%", color = Paper.muted)
                        Spacer(Modifier.width(8.dp))
                        LinearProgressIndicator(
                            progress = { exportState.fraction.toFloat() },
                            modifier = Modifier.width(240.dp),
                            color = Paper.ink, trackColor = Paper.rule,
                        )
                    }
                    is ExportState.Done -> {
                        // weight with fill = false lets the text shrink and cut to one line, so
                        // the two open buttons stay on the row.
                        Text(
                            "已导出《${exportState.file.name}》 · ${exportState.note}",
                            Modifier.weight(1f, fill = false),
                            color = Paper.muted, maxLines = 1,
                        )
                        // Opening the file or its folder is wrapped in runCatching, so any failure
                        // from the desktop API is ignored and nothing happens.
                        TextButton(onClick = { runCatching { Desktop.getDesktop().open(exportState.file) } }) {
                            Text("打开")
                        }
                        TextButton(onClick = { runCatching { Desktop.getDesktop().open(exportState.file.parentFile) } }) {
                            Text("打开所在文件夹")
                        }
                    }
                    is ExportState.Failed -> Text("导出失败：${exportState.message}", color = Paper.redPen)
                    // With no export state, only the button shows.
                    null -> {}
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // 预览与脚本：横屏上下分，竖屏左右分；分隔条拖动后记进 UiPrefs。
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // ScriptColumn is passed as a lambda so the layout can supply its modifier: weight
            // across the row in portrait, weight down the column in landscape.
            editorScreenBoxContent(
                portrait,
                portraitFraction,
                previewBox,
                { columnModifier ->
                    ScriptColumn(
                        columnModifier, scrollState, env.queuedGoals[current.id], env, current, session,
                        currentHolder, approveTopics, stateHolder, stepsState, liveState, batchRunningHolder,
                        playerHolder, playerPosition, followPlayback, seekAndPlay,
                    )
                },
                playerHolder,
                sourceInfo,
                videoFraction,
            )
        }

        // 输入行：听的时候先收着目标，之后按状态交给编导（回答、修改或新目标）。
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field stays enabled while listening; only Thinking and Planning disable it.
            OutlinedTextField(
                value = input.value,
                onValueChange = { text -> onInputChanged(input, text) },
                modifier = Modifier.weight(1f),
                enabled = !busy,
                placeholder = { SendPlaceholder(stateHolder) },
                leadingIcon = { Text("›") },
                maxLines = 3,
                colors = paperInputColors(),
            )
            Spacer(Modifier.width(8.dp))
            // Sending needs non-blank text. While listening, the label reads 先收着 and the text is
            // queued rather than submitted.
            PaperButton(
                { sendGoal(listening, env, current, input, session, stateHolder) },
                !busy && input.value.isNotBlank(),
            ) { SendButtonLabel(listening) }
        }
    }
}

// Scrollable script column of the editor: the conversation, the status text and cards
// for each editing state, and the scrollbar beside them.
@Composable
private fun ScriptColumn(
    boxModifier: Modifier,
    scrollState: ScrollState, queuedGoal: String?, env: AppEnv, project: Project,
    session: EditingSession, currentState: State<Project>, approveTopics: (List<Topic>) -> Unit,
    sessionState: State<EditingSession.State>, stepsState: State<List<DirectorStep>>,
    liveState: State<String>, batchRunningState: State<Boolean>,
    playerState: MutableState<VideoPlayer?>, playerPositionState: State<Double>,
    followPlaybackState: MutableState<Boolean>, onSeek: ((Double) -> Unit)?,
) {
    // The parameters arrive as State holders and are read through delegates here, so steps, live
    // text and playhead position are read inside this function each time it composes.
    val current by currentState
    val state by sessionState
    val steps by stepsState
    val liveText by liveState
    val batchRunning by batchRunningState
    val player by playerState
    val playerPosition by playerPositionState
    val followPlayback by followPlaybackState
    Box(boxModifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scrollState)
                .padding(end = 14.dp),
        ) {
            // The last user instruction and reply are omitted when they match the current
            // version's instruction and the Ready note, because both appear again below through
            // CurrentVersionLine and the red note.
            Conversation(
                conversationHistory(
                    current.messages,
                    versionLine(current)?.instruction,
                    (state as? EditingSession.State.Ready)?.note,
                )
            )
            when (val s = state) {
                EditingSession.State.Idle -> Text("准备中…", color = Paper.muted)

                is EditingSession.State.Perceiving -> {
                    Text(s.message, style = MaterialTheme.typography.bodyLarge)
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Paper.ink, trackColor = Paper.rule,
                    )
                    // Goals typed while listening are queued and handed over once listening ends
                    Text(
                        if (queuedGoal == null)
                            "听的时候可以先在下面写目标，听完自动交给编导。"
                        else "已收到目标「$queuedGoal」，听完马上交给编导。",
                        Modifier.padding(top = 8.dp),
                        color = if (queuedGoal == null) Paper.muted else Paper.redPen,
                    )
                }

                EditingSession.State.AwaitingGoal -> {
                    Text("听完了。", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "在下面告诉编导你想剪成什么样：给谁看、多长、发哪里。也可以只说「剪成一分钟精华」。",
                        color = Paper.muted,
                    )
                    // Transcripts are listed in the map's iteration order.
                    TranscriptPreview(current.transcripts.values.toList())
                }

                EditingSession.State.Thinking, EditingSession.State.Planning -> {
                    val thinking = s == EditingSession.State.Thinking
                    Text(
                        if (thinking) "编导在想方案…" else "剪辑师在剪…",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    steps.forEach {
                        Text("· ${it.summary}", color = Paper.muted)
                    }
                    // Tail of the streamed output so far
                    if (liveText.isNotEmpty()) {
                        // Only the last 600 characters of the streamed text are shown, which keeps
                        // the panel's height bounded during long output.
                        Text(
                            liveText.takeLast(600), Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Paper.ink, trackColor = Paper.rule,
                    )
                }

                is EditingSession.State.BriefReady -> {
                    BriefCard(s.brief, s.note)
                    Spacer(Modifier.height(12.dp))
                    // The click lambda is remembered per env, project and session, so
                    // recomposition reuses it. env.launch runs runApproveBrief under the project's
                    // id.
                    PaperButton(
                        onClick = remember(env, project, session) {
                            { env.launch(project.id) { runApproveBrief(session) } }
                        },
                    ) { Text("挑内容 →") }
                    Text("不满意就在下面跟编导说。", Modifier.padding(top = 6.dp),
                        color = Paper.muted)
                }

                is EditingSession.State.TopicsReady -> {
                    // While a slice batch runs, the wait note is passed, and TopicsCard then
                    // disables its approve button.
                    val wait = if (batchRunning) "上一批切片还在剪，剪完再来" else null
                    // The screen's approveTopics starts the slice batch and opens its screen.
                    TopicsCard(s.topics, s.note, wait, approveTopics)
                }

                is EditingSession.State.Question -> {
                    Text("编导问：", style = MaterialTheme.typography.labelMedium)
                    Text(s.text, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
                }

                is EditingSession.State.Ready -> {
                    // The aspect preference is applied here as it is for EditorScreen's readyPlan,
                    // so the script describes the same plan that is rendered.
                    val plan = env.withAspect(current, s.plan)
                    // The playhead is passed only while a player exists. Otherwise -1.0 lies
                    // before every segment, so no row is highlighted.
                    ScriptView(
                        plan,
                        current.transcripts,
                        if (player != null) playerPosition else -1.0,
                        onSeek,
                        scrollState,
                        followPlayback,
                    )
                    CurrentVersionLine(current)
                    Text(s.note, Modifier.padding(top = 8.dp), color = Paper.redPen,
                        style = MaterialTheme.typography.bodyLarge)
                }

                is EditingSession.State.Failed -> {
                    Text(s.message, color = Paper.redPen,
                        style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    // Retry is offered only when the session has no transcripts yet. For other
                    // failures, the user can send text again.
                    if (!session.hasTranscripts) PaperButton(
                        onClick = remember(env, project, session) {
                            { env.launch(project.id) { runRetryPerception(session) } }
                        },
                    ) { Text("再试一次") }
                }
            }
        }
        // The column's 14 dp end padding leaves room for this 8 dp scrollbar on the right edge.
        VerticalScrollbar(
            rememberScrollbarAdapter(scrollState),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            style = LocalScrollbarStyle.current.copy(
                thickness = 8.dp,
                unhoverColor = Paper.rule,
                hoverColor = Paper.muted,
            ),
        )
    }
}

// Lays out the preview and script panes inside a BoxWithConstraints. It uses a row in portrait and
// a column otherwise, sizing the player from the available space.
@Composable
private fun BoxWithConstraintsScope.editorScreenBoxContent(
    portrait: Boolean,
    portraitFraction: MutableState<Float>,
    previewBox: @Composable (Modifier) -> Unit,
    scriptColumn: @Composable (Modifier) -> Unit,
    playerDelegate: MutableState<VideoPlayer?>,
    sourceInfoDelegate: MutableState<MediaInfo?>,
    videoFraction: MutableState<Float>,
) {
    // Both branches put a 16 dp splitter between preview and script. Each drag handler gets the
    // total size and the matching fraction state.
    if (portrait) {
        // 竖屏 → 横向：预览在左（宽度可拖），脚本在右（占满剩余），中间一条竖向分隔条。
        val totalW = maxWidth
        // The width is totalW × fraction, kept at least 160 dp while leaving 220 dp for the
        // script. Example: totalW 1000 dp at 0.4 gives 400 dp, within 160..780. At totalW 300 dp
        // the upper bound would be 80 dp, so it is raised to 160 dp and the preview takes 160 dp.
        val videoW = (totalW * portraitFraction.value).coerceIn(160.dp, (totalW - 220.dp).coerceAtLeast(160.dp))
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            previewBox(Modifier.width(videoW).fillMaxHeight())
            // 纵向分隔条；光标用 AWT 的真实 Cursor。
            val verticalSplitterModifier = Modifier
                .width(16.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(java.awt.Cursor(java.awt.Cursor.E_RESIZE_CURSOR)))
            // The handler is remembered per totalW and pointerInput is keyed on totalW too, so a
            // resized window restarts drag handling with the new total.
            val portraitDrag: suspend PointerInputScope.() -> Unit =
                remember(totalW) { { portraitDragHandler(totalW, portraitFraction) } }
            Box(
                verticalSplitterModifier.pointerInput(totalW, portraitDrag),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.width(4.dp).height(56.dp).background(Paper.rule, RoundedCornerShape(2.dp)),
                )
            }
            scriptColumn(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // 横屏 → 纵向：预览在上，脚本在下。
        // 预览高度取「按比例撑满宽度的高度」与「总高度×视频占比 videoFraction」的较小者，
        // 给下方脚本留出空间；再限制在上下界之间。拖动分隔条可调整占比。
        val totalH = maxHeight
        // Before a player exists, the probed source size sets the aspect; without either, 16:9 is
        // used.
        val aspect = playerAspect(
            playerDelegate.value?.width,
            playerDelegate.value?.height,
            sourceInfoDelegate.value?.displayWidth,
            sourceInfoDelegate.value?.displayHeight,
        )
        // Example: 1000 dp wide at 16:9 gives fullH 562.5 dp. totalH 800 dp at fraction 0.6 gives
        // 480 dp, the smaller value, which lies inside 120..660, so the preview is 480 dp tall. A
        // portrait 0.5625 aspect gives fullH ≈ 1778 dp, so the fraction decides.
        val fullH = maxWidth / aspect
        val defaultH = (totalH * videoFraction.value).coerceAtMost(fullH)
        // At least 140 dp stays for the script, unless totalH is below 260 dp, where the 120 dp
        // floor wins.
        val videoH = defaultH.coerceIn(120.dp, (totalH - 140.dp).coerceAtLeast(120.dp))
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            previewBox(Modifier.fillMaxWidth().height(videoH))
            // 横向分隔条；光标用 AWT 的真实 Cursor。
            val horizontalSplitterModifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .pointerHoverIcon(PointerIcon(java.awt.Cursor(java.awt.Cursor.N_RESIZE_CURSOR)))
            val landscapeDrag: suspend PointerInputScope.() -> Unit =
                remember(totalH) { { videoDragHandler(totalH, videoFraction) } }
            Box(
                horizontalSplitterModifier.pointerInput(totalH, landscapeDrag),
                // 分隔柄居中。
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.width(56.dp).height(4.dp).background(Paper.rule, RoundedCornerShape(2.dp)),
                )
            }
            scriptColumn(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

private fun onInputChanged(inputDelegate: MutableState<String>, text: String) {
    inputDelegate.value = text
}

@Composable
private fun SendPlaceholder(stateDelegate: State<EditingSession.State>) {
    // Ready, Question, BriefReady, TopicsReady and Failed each get their own hint, and the
    // listening states invite an early goal. Any other state, such as AwaitingGoal, gets the
    // general prompt.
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
    // The text is trimmed and the field is cleared before either branch runs. Outside listening,
    // submitEditorText runs via env.launch under the project id and receives the state holder, so
    // it reads the state when it runs.
    val text = inputDelegate.value.trim()
    inputDelegate.value = ""
    // While still listening the goal is queued and handed over once listening ends.
    if (listening) env.queuedGoals[project.id] = text
    else env.launch(project.id) { submitEditorText(session, text, stateDelegate) }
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
    env.startExport(session, ready.plan, output)
}

@Composable
private fun RowScope.ExportButtonLabel(exporting: Boolean) {
    Text(if (exporting) "导出中…" else "导出 mp4")
}

private fun toggleTopicSelection(on: Boolean, selected: SnapshotStateList<Int>, index: Int, checked: Boolean) {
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
    expandedDelegate.value = if (isOpen) expandedDelegate.value - index else expandedDelegate.value + index
}

private fun recordRowOffset(rowOffsets: SnapshotStateMap<Int, Float>, index: Int, coordinates: LayoutCoordinates) {
    rowOffsets[index] = coordinates.positionInParent().y
}

/**
 * Checklist of the director's topics. Every topic starts selected and collapsed, and both lists
 * reset when a new topics list arrives. Approval passes the chosen topics in list order.
 */
@Composable
fun TopicsCard(
  topics: List<Topic>,
  note: String,
  busyNote: String? = null,
  onApprove: (List<Topic>) -> Unit,
) {
  // 默认全选。
  // 勾选与展开状态随选题列表重置。
  val selected = remember(topics) { mutableStateListOf<Int>().apply { addAll(topics.indices) } }
  val expanded = remember(topics) { mutableStateListOf<Int>() }
  // chosen follows the topics' order, not click order: ticking index 2 and then index 0 still
  // yields topics 0 and 2, in that order.
  val chosen = topics.indices.filter { it in selected }.map { topics[it] }
  Column(
    Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp))
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(
      "编导的选题（${topics.size} 条）",
      color = Paper.redPen,
      style = MaterialTheme.typography.labelMedium,
    )
    Text(note, style = MaterialTheme.typography.bodyLarge)
    topics.forEachIndexed { index, topic ->
      val on = index in selected
      Row(verticalAlignment = Alignment.Top) {
        Checkbox(
          checked = on,
          onCheckedChange = {
            if (it) {
              // The on check keeps an index from being added to the list twice.
              if (!on) selected.add(index)
            } else {
              selected.remove(index)
            }
          },
          colors = CheckboxDefaults.colors(
            checkedColor = Paper.redPen,
            uncheckedColor = Paper.muted,
            checkmarkColor = Paper.background,
          ),
        )
        Column(
          Modifier.weight(1f).padding(top = 12.dp),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          // Numbers are 1-based, and unchecked topics are dimmed.
          Text(
            "${index + 1}. ${Project.sliceTitle(topic.brief)}",
            color = if (on) Paper.ink else Paper.muted,
            style = MaterialTheme.typography.bodyLarge,
          )
          Text(topic.note, color = Paper.muted, style = MaterialTheme.typography.labelMedium)
          Text(
            "约 ${topic.brief.targetDurationSeconds} 秒",
            color = Paper.muted,
            style = MaterialTheme.typography.labelMedium,
          )
          // Expanding shows the full BriefCard, with the topic's note beneath it.
          if (index in expanded) {
            BriefCard(topic.brief, topic.note)
          }
        }
        TextButton(
          onClick = {
            if (index in expanded) expanded.remove(index) else expanded.add(index)
          },
        ) { Text(if (index in expanded) "收起" else "看导演") }
      }
      HorizontalDivider(color = Paper.rule)
    }
    // A busy note also disables approval.
    if (busyNote != null) {
      Text(busyNote, color = Paper.redPen, style = MaterialTheme.typography.labelMedium)
    }
    // No choice asks for at least one topic. A single topic plans storyboards for that topic
    // alone. Several topics are combined into storyboards for one whole piece.
    PaperButton(onClick = { onApprove(chosen) }, enabled = chosen.isNotEmpty() && busyNote == null) {
      Text(
        when {
          chosen.isEmpty() -> "至少选一条拍"
          chosen.size == 1 -> "按这条方案拟分镜"
          else -> "合成 ${chosen.size} 条选题，拟整片分镜"
        },
      )
    }
  }
}

/** 预览与脚本的排布：横屏上下分，竖屏左右分（由 [isPortrait] 判定）。 */
enum class LayoutMode { LANDSCAPE, PORTRAIT }
