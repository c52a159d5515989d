/*
 * Turns each progress state into a Chinese status line, dropping the done/total counter when total
 * is zero.
 */
package dordarex.session

/**
 * 把进度翻成一句人话。
 * 是纯函数，所以能直接测。
 */
fun describe(progress: ShotProgress): String = when (progress) {
    ShotProgress.CuttingShots -> "正在切镜头"
    is ShotProgress.CapturingFrames ->
        if (progress.total == 0) "正在看画面" else "正在看画面 ${progress.done}/${progress.total}"
    ShotProgress.Done -> "看完了"
}
