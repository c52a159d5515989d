/*
 * Holds a serializable footage brief; every field has a default, so decoding accepts missing keys,
 * and structure is read through LooseStringListSerializer.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to sixty seconds and captionStyle "none".
 */
@Serializable
data class FootageBrief(
    val audience: String = "",
    val coreMessage: String = "",
    @Serializable(with = LooseStringListSerializer::class)
    val structure: List<String> = emptyList(),
    val scriptDraft: List<FootageDraftLine> = emptyList(),
    val targetDurationSeconds: Int = 60,
    val captionStyle: String = "none",
    val title: String = "",
    val musicMood: String = "",
    val visualNotes: String = "",
)
