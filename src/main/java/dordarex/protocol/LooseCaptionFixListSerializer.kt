package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Container-tolerant `caption_fixes`: a value that decodes as a list of entries is kept,
 * anything that fails to decode degrades to an empty list rather than failing the whole plan.
 */
object LooseCaptionFixListSerializer : KSerializer<List<CaptionFix>> {
    private val plain = ListSerializer(CaptionFix.serializer())
    override val descriptor: SerialDescriptor = plain.descriptor
    override fun serialize(encoder: Encoder, value: List<CaptionFix>) = plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<CaptionFix> {
        // Outside JSON there is no leniency, so decode errors propagate.
        val jsonDecoder = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        // The whole value is read as an element first, so a malformed one is still consumed and
        // the stream stays after it.
        val array = jsonDecoder.decodeJsonElement()
        return try {
            jsonDecoder.json.decodeFromJsonElement(plain, array)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
