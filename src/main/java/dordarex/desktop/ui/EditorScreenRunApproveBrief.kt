package dordarex.desktop.ui

import dordarex.session.EditingSession

/** Approve the AI's brief. */
internal suspend fun runApproveBrief(session: EditingSession) {
    session.approveBrief()
}
