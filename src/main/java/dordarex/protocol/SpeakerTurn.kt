/*
 * Holds one speaker turn, whose duration is end minus start in seconds.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * 一段说话人区分结果：说话人编号和起止时间（秒）。
 */
@Serializable
data class SpeakerTurn(
    val speaker: Int, val start: Double, val end: Double)
{
    val duration: Double get() = end - start
}
