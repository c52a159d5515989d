/*
 * Holds a serializable range of sentences from one source, with optional exclusion, purpose,
 * caption-fix and emphasis fields that default to empty when missing from input.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The class does not check that startSentence is at most endSentence, and its list fields are
 * handled by custom serializers.
 */
@Serializable
data class SentenceClip(
    val sourceID: String,
    val startSentence: Int,
    val endSentence: Int,
    @Serializable(with = LooseStringListSerializer::class)
    val exclude: List<String> = emptyList(),
    val purpose: String = "",
    @Serializable(with = LooseCaptionFixListSerializer::class)
    val captionFixes: List<CaptionFix> = emptyList(),
    // Left out of the encoded output while it is empty.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = LooseStringListSerializer::class)
    val emphasis: List<String> = emptyList(),
)
