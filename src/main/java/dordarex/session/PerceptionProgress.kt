/*
 * Phases that a perception run reports. Some carry data: a fraction, partial transcript text, or a
 * done-of-total keyframe count.
 */
package dordarex.session

sealed class PerceptionProgress {
    data class PreparingModel(val fraction: Double) : PerceptionProgress()
    data object ExtractingAudio : PerceptionProgress()
    data class Transcribing(val partialText: String) : PerceptionProgress()
    data class ExtractingKeyframes(val done: Int, val total: Int) : PerceptionProgress()
    data object CheckingCaptions : PerceptionProgress()
    data object Done : PerceptionProgress()
}
