/*
 * Retries the creation session with null text when run is called.
 */
package dordarex.desktop.ui

import dordarex.session.CreationSession

internal class RetryCreationSession(private val session: CreationSession) {
    suspend fun run() = session.retry(null)
}
