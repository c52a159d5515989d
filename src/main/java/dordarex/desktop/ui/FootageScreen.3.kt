package dordarex.desktop.ui

import dordarex.protocol.ChatRole
import dordarex.protocol.CutOption
import dordarex.protocol.FootageDocument
import dordarex.session.FootageSession
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
