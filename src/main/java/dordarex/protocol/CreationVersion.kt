package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * **One version** of a character or product creation.
 *
 * [isProduced]: true when there are scenes, `sceneKeys.size == storyboard.scenes.size`, and no file key is empty.
 */
@Serializable
data class CreationVersion(
    val id: String,
    val createdAt: String,
    val instruction: String = "",               // the instruction that made this version
    val aiNote: String = "",                    // the AI's production note
    val storyboard: Storyboard,
    val tier: VisualTier = VisualTier.TYPOGRAPHY,
    val warnings: List<String> = emptyList(),   // summary of warnings
    val sceneKeys: List<String> = emptyList(),  // file key per scene — "not made yet" is an empty string
    val voiceKeys: List<String?> = emptyList(), // audio file key per scene — null when there is none
) {
    /** True for a "produced version", where every scene has its file key. */
    val isProduced: Boolean
        get() = storyboard.scenes.isNotEmpty() && sceneKeys.size == storyboard.scenes.size &&
                sceneKeys.none { it.isEmpty() }
}
