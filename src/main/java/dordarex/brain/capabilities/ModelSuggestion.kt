package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/**
 * A model id the user can pick, with its display label and whether it accepts images.
 * Feeds the model picker.
 */
@Serializable
data class ModelSuggestion(
    val id: String,
    val label: String,
    val vision: Boolean = label.contains("会看图"),
    val recommended: Boolean = false,
)
