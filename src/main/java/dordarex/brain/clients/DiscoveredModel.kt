/*
 * Records one discovered model's id, label, capability and vision flag.
 */
package dordarex.brain.clients

import dordarex.brain.capabilities.Capability
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer here, so Capability must be serializable too.
 */
@Serializable
data class DiscoveredModel(
    val id: String,
    val label: String,
    val capability: Capability,
    val vision: Boolean,
)
