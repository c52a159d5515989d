/*
 * Holds a project's serializable footage state, where every field except the project id has a
 * default, and resolves the current version by looking up its stored id in the version list.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FootageDocument(
    val projectID: String,
    val indexes: Map<String, FootageIndex> = emptyMap(),
    val diagnosis: FootageDiagnosis? = null,
    val chosenOption: CutOption? = null,
    val goal: String? = null,
    val versions: List<FootageVersion> = emptyList(),
    val currentVersionID: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val usage: List<UsageRecord> = emptyList()
) {
    /** The version whose id matches [currentVersionID], or null if none is set or found. */
    val currentVersion: FootageVersion?
        get() {
            val id = currentVersionID ?: return null
            // With duplicate ids the earliest match in the list wins, and an id missing from
            // versions gives null.
            return versions.firstOrNull { it.id == id }
        }
}
