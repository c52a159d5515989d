/*
 * Starts the session by delegating directly to its start call.
 */
package dordarex.desktop.ui

import dordarex.session.FootageSession

suspend fun startSession(session: FootageSession) { session.start() }
