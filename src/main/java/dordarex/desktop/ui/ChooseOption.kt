/*
 * Passes the chosen cut option unchanged to the session's chooseOption call.
 */
package dordarex.desktop.ui

import dordarex.protocol.CutOption
import dordarex.session.FootageSession

suspend fun chooseOption(session: FootageSession, option: CutOption) { session.chooseOption(option) }
