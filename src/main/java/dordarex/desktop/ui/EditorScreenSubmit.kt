package dordarex.desktop.ui

import dordarex.session.EditingSession
import androidx.compose.runtime.State

/**
 * Route the composer text to the session by the current state — answers a question, revises a
 * READY plan, or submits a goal — so one input serves every phase of the dialogue.
 */
internal suspend fun submitEditorText(
    session: EditingSession,
    text: String,
    stateDelegate: State<EditingSession.State>,
) {
    // A Failed session takes the text as a new goal, the same as any state other than Question or
    // Ready.
    when (stateDelegate.value) {
        is EditingSession.State.Question -> session.answerQuestion(text)
        is EditingSession.State.Ready -> session.revise(text)
        is EditingSession.State.Failed -> session.submitGoal(text)
        else -> session.submitGoal(text)
    }
}
