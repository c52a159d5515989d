/*
 * Tears down a project's creation work when its Compose disposable effect leaves composition.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class CreationDisposeEffect(
    private val work: CoroutineScope,
    private val env: AppEnv,
    private val project: Project,
) : DisposableEffectResult {
    override fun dispose() {
        // The scope is cancelled first so running coroutines stop before the environment closes
        // the creation and clears the project's page work.
        work.cancel()
        env.closeCreation(project.id)
        env.clearPageWork(project.id)
    }
}
