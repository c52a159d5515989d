/*
 * Closed set of perception failures; only LocaleUnsupported carries data, the rejected locale
 * string.
 */
package dordarex.session

/**
 * 感知阶段的错误。
 */
sealed class PerceptionError(message: String) : Exception(message) {
    data object NoAudioTrack : PerceptionError("没有音轨")
    data object NoSpeech : PerceptionError("没有识别到语音")
    data class LocaleUnsupported(val locale: String) : PerceptionError("不支持的语言：$locale")
    data object SourceMissing : PerceptionError("视频不在了")
}
