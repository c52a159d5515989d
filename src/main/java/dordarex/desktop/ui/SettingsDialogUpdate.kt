package dordarex.desktop.ui

import androidx.compose.runtime.MutableState

// Runs the update, reporting each state change into updateState.
internal suspend fun settingsDialogUpdate(updateState: MutableState<UpdateState>) {
    // Each new state overwrites the last, so only the latest remains visible.
    runUpdate { updateState.value = it }
}
