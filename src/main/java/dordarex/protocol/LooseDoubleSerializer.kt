/*
 * Decodes a nullable double from JSON without failing on odd input: any primitive is parsed from
 * its text, and everything that will not parse becomes null. Encoding writes either null or the
 * plain double.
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

/**
 * Lenient nullable double: a quoted value is read after dropping everything but digits,
 * '.' and '-'; a value that is not a JSON primitive reads as null.
 */
object LooseDoubleSerializer : KSerializer<Double?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dordarex.LooseDouble", PrimitiveKind.DOUBLE).nullable

    override fun serialize(encoder: Encoder, value: Double?) {
        if (value == null) encoder.encodeNull() else encoder.encodeDouble(value)
    }

    override fun deserialize(decoder: Decoder): Double? {
        // Formats other than JSON get no leniency and read a strict double.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeDouble()
        // JSON null is a primitive whose content "null" does not parse, so it yields null. A
        // quoted "12.5s" filters to "12.5" and gives 12.5, while a quoted "1-2" keeps both parts
        // and fails to parse.
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive ->
                if (element.isString) element.content.filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()
                else element.content.toDoubleOrNull()
            else -> null
        }
    }
}
