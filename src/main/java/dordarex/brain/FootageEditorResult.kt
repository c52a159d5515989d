/*
 * Carries the editor's plan with its note, warnings and attempt count.
 */
package dordarex.brain

import dordarex.protocol.FootagePlan

data class FootageEditorResult(
    val plan: FootagePlan,
    val note: String,
    val warnings: List<String>,
    val attempts: Int
)
