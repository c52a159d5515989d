package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Container-tolerant int list: a value that decodes as a list of ints is kept,
 * anything that fails to decode degrades to an empty list rather than failing
 * the whole plan.
 */
object LooseIntListSerializer : KSerializer<List<Int>> {
    private val plain = ListSerializer(Int.serializer())
    override val descriptor: SerialDescriptor = plain.descriptor
    override fun serialize(encoder: Encoder, value: List<Int>) = plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<Int> {
        val jsonDecoder = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        // The whole value is read as an element first, so the stream stays positioned after it
        // whatever happens.
        val array = jsonDecoder.decodeJsonElement()
        return try {
            jsonDecoder.json.decodeFromJsonElement(plain, array)
        } catch (e: Exception) {
            // A single bad entry such as 1.5 empties the whole list rather than dropping just that
            // entry.
            emptyList()
        }
    }
}
