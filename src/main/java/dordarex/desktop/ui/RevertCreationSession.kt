/*
 * Reverts the creation session; run suspends until revert returns.
 */
package dordarex.desktop.ui

import dordarex.session.CreationSession

internal class RevertCreationSession(private val session: CreationSession) {
    suspend fun run() = session.revert()
}
