/*
 * Carries an editor run's EditPlan with its note, the attempt count and any warnings, which
 * default to empty.
 */
package dordarex.brain

import dordarex.protocol.EditPlan

data class EditorResult(
    val plan: EditPlan,
    val note: String,
    val attempts: Int,
    val warnings: List<String> = emptyList(),
)
