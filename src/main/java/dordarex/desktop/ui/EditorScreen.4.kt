package dordarex.desktop.ui

import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 对话记录。
 *
 * 用户消息右对齐成卡片，系统消息为灰色小字，其余角色带红线和角色名。纯只读。
 */
@Composable
private fun Conversation(messages: List<ChatMessage>) {
    // An empty list renders nothing at all, including the bottom padding and the trailing divider.
    if (messages.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        messages.forEach { m ->
            when (m.role) {
                // User cards are right-aligned and capped at 520dp wide; shorter text shrinks the
                // card.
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
                    // IntrinsicSize.Min sizes this row to its tallest child, so the 2dp bar's
                    // fillMaxHeight spans only the role label's height.
                    Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                        Box(Modifier.width(2.dp).fillMaxHeight().background(Paper.redPen))
                        // Any role that is neither USER, SYSTEM nor DIRECTOR gets the second
                        // label, so a new role would show that name.
                        Text(
                            text = if (m.role == ChatRole.DIRECTOR) "编导" else "剪辑师",
                            modifier = Modifier.padding(start = 8.dp),
                            color = Paper.redPen,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // The message body sits outside the row, so the red bar never runs alongside
                    // the body text.
                    Text(text = m.text, color = Paper.ink, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // 末尾的分隔线
        HorizontalDivider(color = Paper.rule)
    }
}
