package dordarex.desktop.ui

import dordarex.protocol.CutOption
import dordarex.protocol.Project
import dordarex.session.FootageSession
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks whether the last export of this cut failed. */
private fun setExportFailed(exportFailedDelegate: MutableState<Boolean>, z: Boolean) {
    exportFailedDelegate.value = z
}

/** Where the last export landed. */
private fun exportFile(exportFileDelegate: MutableState<File?>): File? = exportFileDelegate.value

private fun setExportFile(exportFileDelegate: MutableState<File?>, file: File?) {
    exportFileDelegate.value = file
}

/** When [exportFile] was produced. */
private fun lastExportedAt(lastExportedAtDelegate: MutableState<Long?>): Long? = lastExportedAtDelegate.value

private fun setLastExportedAt(lastExportedAtDelegate: MutableState<Long?>, l: Long?) {
    lastExportedAtDelegate.value = l
}

private fun exportNow(exportNowDelegate: MutableState<Long>): Long = exportNowDelegate.value

private fun setExportNow(exportNowDelegate: MutableState<Long>, l: Long) {
    exportNowDelegate.value = l
}

/** Whether the brief card is expanded. */
private fun briefCardExpanded(expandedDelegate: MutableState<Boolean>): Boolean = expandedDelegate.value

private fun setBriefCardExpanded(expandedDelegate: MutableState<Boolean>, z: Boolean) {
    expandedDelegate.value = z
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
    work.launch { openSessionWork(session) }
    return onDispose(footageSessionDisposer(work, env, project))
}

private fun DisposableEffectScope.playerEffect(
    playerDelegate: MutableState<VideoPlayer?>,
): DisposableEffectResult = onDispose(playerDisposer(playerDelegate))

private fun seekAndPlay(p: VideoPlayer, seconds: Double) {
    p.seek(seconds)
    // The seek always happens, but play is called only when the player is not already playing, so
    // a running player is just repositioned.
    if (!p.playing.value) p.play()
}

/** Chooses [option] in the background. */
private fun selectOption(work: CoroutineScope, session: FootageSession, option: CutOption) {
    work.launch { chooseOptionWork(session, option) }
}

private fun updateInput(inputDelegate: MutableState<String>, it: String) {
    setFootageInput(inputDelegate, it)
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
    val text = footageInput(inputDelegate).trim()
    // The text is captured before the field is reset, so clearing the field cannot lose what gets
    // sent.
    setFootageInput(inputDelegate, "")
    // The state is read now, not inside the coroutine, so the work answers the state shown when
    // the user submitted, even if it changes before the launch runs.
    val current = footageState(stateDelegate)
    work.launch { submitQuestionWork(current, session, text) }
}

/** Starts exporting to the picked [output] file. */
private fun exportPicked(
    env: AppEnv,
    project: Project,
    work: CoroutineScope,
    exportingDelegate: MutableState<Boolean>,
    exportFailedDelegate: MutableState<Boolean>,
    exportStatusDelegate: MutableState<String>,
    exportFileDelegate: MutableState<File?>,
    file: File,
    lastExportedAtDelegate: MutableState<Long?>,
    output: File,
) {
    // Every export flag is reset before launching, so an earlier failure or file is never shown
    // while this export runs.
    setExporting(exportingDelegate, true)
    setExportFailed(exportFailedDelegate, false)
    setExportStatus(exportStatusDelegate, "正在导出…")
    setExportFile(exportFileDelegate, null)
    // The page is marked busy under the "export" key before the coroutine starts.
    env.setPageWork(project.id, "export", true)
    work.launch {
        exportWork(
            file = file,
            output = output,
            env = env,
            project = project,
            exportFileDelegate = exportFileDelegate,
            exportStatusDelegate = exportStatusDelegate,
            lastExportedAtDelegate = lastExportedAtDelegate,
            exportFailedDelegate = exportFailedDelegate,
            exportingDelegate = exportingDelegate,
        )
    }
}

@Composable
private fun RowScope.ExportLabel(exportButton: ExportButtonState) {
    Text(exportButton.label)
}
