package dordarex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Closes the player when it leaves composition. */
class PlayerDisposable(
  private val playerState: MutableState<VideoPlayer?>,
) : DisposableEffectResult {
  override fun dispose() {
    // Does nothing when no player was ever created.
    playerState.value?.close()
  }
}
