package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * One planned clip: a span of word indices into a source transcript's words.
 */
@Serializable
data class Clip(
    val sourceID: String,
    val startWordIndex: Int,
    val endWordIndex: Int,
    /** Why this clip earns its place. */
    val purpose: String,
    /** Per-clip caption fixes. */
    val captionFixes: List<WordFix> = emptyList(),
    /** Per-clip word highlights; never encoded when empty. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val emphasis: List<WordRange> = emptyList(),
    /**
     * Sentence-clip identity: every clip cut from one sentence carries the same
     * non-null value.
     */
    val sentenceClipIndex: Int? = null,
)
