/*
 * Serializable record holding a summary string and a list of CutOption values.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input that omits either field.
 */
@Serializable
data class FootageDiagnosis(
    val summary: String = "",
    val options: List<CutOption> = emptyList(),
)
