/*
 * Gives the director's result: either a ready brief with a note, or a question text.
 */
package dordarex.brain

import dordarex.protocol.FootageBrief

sealed class FootageDirectorOutcome {
    data class BriefReady(val brief: FootageBrief, val note: String) : FootageDirectorOutcome()
    data class Question(val text: String) : FootageDirectorOutcome()
}
