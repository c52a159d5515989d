/*
 * Records one plan version with its instruction, note, and optional brief and plan.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Brief and plan default to null, so decoding works without them.
 */
@Serializable
data class PlanVersion(
    val id: String,
    val createdAt: String,
    val instruction: String,
    val aiNote: String,
    val brief: Brief? = null,
    val plan: EditPlan? = null,
)
