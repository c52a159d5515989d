package dordarex.desktop.ui

import dordarex.protocol.ChatRole
import dordarex.protocol.CreationDocument
import dordarex.session.CreationSession
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    // The same scroll state drives the Column and the VerticalScrollbar, so the thumb follows the
    // content and dragging it scrolls the text.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        // The 14dp end padding keeps text clear of the 8dp scrollbar that the Box overlays on the
        // right edge.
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
                    // SYSTEM maps to an empty label, so system messages show their text with no
                    // margin note.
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
                        // Only the last 600 characters of the live output are shown, so a long
                        // stream stays bounded; with 1,000 characters, characters 400 to 999
                        // appear.
                        Text(
                            live.takeLast(600), Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // With no progress value this indicator is indeterminate, because Thinking
                    // carries no measure of completion.
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Paper.ink, trackColor = Paper.rule,
                    )
                }

                // 主动作：通过
                is CreationSession.State.StoryboardReady -> {
                    StoryboardCard(state.version, hasVoice)
                    Spacer(Modifier.height(12.dp))
                    // Approval is offered only while a storyboard is ready; other states never
                    // show this button.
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
                    // Retry appears only in the Failed state, below its error message.
                    PaperButton(onClick = onRetry) { Text("重试") }
                }

                // 其余状态此处不显示内容
                else -> {}
            }
        }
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
