/*
 * Decodes an optional opening spec from JSON without failing. An object goes through the generated
 * OpeningSpec serializer. A non-blank bare string becomes a spec with only its headline set. Any
 * other shape, or any decoding error, yields null. Encoding writes null or delegates unchanged.
 */
package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 片头的松容错解码：拿不准就当没有。
 *
 *  - 完整对象 —— 照常交给自动生成的解码器处理，解不出来当没有；
 *  - 裸字符串 —— 升格成「只有正文的大字标题」，去空白后为空则当没有；
 *  - 其余形态（数组、数字、布尔、null）—— 当没有。
 *
 * 降出来的 headline 只去首尾空白、不在此裁剪，字数上限由 MotionNormalizer 负责。
 */
internal object LooseOpeningSerializer : KSerializer<OpeningSpec?> {
    private val plain = OpeningSpec.serializer()

    /**
     * The generated descriptor is wrapped as nullable so the schema admits null, matching the
     * OpeningSpec? value type.
     */
    override val descriptor: SerialDescriptor = plain.descriptor.nullable

    override fun serialize(encoder: Encoder, value: OpeningSpec?) {
        if (value == null) encoder.encodeNull() else plain.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): OpeningSpec? {
        // A non-JSON format can't be read as an element tree, so it falls back to the plain
        // decoder, and any exception becomes null.
        val json = decoder as? JsonDecoder ?: return try { plain.deserialize(decoder) } catch (e: Exception) { null }
        return when (val element = json.decodeJsonElement()) {
            is JsonObject -> try { json.json.decodeFromJsonElement(plain, element) } catch (e: Exception) { null }
            is JsonPrimitive -> {
                // JSON null is also a primitive but not a string, so null, numbers and booleans
                // all return null here.
                if (!element.isString) return null
                val content = element.content.trim()
                if (content.isEmpty()) null
                else OpeningSpec(headline = content)
            }
            else -> null
        }
    }
}
