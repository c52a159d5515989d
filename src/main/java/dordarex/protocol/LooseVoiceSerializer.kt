/*
 * Reads a voice name as a string, trimming it and lowercasing it, so " Warm " decodes to "warm".
 * Encoding writes the value exactly as given.
 */
package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * 音色名的宽松解码。
 *
 * 容忍大小写 + 裁空白。解码层只做规整、不校验是否在清单里。
 */
internal object LooseVoiceSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dordarex.LooseVoice", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)

    /**
     * Kotlin's lowercase() uses the root locale, so the result doesn't depend on the device
     * locale.
     */
    override fun deserialize(decoder: Decoder): String =
        decoder.decodeString().trim().lowercase()
}
