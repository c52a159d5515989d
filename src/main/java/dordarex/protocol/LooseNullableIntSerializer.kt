/*
 * Decodes a nullable int from JSON, turning anything that is not a whole number into null instead
 * of raising an error. Encoding writes either null or the plain int.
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
 * Lenient nullable int: quoted values and values that are not JSON primitives read
 * as null; whole-valued numbers such as `12.0` read as ints, other fractions as null.
 */
object LooseNullableIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dordarex.LooseNullableInt", PrimitiveKind.INT).nullable

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        // Formats other than JSON skip the lenient path and read a strict int.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeInt()
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                // For example, 12 parses directly, and 12.0 passes because 12 converts back to
                // 12.0. 12.5 becomes 12, which is not equal to 12.5, so it yields null. 3e10
                // clamps to 2147483647, which also fails the comparison. JSON null and booleans
                // fail both parses.
                if (element.isString) null
                else element.content.toIntOrNull()
                    ?: element.content.toDoubleOrNull()?.takeIf { it == it.toInt().toDouble() }?.toInt()
            }
            else -> null
        }
    }
}
