/*
 * Turns session, model, plan-validation, perception and serialization errors into user-facing text
 * that says what to fix. A per-source variant names the footage and falls back to the general
 * text. Perception progress gets its own status texts, and progressText adds the batch position
 * only when there is more than one item: index 0 of 3 becomes "第 1 / 3 条".
 */
package dordarex.session

import dordarex.brain.LLMError
import dordarex.protocol.PlanValidationError
import dordarex.protocol.Source
import kotlinx.serialization.SerializationException

/** Turns any session error into the user's language, naming what to fix. */
fun describe(error: Throwable): String = when (error) {
    is SessionError.RoleUnbound -> when (error.role) {
        // Both role errors come from textModel in EditingSession, before any model call is made.
        Role.DIRECTOR -> "编导还没选模型。进「设置」，在「分工」里给编导选一个。"
        Role.EDITOR -> "剪辑师还没选模型。进「设置」，在「分工」里给剪辑师选一个。"
    }
    is SessionError.KeyMissing -> when (error.role) {
        Role.DIRECTOR -> "编导的账户没存上 API key，进「设置」里那个账户重填一次。"
        Role.EDITOR -> "剪辑师的账户没存上 API key，进「设置」里那个账户重填一次。"
    }
    SessionError.TrialExhausted ->
        "试用额度（20 万 token）已用完。到「设置」里添加你自己的账户，把编导和剪辑师换过去。"
    is LLMError -> error.description
    is PlanValidationError -> "编导没理解，换个说法试试。\n" + error.issues.joinToString("\n")
    is PerceptionError.NoSpeech -> "没有识别到语音。检查视频有没有声音，或者换一种语言。"
    is PerceptionError.NoAudioTrack -> "这个视频没有音轨（只有画面没有声音），换转写语言也没用。"
    is PerceptionError.LocaleUnsupported -> "这台设备不支持 ${error.locale} 的语音识别。"
    is PerceptionError.SourceMissing -> "视频已经不在相册里了。"
    // Model output that doesn't match the expected structure.
    is SerializationException -> "模型给的结构化结果格式不对，再发一次试试。（原文在模型日志里）"
    else -> "出了点问题：" + (error.message ?: error.toString())
}

/** The same, for one footage source's failure inside a batch. */
fun describe(error: Throwable, source: Source): String = when (error) {
    is PerceptionError.NoSpeech ->
        "「${source.displayName}」里没有识别到语音。检查这条有没有人声，" +
            "或者到设置里换一种转写语言。"
    is PerceptionError.NoAudioTrack ->
        "「${source.displayName}」没有音轨（只有画面没有声音），这条剪不进成片，去掉它再试。"
    is PerceptionError.SourceMissing ->
        "「${source.displayName}」这个视频文件找不到了，可能被移走或删掉了。"
    else -> "「${source.displayName}」这条素材没能处理：" + describe(error)
}

/** Prefixes the batch position to a progress line; a single item gets no prefix. */
fun progressText(text: String, index: Int, total: Int): String =
    if (total <= 1) text else "第 ${index + 1} / $total 条 · " + text

/** User-facing text for perception progress. */
fun describe(progress: PerceptionProgress): String = when (progress) {
    is PerceptionProgress.PreparingModel ->
        if (progress.fraction < 1.0) "正在准备语音模型 ${(progress.fraction * 100).toInt()}%" else "语音模型就绪"
    // Phases without data are matched by equality; the ones that carry data use `is` and build
    // their text from those fields.
    PerceptionProgress.ExtractingAudio -> "正在读取声音"
    is PerceptionProgress.Transcribing ->
        if (progress.partialText.isEmpty()) "正在听你说了什么" else "正在听：${progress.partialText}"
    is PerceptionProgress.ExtractingKeyframes ->
        if (progress.total == 0) "正在看画面" else "正在看画面 ${progress.done}/${progress.total}"
    PerceptionProgress.CheckingCaptions -> "正在看原片有没有字幕"
    PerceptionProgress.Done -> "听完了"
}
