/*
 * Drives the update check for the settings dialog. settingsDialogUpdate writes every state that
 * runUpdate emits into a MutableState, so the dialog recomposes as checking and downloading move
 * on. runUpdate always reports Checking first. It returns early with an error message if the check
 * throws.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.Updater

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

// Runs the update, reporting each state change into updateState.
internal suspend fun settingsDialogUpdate(updateState: MutableState<UpdateState>) {
    runUpdate { updateState.value = it }
}

/**
 * 检查更新，有新版就下载并解压好，每一步都报给 [onState]：检查中 → 已是最新 / 要下整包 /
 * 下载中 → 下好待重启；出错时报错误原话。真正替换安装要有安装目录（[Updater.canApply]，只在
 * Windows 安装版里有），否则 [Updater.download] 自己报「开发模式下不能自我升级…」，就以这句收尾。
 */
internal suspend fun runUpdate(onState: (UpdateState) -> Unit) {
    onState(UpdateState.Checking)
    val status = try {
        Updater.check()
    } catch (expected: CancellationException) {
        throw expected
    } catch (failure: Exception) {
        onState(UpdateState.Message("检查更新失败：${failure.message}", isError = true))
        return
    }
    when (status) {
        Updater.Status.UpToDate -> onState(UpdateState.Message("已是最新版本"))
        is Updater.Status.NeedsFullDownload ->
            onState(UpdateState.Message("有新版本 ${status.manifest.version}，这次要重新下载完整安装包。"))
        is Updater.Status.Available -> {
            val version = status.manifest.version
            // A zero-progress state is sent first, so the dialog shows the version before any
            // download progress arrives.
            onState(UpdateState.Downloading(version, 0.0))
            try {
                Updater.download(status.manifest) { onState(UpdateState.Downloading(version, it)) }
                onState(UpdateState.Ready(version))
            } catch (expected: CancellationException) {
                throw expected
            } catch (failure: Exception) {
                onState(UpdateState.Message("有新版本 $version，${failure.message}", isError = true))
            }
        }
    }
}
