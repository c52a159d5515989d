package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.session.DirectorStep
import dordarex.session.EditingSession
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Scrollable script column of the editor: the conversation, the status text and cards
// for each editing state, and the scrollbar beside them.
@Composable
private fun ScriptColumn(
    boxModifier: Modifier,
    scrollState: ScrollState, queuedGoal: String?, env: AppEnv, project: Project,
    session: EditingSession, currentState: State<Project>, onSliceApproved: () -> Unit,
    sessionState: State<EditingSession.State>, stepsState: State<List<DirectorStep>>,
    liveState: State<String>, batchRunningState: State<Boolean>,
    playerState: MutableState<VideoPlayer?>, playerPositionState: State<Double>,
    followPlaybackState: MutableState<Boolean>,
) {
    // Every delegate is read here in composition, so a change to any of these states recomposes
    // the whole column.
    val current by currentState
    val state by sessionState
    val steps by stepsState
    val liveText by liveState
    val batchRunning by batchRunningState
    val player by playerState
    val playerPosition by playerPositionState
    val followPlayback by followPlaybackState
    Box(boxModifier) {
        // The end padding keeps text clear of the 8 dp scrollbar, which is drawn over the right
        // edge of the Box.
        Column(
            Modifier.fillMaxSize().verticalScroll(scrollState)
                .padding(end = 14.dp),
        ) {
            // The session note is only passed while Ready; in every other state it is null.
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
                    TranscriptPreview(current.transcripts.values.toList())
                }

                EditingSession.State.Thinking, EditingSession.State.Planning -> {
                    // One branch serves both states; the flag only picks the heading.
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
                        // Only the last 600 characters are shown, so a long stream stays one short
                        // block; shorter text is shown whole.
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
                    // The handler is remembered on env, project and session, so it is rebuilt only
                    // when one of them changes.
                    PaperButton(
                        onClick = remember(env, project, session) {
                            { env.launch(project.id) { session.approveBrief() } }
                        },
                    ) { Text("挑内容 →") }
                    Text("不满意就在下面跟编导说。", Modifier.padding(top = 6.dp),
                        color = Paper.muted)
                }

                is EditingSession.State.TopicsReady -> {
                    val topics = s.topics
                    val note = s.note
                    // A non-null wait message is passed to TopicsCard while a batch is still
                    // running.
                    val wait = if (batchRunning) "上一批切片还在剪，剪完再来" else null
                    // Keyed on currentState rather than on current, so the callback survives
                    // project changes; current is read through the State when the callback runs,
                    // so it launches under the latest project id.
                    TopicsCard(topics, note, wait, remember(
                        session, env, currentState, onSliceApproved,
                    ) {
                        { picked ->
                            env.launch(current.id) { session.approveTopics(picked) }
                            // Runs straight after launching, without waiting for approveTopics to
                            // finish.
                            onSliceApproved()
                        }
                    })
                }

                is EditingSession.State.Question -> {
                    Text("编导问：", style = MaterialTheme.typography.labelMedium)
                    Text(s.text, color = Paper.redPen, style = MaterialTheme.typography.bodyLarge)
                }

                is EditingSession.State.Ready -> {
                    val plan = env.withAspect(current, s.plan)
                    // ScriptView gets the same scrollState as this column, along with the
                    // follow-playback flag.
                    ScriptView(
                        plan,
                        current.transcripts,
                        if (player != null) playerPosition else -1.0,
                        player?.let { p -> remember(p) { { at: Double -> p.seek(at) } } },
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
                    // Retry is offered only when the session has no transcripts yet.
                    if (!session.hasTranscripts) PaperButton(
                        onClick = remember(env, project, session) {
                            { env.launch(project.id) { session.retry() } }
                        },
                    ) { Text("再试一次") }
                }
            }
        }
        // Shares scrollState with the column, so the bar tracks the same scroll offset.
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
