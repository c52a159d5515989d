/*
 * Routes one text entry to the session action that fits its current state.
 */
package dordarex.desktop.ui

import dordarex.session.FootageSession

suspend fun sendInput(session: FootageSession, current: FootageSession.State, text: String) {
    // Question takes an answer, Ready takes a revision, and every other state submits the text as
    // a goal.
    when (current) {
        is FootageSession.State.Question -> session.answerQuestion(text)
        is FootageSession.State.Ready    -> session.revise(text)
        else                             -> session.submitGoal(text)
    }
}
