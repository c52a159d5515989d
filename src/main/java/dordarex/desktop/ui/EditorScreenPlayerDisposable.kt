package dordarex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** The editor player disposable, closing the video player when the screen leaves. */
internal class EditorScreenPlayerDisposable(
    private val playerState: MutableState<VideoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The closed player stays in the state; a null value skips closing.
        playerState.value?.close()
    }
}
