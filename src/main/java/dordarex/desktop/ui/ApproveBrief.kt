/*
 * Forwards approval of the brief from the desktop UI straight to the session.
 */
package dordarex.desktop.ui

import dordarex.session.FootageSession

suspend fun approveBrief(session: FootageSession) { session.approveBrief() }
