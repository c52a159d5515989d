package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.session.CreationSession
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Members used here but declared elsewhere in the file:
//   @Composable fun CreationIdeaDialogContent(idea: MutableState<String>, seconds: MutableState<Int>, onClose: () -> Unit, onSave: (String) -> Unit)

// Rounded paper surface that hosts the idea dialog content.
@Composable
private fun CreationIdeaDialogSurface(
    idea: MutableState<String>,
    seconds: MutableState<Int>,
    onClose: () -> Unit,
    onSave: (String) -> Unit
) {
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
    env.openCreation(project.id, session)
    work.launch { session.start() }
    return onDispose {
        // Cancelling the scope stops start and any pending sends before the session is
        // unregistered.
        work.cancel()
        env.closeCreation(project.id)
    }
}

// Releases the preview player when the screen leaves.
private fun DisposableEffectScope.playerDisposeEffect(player: MutableState<out AutoCloseable?>): DisposableEffectResult {
    return onDispose {
        // Nothing to release if no player was created.
        player.value?.close()
    }
}

private fun updateInput(input: MutableState<String>, value: String) {
    input.value = value
}

// Placeholder of the input field, depending on what the session is waiting for.
@Composable
private fun InputPlaceholder(state: State<out CreationSession.State>) {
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
    // Cleared before the send is launched so the field empties at once.
    input.value = ""
    // Read now so the session gets the state the user was answering, even if the state changes
    // before the coroutine runs.
    val current = state.value
    work.launch { session.send(current, text) }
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
    // Cleared first so an earlier export's file isn't offered while this copy runs or after it
    // fails.
    exportFile.value = null
    env.setPageWork(project.id, "export", true)
    work.launch {
        try {
            // The copy runs on the IO dispatcher to keep disk work off the UI thread, and it
            // replaces any existing output file.
            withContext(Dispatchers.IO) { file.copyTo(output, overwrite = true) }
            exportFile.value = output
            exportStatus.value = output.name
            lastExportedAt.value = System.currentTimeMillis()
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message.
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
