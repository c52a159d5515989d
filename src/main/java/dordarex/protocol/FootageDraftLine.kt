/*
 * Holds one serializable record that ties a source ID to shot and sentence number lists, optional
 * overlay text and a purpose string.
 */
package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Only sourceID is required when decoding. A null overlayText is never written out, whatever the
 * format's encodeDefaults setting.
 */
@Serializable
data class FootageDraftLine(
    val sourceID: String,
    @Serializable(with = LooseIntListSerializer::class)
    val shots: List<Int> = emptyList(),
    @Serializable(with = LooseIntListSerializer::class)
    val sentences: List<Int> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = BlankToNullStringSerializer::class)
    val overlayText: String? = null,
    val purpose: String = ""
)
