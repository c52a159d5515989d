/*
 * The three possible results of a director turn: a ready Brief with a note, a question back to the
 * user, or topics to choose from.
 */
package dordarex.brain

import dordarex.protocol.Brief

sealed class DirectorOutcome {
    /** 直接交出 Brief。 */
    data class BriefReady(val brief: Brief, val note: String) : DirectorOutcome()

    /** 关键的不清楚，先反问。 */
    data class Question(val text: String) : DirectorOutcome()

    /** 给出若干选题让用户挑。 */
    data class Topics(val topics: List<Topic>, val note: String) : DirectorOutcome()
}
