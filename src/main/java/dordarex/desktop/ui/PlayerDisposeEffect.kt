/*
 * Closes the current video player, if one is set, when the owning Compose effect is disposed.
 */
package dordarex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PlayerDisposeEffect(private val playerState: MutableState<VideoPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.close()
    }
}
