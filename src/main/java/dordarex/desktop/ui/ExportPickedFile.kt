/*
 * Copies a picked render file to the export destination and reports the outcome through Compose
 * state. run copies atomically, probes the copy for duration and dimensions, then sets the export
 * file, a status line and the export time. The finally block always clears the exporting flag and
 * the project's export page work.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.copyAtomically
import dordarex.protocol.Project
import dordarex.protocol.clock

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

internal class ExportPickedFile(
    private val file: File?,
    private val output: File,
    private val env: AppEnv,
    private val project: Project,
    private val exportFile: MutableState<File?>,
    private val exportStatus: MutableState<String>,
    private val lastExportedAt: MutableState<Long>,
    private val exporting: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // A null file throws here and ends up as a failure status.
            val source = requireNotNull(file)
            copyAtomically(source, output)
            // A failed probe is tolerated and shows as zero duration and 0×0.
            val info = runCatching { Ffmpeg.probe(output.path) }.getOrNull()
            exportFile.value = output
            val bytes = output.length()
            // Decimal units that round down: 999,999 bytes gives "999 KB", 2,500,000 gives "2 MB".
            val size = if (bytes < 1_000_000) "${bytes / 1_000} KB" else "${bytes / 1_000_000} MB"
            exportStatus.value = "成片已导出：${output.name} · ${clock(info?.duration ?: 0.0)} · ${info?.width ?: 0}×${info?.height ?: 0} · $size"
            lastExportedAt.value = System.currentTimeMillis()
        } catch (exception: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing a failure.
            throw exception
        } catch (exception: Exception) {
            exportStatus.value = "导出失败：${exception.message ?: exception.toString()}"
        } finally {
            exporting.value = false
            env.setPageWork(project.id, "export", false)
        }
    }
}
