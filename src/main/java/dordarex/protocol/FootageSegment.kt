package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/*
 A contiguous portion of one source, given either as a range of shots or as a range of
 sentences. A sentence range takes precedence over a shot range when both are set.
 */
@Serializable
data class FootageSegment(
    val sourceID: String,
    // Range of shot indices
    @Serializable(with = LooseNullableIntSerializer::class) val startShot: Int? = null,
    @Serializable(with = LooseNullableIntSerializer::class) val endShot: Int? = null,
    // Range of sentence indices
    @Serializable(with = LooseNullableIntSerializer::class) val startSentence: Int? = null,
    @Serializable(with = LooseNullableIntSerializer::class) val endSentence: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = LooseStringListSerializer::class) val exclude: List<String> = emptyList(),
    // Optional on-screen text for this segment; blank values deserialize to null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = BlankToNullStringSerializer::class) val overlayText: String? = null,
    // Why this material was chosen.
    val purpose: String = "",
) {
    /**
     * Null when neither range has both ends set.
     */
    val kind: SegmentKind?
        get() = when {
            // Checked first so a complete sentence range wins even when a shot range is also set;
            // a range with only one end set is skipped, not an error.
            startSentence != null && endSentence != null -> SegmentKind.Sentences(startSentence, endSentence)
            // Reached only when the sentence range lacks an end.
            startShot != null && endShot != null -> SegmentKind.Shots(startShot, endShot)
            else -> null
        }
}
