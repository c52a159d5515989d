/*
 * Sends typed text to a creation session, picking the call from the state captured at construction
 * rather than the session's live state.
 */
package dordarex.desktop.ui

import dordarex.session.CreationSession

internal class SubmitCreationInput(
    private val current: CreationSession.State,
    private val session: CreationSession,
    private val text: String,
) {
    // The typed text is routed according to the session's current state.
    suspend fun run() {
        if (current is CreationSession.State.Question) {
            session.answerQuestion(text)
        } else if (current is CreationSession.State.StoryboardReady) {
            session.reviseDraft(text)
        } else if (current is CreationSession.State.Ready) {
            session.revise(text)
        } else if (current is CreationSession.State.Failed) {
            // A failed session retries with the typed text; any state outside these four ignores
            // the text.
            session.retry(text)
        }
    }
}
