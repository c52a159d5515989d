/*
 * A stateless singleton serializer that string fields can opt into. It is asymmetric: " hi " is
 * written as " hi " but reads back as "hi", so a round trip may change the value.
 */
package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * 反序列化时去掉字符串首尾空白（`String.trim()`，即 `Char.isWhitespace()` 判定的字符）；序列化时原样写出。
 */
object TrimmedStringSerializer : KSerializer<String> {
    /**
     * The serial name is distinct from the built-in String one, but PrimitiveKind.STRING lets
     * formats still encode a plain string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("dordarex.TrimmedString", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
    override fun deserialize(decoder: Decoder): String = decoder.decodeString().trim()
}
