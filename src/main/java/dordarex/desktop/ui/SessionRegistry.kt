package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Per-project session state, kept alive across project and tab switches.
 *
 * A session is created the first time a project is opened and then reused
 * for every later request for that project. The cached state is plain
 * Compose state held outside any specific composition. A [CoroutineScope] is
 * tracked per project too, so dropping a project's session also cancels any
 * launched work.
 */
class SessionRegistry<S>(
    private val scope: CoroutineScope,
    private val create: (Project) -> S,
) {
    private val sessions: SnapshotStateMap<String, S> = mutableStateMapOf()
    private val scopes = mutableMapOf<String, CoroutineScope>()

    /** Fired with the project and its newly-created session — only on first
     * open, never on a cache hit. */
    var onCreate: ((Project, S) -> Unit)? = null

    /**
     * Synchronized so two first opens of one project create only one session.
     */
    @Synchronized
    fun session(project: Project): S {
        sessions[project.id]?.let { return it }
        val created = create(project)
        // Cached before onCreate runs, so a callback that asks for this project's session gets
        // this same instance.
        sessions[project.id] = created
        onCreate?.invoke(project, created)
        return created
    }

    /** The cached session if one exists — null rather than creating one. */
    fun peek(projectID: String): S? = sessions[projectID]

    /** A snapshot of every cached `(projectID, session)` pair. */
    fun entries(): Map<String, S> = sessions.toMap()

    /** Launch work that belongs to [projectID]'s session. */
    fun launch(projectID: String, block: suspend CoroutineScope.() -> Unit): Job =
        scopeFor(projectID).launch(block = block)

    @Synchronized
    private fun scopeFor(projectID: String): CoroutineScope =
        scopes.getOrPut(projectID) {
            // A child SupervisorJob means one failed job leaves this project's other work running,
            // and cancelling the parent scope cancels every project's work.
            CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        }

    /** Forget a project's session (and cancel anything launched for it). */
    @Synchronized
    fun remove(projectID: String) {
        sessions.remove(projectID)
        // Cancels only this project's child scope; the shared parent scope keeps running.
        scopes.remove(projectID)?.cancel()
    }
}
