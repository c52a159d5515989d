package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The complete edit. `clips` is the ordered list of kept segments, each carrying its source
 * transcript word range.
 */
@Serializable
data class EditPlan(
    val clips: List<Clip>,
    /** ID of the caption style preset. */
    val captionStyleID: String = "clean",
    /** Optional title card, used only when no custom `opening` is set. */
    val titleCard: TitleCard? = null,
    /** Optional music bed. */
    val music: MusicSpec? = null,
    /** Output aspect; "source" keeps the source's aspect. */
    val aspect: String = "source",
    /** Whether to reduce noise in the output audio. */
    val denoise: Boolean = false,
    /** Optional bottom inset for subtitles. */
    val captionBottomInset: Double? = null,
    /** Optional proposed sentence clips. */
    val proposed: List<SentenceClip>? = null,
    /** Optional opening. Overrides `titleCard` when set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = LooseOpeningSerializer::class)
    val opening: OpeningSpec? = null,
    /** Caption motion preset; left out of the output when it is the default. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val captionMotion: String = "逐词跟读",
) {
    /** The opening card to actually render (custom `opening` wins; otherwise the `titleCard`). */
    val effectiveTitleCard: TitleCard? get() = if (opening != null) null else titleCard

    /** The sentence clip indices of the clips that share `coveredBy`'s source and overlap its
     *  word range, deduped and sorted. */
    fun sentenceSegmentIndices(coveredBy: Clip): List<Int> {
        // The set drops indices repeated across overlapping clips.
        val tracks = LinkedHashSet<Int>()
        // Word ranges are inclusive, so clips sharing a single word overlap.
        clips.forEach { c ->
            if (c.sourceID == coveredBy.sourceID &&
                c.startWordIndex <= coveredBy.endWordIndex &&
                c.endWordIndex >= coveredBy.startWordIndex
            ) {
                // Clips without a sentence index add nothing and may leave the result empty.
                c.sentenceClipIndex?.let { tracks.add(it) }
            }
        }
        return tracks.sorted()
    }

    companion object {
        /** Human label for a segment set: "第 1 段" / "第 1–3 段" / "第 1、5 段"; null when empty. */
        fun segmentLabel(indices: List<Int>): String? {
            if (indices.isEmpty()) return null
            // Labels are one-based, so index 0 prints as 1.
            val lo = indices.first(); val hi = indices.last()
            return when {
                indices.size == 1 -> "第 ${lo + 1} 段"
                // The range form is correct only for sorted, distinct indices: [0, 1, 2] gives 2 -
                // 0 + 1 = 3 and reads "第 1–3 段", while [0, 4] falls through to "第 1、5 段".
                hi - lo + 1 == indices.size -> "第 ${lo + 1}–${hi + 1} 段"
                else -> "第 " + indices.joinToString("、") { "${it + 1}" } + " 段"
            }
        }
    }
}
