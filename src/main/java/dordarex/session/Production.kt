package dordarex.session

import dordarex.protocol.SceneAsset
import dordarex.protocol.VoiceAsset

/**
 * 产物集合。
 */
data class Production(
    val voices: Map<String, VoiceAsset>,
    val scenes: Map<String, SceneAsset>,
    val sceneKeys: List<String>,
    val voiceKeys: List<String?>,
    val warnings: List<String>,
)
