/*
 * Forwards a perception retry request from the UI to the session.
 */
package dordarex.desktop.ui

import dordarex.session.FootageSession

suspend fun retryPerception(session: FootageSession) { session.retryPerception() }
