package dordarex.session

import dordarex.protocol.SceneAsset
import dordarex.protocol.StoryboardScene
import dordarex.protocol.VoiceAsset

/**
 * What a scene needs to be turned into frames: its storyboard entry, its
 * asset and its voiceover, if any.
 */
data class CreationSceneInput(
    val scene: StoryboardScene,
    val asset: SceneAsset,
    val voice: VoiceAsset?,
) {}
