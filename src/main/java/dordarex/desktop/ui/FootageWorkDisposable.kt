package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Page disposal: cancels page work, closes the footage and clears the page's work state. */
class FootageWorkDisposable(
  private val work: CoroutineScope,
  private val env: AppEnv,
  private val project: Project,
) : DisposableEffectResult {
  override fun dispose() {
    // Page work is cancelled before the footage it may be using is closed.
    work.cancel()
    env.closeFootage(project.id)
    env.clearPageWork(project.id)
  }
}
