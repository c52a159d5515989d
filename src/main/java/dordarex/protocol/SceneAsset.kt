package dordarex.protocol

import kotlinx.serialization.Serializable

/** Visual asset for a scene: its file, visual tier and duration in seconds. */
@Serializable
data class SceneAsset(
    val key: String,
    val fileName: String,
    val tier: VisualTier,
    val seconds: Double,
)
