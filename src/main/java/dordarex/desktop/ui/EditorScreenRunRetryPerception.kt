package dordarex.desktop.ui

import dordarex.session.EditingSession

/** Retry the session's perception of its source. */
internal suspend fun runRetryPerception(session: EditingSession) {
    session.retryPerception()
}
