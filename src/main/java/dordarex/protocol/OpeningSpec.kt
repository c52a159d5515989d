package dordarex.protocol

import kotlinx.serialization.Serializable

/** A structured opening: which [OpeningTemplate] it uses and the slots that template fills. */
@Serializable
data class OpeningSpec(
    val template: String = OpeningTemplate.HEADLINE.id,
    val headline: String = "",
    val number: Double? = null,
    val unit: String? = null,
    val caption: String = "",
    val question: String = "",
    val answer: String? = null,
    val items: List<String> = emptyList(),
)
