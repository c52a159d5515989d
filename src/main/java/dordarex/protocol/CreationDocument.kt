/*
 * Serializable project state: an optional draft, saved versions with a current-version ID, keyed
 * voice and scene assets, messages and usage records.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreationDocument(
    val projectID: String,
    val draft: CreationVersion? = null,
    val versions: List<CreationVersion> = emptyList(),
    val currentVersionID: String? = null,
    val voices: Map<String, VoiceAsset> = emptyMap(),
    val scenes: Map<String, SceneAsset> = emptyMap(),
    val messages: List<ChatMessage> = emptyList(),
    val usage: List<UsageRecord> = emptyList()
) {
    /**
     * Resolved on every read: null when the ID is null or matches no version, and the first match
     * if IDs repeat.
     */
    val currentVersion: CreationVersion?
        get() = currentVersionID?.let { id -> versions.firstOrNull { it.id == id } }
}
