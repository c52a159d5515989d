/*
 * Reads and writes nullable strings. Null is written as JSON null. On reading, each string is
 * trimmed and becomes null if nothing is left. JSON decoders take the raw element, and other
 * decoders fall back to plain string decoding.
 */
package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

object BlankToNullStringSerializer : KSerializer<String?> {
    /**
     * The descriptor is made nullable so that it matches the String? type and lets encoders write
     * null.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "dordarex.BlankToNullString",
        PrimitiveKind.STRING,
    ).nullable

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }

    // Blank strings and non-string JSON values decode as null.
    override fun deserialize(decoder: Decoder): String? {
        // Outside JSON, the trim still applies, so "  " decodes to null and " a " decodes to "a".
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeString().trim().ifEmpty { null }
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                // Numbers and booleans such as 42 or true become null instead of being turned into
                // text.
                if (!element.isString) {
                    null
                } else {
                    element.content.trim().ifEmpty { null }
                }
            }
            else -> null
        }
    }
}
