package dordarex.session

/** The plain-language stage name for a perception phase. */
private fun PerceptionProgress.stageName(): String = when (this) {
    is PerceptionProgress.PreparingModel -> "准备模型"
    PerceptionProgress.ExtractingAudio -> "读声音"
    is PerceptionProgress.Transcribing -> "听"
    is PerceptionProgress.ExtractingKeyframes -> "看画面"
    PerceptionProgress.CheckingCaptions -> "查字幕"
    // Done is not a working stage, so it gets a plain marker instead of a label.
    PerceptionProgress.Done -> "done"
}
