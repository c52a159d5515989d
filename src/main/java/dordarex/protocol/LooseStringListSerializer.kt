/*
 * Decodes a string list from JSON by reading the whole value as one element tree and flattening it
 * recursively. A bare string, nested arrays or mixed arrays all yield one flat list of cleaned
 * strings. Encoding delegates to the standard list serializer.
 */
package dordarex.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * 字符串数组的宽松解码。
 *
 * 嵌套数组展平；字符串剥掉 `<item>` / `</item>` 标签并去首尾空白，剥完没字的丢弃；
 * 其余形态（数字、布尔、null、对象）一律当没有。非 JSON 解码器照常走默认的列表解码。
 */
internal object LooseStringListSerializer : KSerializer<List<String>> {
    private val delegate = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<String>) =
        delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<String> {
        val json = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        return flatten(json.decodeJsonElement())
    }

    /**
     * This matches only the exact lowercase opening or closing tag, anywhere in the text, so
     * "<item> a </item>" becomes "a".
     */
    private val itemTag = Regex("</?item>")

    /**
     * A top-level bare string also passes through here and becomes a one-element list. JSON null
     * is a non-string primitive and contributes nothing.
     */
    private fun flatten(element: JsonElement): List<String> = when (element) {
        is JsonArray -> element.flatMap(::flatten)
        is JsonPrimitive -> if (element.isString) clean(element.content) else emptyList()
        else -> emptyList()
    }

    /** 剥掉整枚 item 标签再收；剥完没字的当没有。 */
    private fun clean(text: String): List<String> =
        text.replace(itemTag, "").trim().ifEmpty { null }?.let(::listOf) ?: emptyList()
}
