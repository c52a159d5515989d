/*
 * Turns footage indexes into prompt text. promptText gives each source a header, its transcript
 * sentences and one line per shot, with blocks separated by blank lines. facts gives each source a
 * one-line summary. Both skip any source that has no index, and both show the alias in place of
 * the real ID when one exists.
 */
package dordarex.brain

import dordarex.protocol.FootageIndex
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
import kotlin.math.floor

object FootageCatalog {
    data class SourceInfo(val id: String, val name: String)

    fun promptText(indexes: Map<String, FootageIndex>, sources: List<SourceInfo>, aliases: SourceAliases): String =
        sources.mapNotNull { source ->
            val index = indexes[source.id] ?: return@mapNotNull null
            val alias = aliases.realToAlias[source.id] ?: source.id
            /**
             * The header is built in pieces because the speech part and the shot count are
             * appended after the transcript is checked.
             */
            val header = StringBuilder("=== 源 $alias「${source.name}」（${clock(index.duration)}，")
            val lines = mutableListOf<String>()
            val transcript = index.transcript
            /**
             * A transcript present while hasSpeech is false is still treated as no speech.
             */
            if (transcript != null && index.hasSpeech) {
                header.append("有旁白，${TranscriptFormatter.sentences(transcript).size} 句，")
                // Drop the formatter's own header line; the catalog header replaces it.
                lines += TranscriptFormatter.promptText(listOf(transcript.copy(sourceID = alias))).split("\n").drop(1)
            } else {
                header.append("没有人声，")
            }
            header.append("${index.shots.size} 个镜头）===")
            index.shots.forEach { shot ->
                lines += "⟦${shot.index}⟧ [${clock(shot.start)}–${clock(shot.end)}] ${shot.duration.roundHalfAwayFromZero().toInt()}s" +
                    shot.labels.takeIf { it.isNotEmpty() }?.let { " " + it.joinToString(", ") }.orEmpty()
            }
            (listOf(header.toString()) + lines).joinToString("\n")
        }.joinToString("\n\n")

    fun facts(indexes: Map<String, FootageIndex>, sources: List<SourceInfo>, aliases: SourceAliases): List<String> =
        sources.mapNotNull { source ->
            val index = indexes[source.id] ?: return@mapNotNull null
            val alias = aliases.realToAlias[source.id] ?: source.id
            // Truncates, so 125.9 seconds reads as 2 分 5 秒.
            val totalSeconds = index.duration.toInt()
            "源 $alias「${source.name}」：时长 ${totalSeconds / 60} 分 ${totalSeconds % 60} 秒，${if (index.hasSpeech) "有旁白" else "没有人声"}，${index.shots.size} 个镜头"
        }

    /**
     * Floors and never rolls minutes into hours: 65.7 gives "1:05", and 3725 gives "62:05".
     */
    internal fun clock(seconds: Double): String {
        val total = floor(seconds).toInt()
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }
}
