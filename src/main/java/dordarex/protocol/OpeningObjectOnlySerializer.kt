package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/*
 * Object-only opening serializer.
 *
 * A well-formed JSON object decodes to an `OpeningSpec`; any other value
 * (a bare string, a number, an array, null) decodes to `null` instead of
 * failing the enclosing decode, so only this field degrades.
 */
object OpeningObjectOnlySerializer : KSerializer<OpeningSpec?> {

    // The plain object serializer, used to decode a well-formed `opening`.
    private val plain: KSerializer<OpeningSpec> = OpeningSpec.serializer()

    // Nullable view of `plain`'s descriptor.
    override val descriptor: SerialDescriptor = plain.descriptor.nullable

    override fun serialize(encoder: Encoder, value: OpeningSpec?) {
        // A non-null spec is written as a full object, which this serializer reads back as the
        // same spec.
        if (value == null) encoder.encodeNull() else plain.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): OpeningSpec? {
        // Outside JSON, fall back to the plain serializer and map failures to null.
        val jsonDecoder = decoder as? JsonDecoder ?: return try {
            plain.deserialize(decoder)
        } catch (e: Exception) {
            null
        }
        // In JSON: an object becomes the spec, anything else decodes to null.
        val element = jsonDecoder.decodeJsonElement()
        // The whole element is already consumed, so returning null leaves the enclosing decode
        // past this field and able to continue.
        if (element !is JsonObject) return null
        return try {
            // Decoding through the decoder's own Json instance keeps that instance's configuration
            // for the nested object.
            jsonDecoder.json.decodeFromJsonElement(plain, element)
        } catch (e: Exception) {
            null
        }
    }
}
