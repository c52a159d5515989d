package dordarex.session

import dordarex.brain.Topic
import dordarex.protocol.Brief
import dordarex.protocol.EditPlan

/**
 * The constructor is internal, so only code in this module can create a session. State is sealed,
 * so a when over it needs no else; adding a variant breaks every such when until it handles the
 * new case.
 */
class EditingSession internal constructor() {

    /** The session's current phase, each variant carrying the data for its step. */
    sealed class State {
        /** Nothing in progress. */
        data object Idle : State()
        /** Work in progress; [message] describes the current step. */
        data class Perceiving(val message: String) : State()
        /** Waiting for the user's goal. */
        data object AwaitingGoal : State()
        /** The Brain is thinking. */
        data object Thinking : State()
        /** A [Brief] is proposed, with a [note]. */
        data class BriefReady(val brief: Brief, val note: String) : State()
        /** A question [text] for the user. */
        data class Question(val text: String) : State()
        /** Planning is in progress. */
        data object Planning : State()
        /** Proposed [topics], with a [note]. */
        data class TopicsReady(val topics: List<Topic>, val note: String) : State()
        /** A [plan] is ready, with a [note]. */
        data class Ready(val plan: EditPlan, val note: String) : State()
        /** Something failed; [message] says what. */
        data class Failed(val message: String) : State()
    }

}
