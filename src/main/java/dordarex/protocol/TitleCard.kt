package dordarex.protocol

import kotlinx.serialization.Serializable

/** 片头标题卡。 */
@Serializable
data class TitleCard(val text: String, val durationSeconds: Double)
