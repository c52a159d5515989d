/*
 * Wraps a creation session so that run suspends while it approves.
 */
package dordarex.desktop.ui

import dordarex.session.CreationSession

internal class ApproveCreationSession(private val session: CreationSession) {
    suspend fun run() = session.approve()
}
