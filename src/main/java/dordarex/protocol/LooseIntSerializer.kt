package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient int: accepts bare numbers, fractional numbers (rounded half away from
 * zero) and quoted values, which are read after dropping everything but digits
 * and '.'.
 *
 * `fallback` is returned for values that cannot be read as a number.
 */
open class LooseIntSerializer(
    private val fallback: Int,
    serialName: String,
) : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int {
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeInt()
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                // Quoted values also lose '-', so "-3" reads as 3, and "2.5" rounds to 3.
                val raw = if (element.isString) element.content.filter { it.isDigit() || it == '.' } else element.content
                // Out-of-range values clamp in toInt, so 1e12 becomes Int.MAX_VALUE. A JSON null
                // has content "null" and yields fallback.
                raw.toDoubleOrNull()?.let { roundHalfAwayFromZero(it).toInt() } ?: fallback
            }
            else -> fallback
        }
    }
}
