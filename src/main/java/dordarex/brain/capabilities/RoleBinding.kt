/*
 * Serializable pairing of an account identifier with a model name.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

@Serializable
data class RoleBinding(
    val accountID: String,
    val model: String,
)
