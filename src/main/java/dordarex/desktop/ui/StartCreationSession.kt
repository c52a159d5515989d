/*
 * Starts the creation session; run suspends until start returns.
 */
package dordarex.desktop.ui

import dordarex.session.CreationSession

internal class StartCreationSession(private val session: CreationSession) {
    suspend fun run() = session.start()
}
