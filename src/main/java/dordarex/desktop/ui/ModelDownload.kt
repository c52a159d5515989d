package dordarex.desktop.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun downloadModel(
    env: AppEnv,
    downloading: MutableState<Double?>,
    modelInstalled: MutableState<Boolean>,
    message: MutableState<String>,
) {
    try {
        // Each progress fraction goes into downloading; a non-null value means a download is
        // running.
        env.transcriber.ensureModel { fraction -> downloading.value = fraction }
        modelInstalled.value = true
        message.value = "语音模型已就绪"
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than showing as a failed download.
        throw e
    } catch (e: Exception) {
        message.value = "下载失败：${e.message}"
    } finally {
        // Runs on success, failure or cancellation.
        downloading.value = null
    }
}
