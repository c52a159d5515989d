/*
 * A serializable chat message; because planVersionID defaults to null, decoding accepts input
 * without that field.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val planVersionID: String? = null,
    val createdAt: String,
)
