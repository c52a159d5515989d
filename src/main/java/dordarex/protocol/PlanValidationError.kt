/*
 * Wraps a list of plan problems as an exception whose message numbers each issue from one, one per
 * line.
 */
package dordarex.protocol

class PlanValidationError(val issues: List<String>) : Exception() {
    val description: String
        get() = "计划有 ${issues.size} 处问题，请修正后重新给出完整计划：\n" + issues.mapIndexed { i, issue -> "${i + 1}. $issue" }.joinToString("\n")

    override val message: String get() = description
    /**
     * Equality depends only on the issue list and its order.
     */
    override fun equals(other: Any?) = other is PlanValidationError && other.issues == issues
    override fun hashCode() = issues.hashCode()
}
