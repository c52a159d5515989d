/*
 * Serializable voice clip record holding its lookup key, file name and length.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/** 语音素材。key 由音色 + 旁白文本生成。 */
@Serializable
data class VoiceAsset(val key: String, val fileName: String, val seconds: Double) {
    companion object {
        /**
         * Prefixes AssetKey.make with "voice", then voice and narration.
         */
        fun key(voice: String, narration: String) = AssetKey.make("voice", voice, narration)
    }
}
