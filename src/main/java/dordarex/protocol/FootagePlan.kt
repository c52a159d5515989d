/*
 * Holds a serializable plan of footage segments, with caption, music, title and duration settings.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key, and duration falls
 * back to 60 seconds.
 */
@Serializable
data class FootagePlan(
    val segments: List<FootageSegment> = emptyList(),
    val captionStyleID: String = "none",
    val musicMood: String = "",
    val title: String = "",
    val targetDurationSeconds: Int = 60,
    // Optional soundtrack — null when absent.
    val music: MusicSpec? = null
)
