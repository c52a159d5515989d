/*
 * Wraps either a voice asset or a scene asset as one produced result.
 */
package dordarex.session

import dordarex.protocol.SceneAsset
import dordarex.protocol.VoiceAsset

sealed class ProducedAsset {
    data class Voice(val asset: VoiceAsset) : ProducedAsset()
    data class Scene(val asset: SceneAsset) : ProducedAsset()
}
