package dordarex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog

@Composable
fun CreationIdeaDialog(onClose: () -> Unit, onSave: (String) -> Unit) {
    // Both fields survive recomposition and reset when the dialog leaves composition.
    val idea = remember { mutableStateOf("") }
    val seconds = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) { CreationIdeaDialogContent(idea, seconds, onClose, onSave) }
}

// Appends the target duration only when it parses as a positive number of seconds.
fun ideaText(idea: String, seconds: String): String {
    val trimmed = idea.trim()
    // Out-of-range values, decimals like "1.5", and "0" all give null, so only the trimmed idea is
    // returned.
    val target = seconds.trim().toIntOrNull()?.takeIf { it > 0 }
    return if (target == null) trimmed else "$trimmed\n目标时长：约 $target 秒。"
}
