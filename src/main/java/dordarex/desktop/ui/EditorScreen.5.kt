package dordarex.desktop.ui

import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.Project
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The version the editor shows: the plan's `currentVersionID`, or null if no version has that id. */
fun versionLine(project: Project): VersionLine? {
    // If no version matches currentVersionID, nothing is drawn.
    val index = project.versions.indexOfFirst { it.id == project.currentVersionID }.takeIf { it >= 0 }
        ?: return null
    val instruction = project.versions[index].instruction.trim()
    // A blank instruction, or one equal to the fixed phrase, becomes null, so no quote is shown.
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
    if (note == null || reply.text != note) return messages
    if (reply.role != ChatRole.DIRECTOR && reply.role != ChatRole.EDITOR) return messages
    val start = messages.size - 1
    val userTurn = messages.getOrNull(start - 1)
    // The user turn is dropped only if it sits directly before the reply and its trimmed text
    // equals instruction. Otherwise only the reply is cut. With 5 messages, cut is 3 or 4.
    val cut = if (instruction != null && userTurn?.role == ChatRole.USER
        && userTurn.text.trim() == instruction
    ) start - 1 else start
    // This returns a view over messages, not a copy.
    return messages.subList(0, cut)
}

@Composable
private fun CurrentVersionLine(project: Project) {
    val line = versionLine(project) ?: return
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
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
